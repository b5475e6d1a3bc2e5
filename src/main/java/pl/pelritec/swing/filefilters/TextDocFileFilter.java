/*
 * Builds a chooser filter from a localized description and four fixed word-processor extensions,
 * passing both to ExtensionFileFilter; "txt" is shared with TxtFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plikow dokumentow tekstowych.
 * 
 */
public class TextDocFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	//Rozszerzenia plikow edytorów tekstu.
	private final static String[] EXTENSIONS = new String[]{"txt", "doc", "odt", "sxw"}; 
	
	public TextDocFileFilter() {
		super(bundle.getString("TextDocFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
