/*
 * Exposes a DSA public key object on a token through the JCA DSAPublicKey interface. It also hosts
 * the package-wide helper that the DH and DSA key classes use to turn a byte-array attribute into
 * a BigInteger. The getters convert the attributes again on every call, and the delegate
 * provider's software DSA key factory is returned for encoding.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/** DSA public key on a token; encoded through a software DSA key factory. */
public class IAIKPKCS11DsaPublicKey extends IAIKPKCS11PublicKey implements java.security.interfaces.DSAPublicKey {

    public IAIKPKCS11DsaPublicKey(TokenManager tokenManager, DSAPublicKey key) {
        super(tokenManager, key);
    }

    public static IAIKPKCS11PublicKey create(TokenManager tokenManager, DSAPublicKey key) {
        return new IAIKPKCS11DsaPublicKey(tokenManager, key);
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public BigInteger getY() {
        return value(((DSAPublicKey) keyObject_).getValue(), "Public value");
    }

    public DSAParams getParams() {
        DSAPublicKey key = (DSAPublicKey) keyObject_;
        return new DSAParameterSpec(value(key.getPrime(), "Prime"), value(key.getSubprime(), "Subprime"),
            value(key.getBase(), "Base"));
    }

    protected java.security.KeyFactory getKeyFactory() {
        return tokenManager_.getProvider().getDelegateProvider().getKeyFactory("DSA");
    }

    /** The unsigned value of an attribute; UnsupportedOperationException if absent or sensitive. */
    static BigInteger value(ByteArrayAttribute attribute, String name) {
        // Absence is tested before sensitivity, so a missing attribute reports "not present"
        // rather than "sensitive".
        if (attribute == null || !attribute.isPresent()) {
            throw new UnsupportedOperationException(name + " not present.");
        }
        if (attribute.isSensitive()) {
            throw new UnsupportedOperationException(name + " value is sensitive.");
        }
        // Signum 1 reads the bytes as an unsigned big-endian magnitude: the single byte 0x80 gives
        // 128, not -128, and leading zero bytes do not change the value.
        return new BigInteger(1, attribute.getByteArrayValue());
    }
}
