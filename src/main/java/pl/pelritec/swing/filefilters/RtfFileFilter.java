package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow akceptujący tylko pliki typu RTF
 * 
 */
public class RtfFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow RTF.
	private final static String[] EXTENSIONS = new String[]{"rtf"}; 
	
	public RtfFileFilter() {
		super(bundle.getString("RtfFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
