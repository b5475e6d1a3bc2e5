/*
 * Wraps a Diffie-Hellman private key object held on a token as a JCA DHPrivateKey. The private
 * value, prime and base are read from its token attributes through the shared value helper in
 * IAIKPKCS11DsaPublicKey, which throws UnsupportedOperationException when an attribute is absent
 * or sensitive. A software DH key factory from the delegate provider is offered only when the
 * private value can be read.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/** Diffie-Hellman private key on a token; getX throws UnsupportedOperationException if sensitive. */
public class IAIKPKCS11DhPrivateKey extends IAIKPKCS11PrivateKey implements javax.crypto.interfaces.DHPrivateKey {

    public IAIKPKCS11DhPrivateKey(TokenManager tokenManager, DHPrivateKey key) {
        super(tokenManager, key);
    }

    public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, DHPrivateKey key) {
        return new IAIKPKCS11DhPrivateKey(tokenManager, key);
    }

    public String getAlgorithm() {
        return "DH";
    }

    public BigInteger getX() {
        return IAIKPKCS11DsaPublicKey.value(((DHPrivateKey) keyObject_).getValue(), "Private value");
    }

    public DHParameterSpec getParams() {
        DHPrivateKey key = (DHPrivateKey) keyObject_;
        // The spec is built from prime and base only, so no private value length is set; if either
        // attribute is absent or sensitive, the helper throws.
        return new DHParameterSpec(IAIKPKCS11DsaPublicKey.value(key.getPrime(), "Prime"),
            IAIKPKCS11DsaPublicKey.value(key.getBase(), "Base"));
    }

    protected java.security.KeyFactory getKeyFactory() {
        ByteArrayAttribute value = ((DHPrivateKey) keyObject_).getValue();
        if (value == null || !value.isPresent() || value.isSensitive()) {
            return null;
        }
        return tokenManager_.getProvider().getDelegateProvider().getKeyFactory("DH");
    }
}
