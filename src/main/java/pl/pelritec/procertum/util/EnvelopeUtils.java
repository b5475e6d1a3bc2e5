/*
 * Holds the file extensions used for CMS and XML envelopes and cryptograms, and joins them per
 * kind.
 */
package pl.pelritec.procertum.util;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File extensions used for XML and CMS envelopes and cryptograms.
 */
public class EnvelopeUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(EnvelopeUtils.class);
	
	public static final String[] CMS_CRYPTOGRAM_FILE_EXTS = {"enc"};
	public static final String[] CMS_ENVELOPE_FILE_EXTS = {"env"};
	public static final String[] XML_CRYPTOGRAM_FILE_EXTS = {"xnc"};
	public static final String[] XML_ENVELOPE_FILE_EXTS = {"xnv"};

	/**
	 * Returns a new array with the XML extensions first, then the CMS ones, here {"xnv", "env"}.
	 */
	public static String[] getEnvelopeFileExtenstions() {
		return (String[])ArrayUtils.addAll(XML_ENVELOPE_FILE_EXTS, CMS_ENVELOPE_FILE_EXTS);
	}
	
	/**
	 * Same ordering as for envelopes, giving {"xnc", "enc"}.
	 */
	public static String[] getCryptogramFileExtenstions() {
		return (String[])ArrayUtils.addAll(XML_CRYPTOGRAM_FILE_EXTS, CMS_CRYPTOGRAM_FILE_EXTS);
	}

}
