/*
 * Normalises OCSP data into an encoded BasicOCSPResponse, accepting either a full OCSP response
 * that wraps one or a bare basic response.
 */
package pl.pelritec.procertum.ocsp;

import iaik.cms.CMSException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

public class OCSPUtils {


	/**
	 * Zwraca zakodowaną odpowiedź BasicOCSPResponse. Dane wejściowe mogą być pełną odpowiedzią OCSP
	 * albo samą odpowiedzią BasicOCSPResponse.
	 */
	public static byte[] getBasicOCSPResponseFromBytes(byte[] ocspResponse) throws CMSException {
        BasicOCSPResponse basicOCSPResponse = null;
        byte[] result = null;
        try {
            // The first attempt treats the input as a full response. Any failure is swallowed,
            // including a ClassCastException when the inner response is not a basic one, so that
            // the bare-response parse below gets its turn.
            basicOCSPResponse = (BasicOCSPResponse) new OCSPResponse(ocspResponse).getResponse();
            result = basicOCSPResponse.getEncoded();
        } catch(Exception e) { }
        // Reached only when the full-response path produced no object; a parse failure here is
        // rethrown as CMSException carrying the original message.
        if (null == basicOCSPResponse) {
            try {
                result = new BasicOCSPResponse(ocspResponse).getEncoded();
            } catch (Exception e) {
				throw new CMSException(e.getMessage());
			}
        }
        return result;
	}
}
