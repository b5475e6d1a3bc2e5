package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow akceptujący tylko pliki typu PDF
 * 
 */
public class PdfFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow PDF.
	private final static String[] EXTENSIONS = new String[]{"pdf"}; 
	
	public PdfFileFilter() {
		super(bundle.getString("PdfFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
