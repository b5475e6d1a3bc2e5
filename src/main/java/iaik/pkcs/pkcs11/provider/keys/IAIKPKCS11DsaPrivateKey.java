/*
 * Exposes a DSA private key object on a token through the JCA DSAPrivateKey interface. The private
 * value and the domain parameters prime, subprime and base are each read from a token attribute
 * and converted by IAIKPKCS11DsaPublicKey.value. The delegate provider's software DSA key factory
 * is handed out only while the private value is present and not sensitive.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * DSA private key on a token. getX throws UnsupportedOperationException when the value is
 * sensitive; without an extractable value getEncoded returns null.
 */
public class IAIKPKCS11DsaPrivateKey extends IAIKPKCS11PrivateKey implements java.security.interfaces.DSAPrivateKey {

    public IAIKPKCS11DsaPrivateKey(TokenManager tokenManager, DSAPrivateKey key) {
        super(tokenManager, key);
    }

    public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, DSAPrivateKey key) {
        return new IAIKPKCS11DsaPrivateKey(tokenManager, key);
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public BigInteger getX() {
        return IAIKPKCS11DsaPublicKey.value(((DSAPrivateKey) keyObject_).getValue(), "Private value");
    }

    public DSAParams getParams() {
        DSAPrivateKey key = (DSAPrivateKey) keyObject_;
        // The three parameters go through the helper in the order prime, subprime, base, so the
        // first one that is absent or sensitive decides the exception message.
        return new DSAParameterSpec(IAIKPKCS11DsaPublicKey.value(key.getPrime(), "Prime"),
            IAIKPKCS11DsaPublicKey.value(key.getSubprime(), "Subprime"), IAIKPKCS11DsaPublicKey.value(key.getBase(), "Base"));
    }

    protected java.security.KeyFactory getKeyFactory() {
        ByteArrayAttribute value = ((DSAPrivateKey) keyObject_).getValue();
        // A null, absent or sensitive CKA_VALUE yields null instead of a factory, because a
        // software factory could not be given the private value.
        if (value == null || !value.isPresent() || value.isSensitive()) {
            return null;
        }
        return tokenManager_.getProvider().getDelegateProvider().getKeyFactory("DSA");
    }
}
