// Replacement of the absent XML Encryption API (JSR 106) type javax.xml.crypto.enc.spec.RSAOAEPParameterSpec, written from its callers in this tree.
package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * Parameters of the RSA-OAEP key transport algorithm: the digest method and the optional OAEP
 * parameters.
 */
public class RSAOAEPParameterSpec implements AlgorithmParameterSpec {

    private final DigestMethod digestMethod_;

    private final byte[] oaepParams_;

    public RSAOAEPParameterSpec(DigestMethod digestMethod) {
        this(digestMethod, null);
    }

    public RSAOAEPParameterSpec(DigestMethod digestMethod, byte[] oaepParams) {
        if (digestMethod == null) {
            throw new NullPointerException("Argument 'digestMethod' must not be null.");
        }
        digestMethod_ = digestMethod;
        oaepParams_ = oaepParams == null ? null : oaepParams.clone();
    }

    public DigestMethod getDigestMethod() {
        return digestMethod_;
    }

    public byte[] getOAEPParams() {
        return oaepParams_ == null ? null : oaepParams_.clone();
    }
}
