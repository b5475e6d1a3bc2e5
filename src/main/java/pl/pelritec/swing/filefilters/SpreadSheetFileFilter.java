/*
 * Builds a chooser filter from a localized description and four fixed spreadsheet extensions,
 * passing both to ExtensionFileFilter; supporting another format means adding to that array.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow arkuszy kalkulacyjnych.
 * 
 */
public class SpreadSheetFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow arkuszy kalkulacyjnych.
	private final static String[] EXTENSIONS = new String[]{"ods", "sxc", "xls", "xlw"}; 
	
	public SpreadSheetFileFilter() {
		super(bundle.getString("SpreadSheetFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
