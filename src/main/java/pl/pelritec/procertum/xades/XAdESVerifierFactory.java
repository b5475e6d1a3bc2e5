package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Creates the verifier of a XAdES document for a validation data format.
 */
class XAdESVerifierFactory {

    private XAdESVerifierFactory() {
    }

    /**
     * @param format validation data format to reach; null checks integrity only
     * @param signature the signature document
     * @param props verification parameters
     */
    static XAdESVerifier create(ValidationDataFormat format, InputStream signature, VerifyProperties props)
            throws IOException, PKIException {
        if (null == signature) {
            throw new IllegalArgumentException("signature is null");
        }
        if (null == props) {
            props = new VerifyProperties();
        }
        return new XAdESVerifier(VerifierFactory.create(format, signature, props));
    }
}
