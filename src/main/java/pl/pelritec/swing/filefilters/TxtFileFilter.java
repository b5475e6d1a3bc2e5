/*
 * Builds a chooser filter from a localized description and the single "txt" extension, passing
 * both to ExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow akceptujący tylko pliki typu TXT
 * 
 */

public class TxtFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	private final static String[] EXTENSIONS = new String[]{"txt"}; 

	public TxtFileFilter() {
		super(bundle.getString("TxtFileFilter.description"), true, EXTENSIONS);
	}
}
