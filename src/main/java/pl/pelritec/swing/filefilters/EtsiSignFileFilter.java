/*
 * Builds a chooser filter from a localized description and the ETSI signature extensions, passing
 * both to ExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Filtr plikow akceptujący tylko pliki podpisane w formacie ETSI
 * 
 */
public class EtsiSignFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * Refers to the SignatureUtils array itself, not a copy, so both always hold the same
	 * elements.
	 */
	private static final String[] EXTENSIONS = SignatureUtils.ETSI_SIG_EXTS;
	
	public EtsiSignFileFilter() {
		super(bundle.getString("EtsiSignFileFilter.description"), true, EXTENSIONS);
	}
}
