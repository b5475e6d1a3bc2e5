/*
 * Builds a chooser filter from a localized description and the XAdES plus ETSI signature
 * extensions, passing both to ExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Filtr plikow akceptujący tylko pliki podpisane w formatach XAdES i ETSI
 * 
 */
public class SignsFileFilter extends ExtensionFileFilter {
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * XAdES extensions come before ETSI ones, the reverse of AcceptAllExceptSignaturesFileFilter,
	 * though the set is the same.
	 */
	private static final String[] EXTENSIONS = (String[]) ArrayUtils.addAll(SignatureUtils.XADES_SIG_EXTS, SignatureUtils.ETSI_SIG_EXTS);

	public SignsFileFilter() {
		super(bundle.getString("SignsFileFilter.description"), true, EXTENSIONS);
	}

}
