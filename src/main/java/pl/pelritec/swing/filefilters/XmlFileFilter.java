package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow akceptujący tylko pliki typu XML
 * 
 */
public class XmlFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow XML.
	private final static String[] EXTENSIONS = new String[]{"xml"}; 
	
	public XmlFileFilter() {
		super(bundle.getString("XmlFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
