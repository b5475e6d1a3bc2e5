/*
 * Presents a Diffie-Hellman public key object on a token as a JCA DHPublicKey. The public value,
 * prime and base are read from token attributes and turned into unsigned BigIntegers by
 * IAIKPKCS11DsaPublicKey.value, and a software DH key factory from the delegate provider is
 * returned for encoding.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/** Diffie-Hellman public key on a token; encoded through a software DH key factory. */
public class IAIKPKCS11DhPublicKey extends IAIKPKCS11PublicKey implements javax.crypto.interfaces.DHPublicKey {

    public IAIKPKCS11DhPublicKey(TokenManager tokenManager, DHPublicKey key) {
        super(tokenManager, key);
    }

    public static IAIKPKCS11PublicKey create(TokenManager tokenManager, DHPublicKey key) {
        return new IAIKPKCS11DhPublicKey(tokenManager, key);
    }

    public String getAlgorithm() {
        return "DH";
    }

    public BigInteger getY() {
        return IAIKPKCS11DsaPublicKey.value(((DHPublicKey) keyObject_).getValue(), "Public value");
    }

    public DHParameterSpec getParams() {
        DHPublicKey key = (DHPublicKey) keyObject_;
        return new DHParameterSpec(IAIKPKCS11DsaPublicKey.value(key.getPrime(), "Prime"),
            IAIKPKCS11DsaPublicKey.value(key.getBase(), "Base"));
    }

    protected java.security.KeyFactory getKeyFactory() {
        // No attribute is checked here, unlike the private key, so the factory is looked up by the
        // name DH on every call.
        return tokenManager_.getProvider().getDelegateProvider().getKeyFactory("DH");
    }
}
