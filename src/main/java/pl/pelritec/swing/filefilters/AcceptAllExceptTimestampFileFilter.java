/*
 * Builds a chooser filter from a localized description and the timestamp file extensions, passing
 * both to AcceptAllExceptExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.TimestampUtils;

/**
 * Filtr plikow akceptujący wszystkie pliki poza plikami znacznikow czasu.
 * 
 */
public class AcceptAllExceptTimestampFileFilter extends AcceptAllExceptExtensionFileFilter {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * Holds the same array object as TimestampUtils.TIMESTAMP_FILE_EXTS, so any change to that
	 * array's elements also shows up here.
	 */
	private static final String[] EXTENSIONS = TimestampUtils.TIMESTAMP_FILE_EXTS;
	
	public AcceptAllExceptTimestampFileFilter() {
		super(bundle.getString("AcceptAllExceptTimestampFileFilter.description"), true, EXTENSIONS);
	}
}
