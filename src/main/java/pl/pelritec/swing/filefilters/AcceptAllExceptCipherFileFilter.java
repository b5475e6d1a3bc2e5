/*
 * Builds a chooser filter from a localized description and the combined envelope and cryptogram
 * extensions, passing both to AcceptAllExceptExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Filtr plikow akceptujący wszystkie pliki poza zaszyfrowanymi (koperty i kryptogramy). 
 * 
 */
public class AcceptAllExceptCipherFileFilter extends AcceptAllExceptExtensionFileFilter {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * Envelope extensions come first, then cryptogram ones; ArrayUtils.addAll returns a new array,
	 * built once when the class initializes.
	 */
	private static final String[] EXTENSIONS =  (String[])ArrayUtils.addAll(EnvelopeUtils.getEnvelopeFileExtenstions(),
																			EnvelopeUtils.getCryptogramFileExtenstions()) ;
	
	public AcceptAllExceptCipherFileFilter() {
		super(bundle.getString("AcceptAllExceptCipherFileFilter.description"), true, EXTENSIONS);
	}
	
	
}
