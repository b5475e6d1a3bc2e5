package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Creates XAdES signatures and counter signatures, and reads signature documents. The XML work
 * (references for ENVELOPING, ENVELOPED and DETACHED data, qualifying properties, signing with the
 * XMLSignatureFactory of XSecProvider, time stamps mandated by the policy) is done by
 * XAdESSignatureHandler; this class gives it the interface the signature service uses.
 */
class XAdESSigner extends XAdESSignatureHandler {

    /**
     * Signs the given data sources into a new signature document.
     *
     * @param signatureId requested signature id
     * @param content signed content, if given as bytes
     * @param certPath certification path of the signer
     * @param privateKey signing key
     * @param signaturePolicy policy steering the qualifying properties
     * @param qualified whether a qualified signature is made
     * @param signProperties signing parameters
     * @param dataSources data to be signed; the first ENVELOPED one hosts the signature
     */
    XAdESSigner(String signatureId, byte[] content, CertificationPath certPath, PrivateKey privateKey,
            XMLSignaturePolicy signaturePolicy, boolean qualified, SignProperties signProperties,
            ReferenceDataSource... dataSources) throws IOException, UniTSTException, PKIException {
        super(signatureId, content, certPath, privateKey, signaturePolicy, qualified, signProperties,
                checkDataSources(dataSources));
    }

    /**
     * Reads an existing signature document, for counter-signing or inspection.
     */
    XAdESSigner(InputStream signature, SignProperties signProperties) throws IOException, PKIException {
        super(signature, signProperties);
    }

    private static ReferenceDataSource[] checkDataSources(ReferenceDataSource[] dataSources) {
        if (null == dataSources || 0 == dataSources.length) {
            throw new IllegalArgumentException("No data to sign");
        }
        return dataSources;
    }

    /**
     * Counter-signs every signature of the document.
     */
    void counterSign(CertificationPath certPath, PrivateKey privateKey, XMLSignaturePolicy signaturePolicy,
            boolean qualified) throws UniTSTException, UniXAdESException, PKIException {
        countersignAll(certPath, privateKey, signaturePolicy, qualified);
    }

    /**
     * Counter-signs the signature with the given Id.
     */
    void counterSignById(String signatureId, CertificationPath certPath, PrivateKey privateKey,
            XMLSignaturePolicy signaturePolicy, boolean qualified) throws UniTSTException, UniXAdESException, PKIException {
        countersign(signatureId, certPath, privateKey, signaturePolicy, qualified);
    }

    /**
     * Writes the whole (signed) document.
     */
    void writeSignedDocument(OutputStream destination) throws PKIException {
        writeDocument(destination);
    }

    /**
     * Writes the content enveloped in the signature.
     */
    void writeContent(OutputStream destination) throws IOException, PKIException {
        writeSignedContent(destination);
    }
}
