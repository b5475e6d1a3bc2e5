/*
 * Builds a chooser filter from a localized description and the ETSI plus XAdES signature
 * extensions, passing both to AcceptAllExceptExtensionFileFilter.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Filtr plikow akceptujący wszystkie pliki poza podpisanymi.
 * 
 */
public class AcceptAllExceptSignaturesFileFilter extends AcceptAllExceptExtensionFileFilter {
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * ArrayUtils.addAll yields a new array with the ETSI extensions before the XAdES ones, built
	 * once at class initialization.
	 */
	private static final String[] EXTENSIONS =  (String[]) ArrayUtils.addAll(SignatureUtils.ETSI_SIG_EXTS, SignatureUtils.XADES_SIG_EXTS) ;
	
	public AcceptAllExceptSignaturesFileFilter() {
		super(bundle.getString("AcceptAllExceptSiganturesFileFilter.description"), true, EXTENSIONS);
	}

}
