/*
 * Builds a chooser filter from a localized description and an empty extension array, passed to
 * AcceptAllExceptExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class AcceptAllFileFilter extends AcceptAllExceptExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * Zero-length, so the superclass receives no extensions at all.
	 */
	public static final String[] EXTENSIONS = {};

    public AcceptAllFileFilter() {
      super(bundle.getString("AcceptAllFileFilter.acceptAllFileFilterText"), true, EXTENSIONS);
    }
}
