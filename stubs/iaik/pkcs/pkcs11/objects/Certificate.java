// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.Certificate, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A certificate object; X509PublicKeyCertificate covers X.509 certificates.
 */
public class Certificate extends Storage {

    protected LongAttribute certificateType_;

    public Certificate() {
        certificateType_ = new LongAttribute(Attribute.CERTIFICATE_TYPE);
        putAttribute(certificateType_);
        objectClass_.setLongValue(Long.valueOf(PKCS11Constants.CKO_CERTIFICATE));
    }

    public LongAttribute getCertificateType() {
        return certificateType_;
    }
}
