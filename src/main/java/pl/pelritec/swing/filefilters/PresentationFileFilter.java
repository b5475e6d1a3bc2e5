/*
 * Builds a chooser filter from a localized description and four fixed presentation extensions,
 * passing both to ExtensionFileFilter; supporting another format means adding to that array.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow prezentacji.
 * 
 */
public class PresentationFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow prezentacji.
	private final static String[] EXTENSIONS = new String[]{"odp", "sxi", "ppt", "pps"}; 
	
	public PresentationFileFilter() {
		super(bundle.getString("PresentationFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
