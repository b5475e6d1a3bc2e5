/*
 * Builds a chooser filter from the envelope extensions supplied by EnvelopeUtils and the text
 * under the CipherFileFilter.description bundle key, passing both to ExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Filtr plikow akceptujący tylko pliki kopert. 
 * 
 */
public class EnvelopeFileFilter extends ExtensionFileFilter {
	
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	private static final String[] EXTENSIONS = EnvelopeUtils.getEnvelopeFileExtenstions(); 
	
	public EnvelopeFileFilter() {
		super(bundle.getString("CipherFileFilter.description"), true, EXTENSIONS);
	}

		
}
