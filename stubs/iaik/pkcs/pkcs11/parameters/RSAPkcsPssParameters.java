// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Hash algorithm, mask generation function (CKG_MGF1_...) and salt length of RSA PSS.
 */
public class RSAPkcsPssParameters implements Parameters {

    protected Mechanism hashAlgorithm_;

    protected long maskGenerationFunction_;

    protected long saltLength_;

    public RSAPkcsPssParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long saltLength) {
        if (hashAlgorithm == null) {
            throw new NullPointerException("hashAlgorithm");
        }
        hashAlgorithm_ = hashAlgorithm;
        maskGenerationFunction_ = maskGenerationFunction;
        saltLength_ = saltLength;
    }

    public Mechanism getHashAlgorithm() {
        return hashAlgorithm_;
    }

    public long getMaskGenerationFunction() {
        return maskGenerationFunction_;
    }

    public long getSaltLength() {
        return saltLength_;
    }

    /**
     * Builds the JDK's CK_RSA_PKCS_PSS_PARAMS from algorithm names. For example, CKM_SHA256,
     * CKG_MGF1_SHA256 and salt 32 give ("SHA-256", "MGF1", "SHA-256", 32). Unlike the toolkit, any
     * hash or MGF outside SHA-1 and SHA-224 to SHA-512 throws a TokenException here.
     */
    public Object getPKCS11ParamsObject() throws TokenException {
        return JdkPKCS11.newPssParams(hashName(hashAlgorithm_.getMechanismCode()), "MGF1",
            mgfHashName(maskGenerationFunction_), (int) saltLength_);
    }

    private static String hashName(long code) throws TokenException {
        if (code == PKCS11Constants.CKM_SHA_1) {
            return "SHA-1";
        } else if (code == PKCS11Constants.CKM_SHA224) {
            return "SHA-224";
        } else if (code == PKCS11Constants.CKM_SHA256) {
            return "SHA-256";
        } else if (code == PKCS11Constants.CKM_SHA384) {
            return "SHA-384";
        } else if (code == PKCS11Constants.CKM_SHA512) {
            return "SHA-512";
        }
        throw new TokenException("Unsupported PSS hash mechanism 0x" + Long.toHexString(code));
    }

    private static String mgfHashName(long mgf) throws TokenException {
        if (mgf == PKCS11Constants.CKG_MGF1_SHA1) {
            return "SHA-1";
        } else if (mgf == PKCS11Constants.CKG_MGF1_SHA224) {
            return "SHA-224";
        } else if (mgf == PKCS11Constants.CKG_MGF1_SHA256) {
            return "SHA-256";
        } else if (mgf == PKCS11Constants.CKG_MGF1_SHA384) {
            return "SHA-384";
        } else if (mgf == PKCS11Constants.CKG_MGF1_SHA512) {
            return "SHA-512";
        }
        throw new TokenException("Unsupported mask generation function 0x" + Long.toHexString(mgf));
    }
}
