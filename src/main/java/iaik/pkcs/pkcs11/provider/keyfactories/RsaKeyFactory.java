/*
 * Converts between JCE RSA key specs and RSA key objects of the PKCS#11 library.
 * pkcs11GeneratePrivate and pkcs11GeneratePublic save the incoming PKCS11KeySpec before anything
 * else, because template reads the caller's attributes from it when building the object handed to
 * createKey. The export path reads key components through component, which refuses absent or
 * sensitive values. DER parsing and encoding both go through a software RSA factory that is
 * created on first use.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA key factory of the PKCS#11 provider. Key specs wrapped in a PKCS11KeySpec become key
 * objects on the token; token keys are exported to RSAPublicKeySpec / X509EncodedKeySpec and,
 * if their components are extractable, to RSAPrivate(Crt)KeySpec / PKCS8EncodedKeySpec. The DER
 * encodings are made by a software RSA key factory.
 */
public class RsaKeyFactory extends PKCS11KeyFactory {

    protected String getAlgorithmName() {
        return "RSA";
    }

    protected String getSoftwareDelegateAlgorithm() {
        return "RSA";
    }

    protected KeyFactory softwareFactory() throws InvalidKeySpecException {
        // Created on first use and then reused by every encoding and parsing step of this factory.
        if (softwareDelegate_ == null) {
            initializeSoftwareDelegate();
        }
        return softwareDelegate_;
    }

    protected PrivateKey pkcs11GeneratePrivate(KeySpec translatedKeySpec) throws InvalidKeySpecException {
        // Must be stored before template is called, because template reads the caller's key
        // template from this field.
        pkcs11KeySpec_ = (PKCS11KeySpec) translatedKeySpec;
        KeySpec keySpec = pkcs11KeySpec_.getKeySpec();
        RSAPrivateCrtKeySpec crtSpec;
        if (keySpec instanceof RSAPrivateCrtKeySpec) {
            crtSpec = (RSAPrivateCrtKeySpec) keySpec;
        } else if (keySpec instanceof PKCS8EncodedKeySpec) {
            // PKCS#8 is parsed by the software factory, and only a CRT key can supply the eight
            // components set below.
            PrivateKey softwareKey = softwareFactory().generatePrivate(keySpec);
            if (!(softwareKey instanceof RSAPrivateCrtKey)) {
                throw new InvalidKeySpecException("The PKCS#8 key has no CRT components");
            }
            crtSpec = softwareFactory().getKeySpec(softwareKey, RSAPrivateCrtKeySpec.class);
        } else if (keySpec instanceof RSAPrivateKeySpec) {
            // A plain private key spec leads to an object with only the modulus and private
            // exponent set.
            crtSpec = null;
        } else {
            throw new InvalidKeySpecException("Unsupported key spec inside PKCS11KeySpec: " + keySpec);
        }

        RSAPrivateKey keyObject = new RSAPrivateKey();
        if (crtSpec != null) {
            // Each component is stored as an unsigned byte array, the form that component reads
            // back.
            keyObject.getModulus().setByteArrayValue(bytes(crtSpec.getModulus()));
            keyObject.getPublicExponent().setByteArrayValue(bytes(crtSpec.getPublicExponent()));
            keyObject.getPrivateExponent().setByteArrayValue(bytes(crtSpec.getPrivateExponent()));
            keyObject.getPrime1().setByteArrayValue(bytes(crtSpec.getPrimeP()));
            keyObject.getPrime2().setByteArrayValue(bytes(crtSpec.getPrimeQ()));
            keyObject.getExponent1().setByteArrayValue(bytes(crtSpec.getPrimeExponentP()));
            keyObject.getExponent2().setByteArrayValue(bytes(crtSpec.getPrimeExponentQ()));
            keyObject.getCoefficient().setByteArrayValue(bytes(crtSpec.getCrtCoefficient()));
        } else {
            RSAPrivateKeySpec spec = (RSAPrivateKeySpec) keySpec;
            keyObject.getModulus().setByteArrayValue(bytes(spec.getModulus()));
            keyObject.getPrivateExponent().setByteArrayValue(bytes(spec.getPrivateExponent()));
        }
        // The object passed on is the merged template, not the bare key object.
        return (PrivateKey) createKey(template(keyObject));
    }

    protected PublicKey pkcs11GeneratePublic(KeySpec translatedKeySpec) throws InvalidKeySpecException {
        pkcs11KeySpec_ = (PKCS11KeySpec) translatedKeySpec;
        KeySpec keySpec = pkcs11KeySpec_.getKeySpec();
        RSAPublicKeySpec spec;
        if (keySpec instanceof RSAPublicKeySpec) {
            spec = (RSAPublicKeySpec) keySpec;
        } else if (keySpec instanceof X509EncodedKeySpec) {
            // X.509 input is decoded in software and reduced to modulus and public exponent.
            spec = softwareFactory().getKeySpec(softwareFactory().generatePublic(keySpec), RSAPublicKeySpec.class);
        } else {
            throw new InvalidKeySpecException("Unsupported key spec inside PKCS11KeySpec: " + keySpec);
        }
        RSAPublicKey keyObject = new RSAPublicKey();
        keyObject.getModulus().setByteArrayValue(bytes(spec.getModulus()));
        keyObject.getPublicExponent().setByteArrayValue(bytes(spec.getPublicExponent()));
        return (PublicKey) createKey(template(keyObject));
    }

    protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        if (key instanceof IAIKPKCS11PublicKey) {
            iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey) key).getKeyObject();
            if (!(keyObject instanceof RSAPublicKey)) {
                throw new InvalidKeySpecException("Not an RSA key: " + keyObject);
            }
            RSAPublicKey rsaKey = (RSAPublicKey) keyObject;
            // Both components must be readable for either public spec class, so a sensitive value
            // throws before the class is checked.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(component(rsaKey.getModulus(), "Modulus"),
                component(rsaKey.getPublicExponent(), "Public exponent"));
            if (RSAPublicKeySpec.class.equals(keySpecClass)) {
                return spec;
            } else if (X509EncodedKeySpec.class.equals(keySpecClass)) {
                return new X509EncodedKeySpec(softwareFactory().generatePublic(spec).getEncoded());
            }
            throw new InvalidKeySpecException("Unsupported key spec class for RSA public keys: " + keySpecClass);
        } else if (key instanceof IAIKPKCS11PrivateKey) {
            iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey) key).getKeyObject();
            if (!(keyObject instanceof RSAPrivateKey)) {
                throw new InvalidKeySpecException("Not an RSA key: " + keyObject);
            }
            RSAPrivateKey rsaKey = (RSAPrivateKey) keyObject;
            BigInteger modulus = component(rsaKey.getModulus(), "Modulus");
            BigInteger privateExponent = component(rsaKey.getPrivateExponent(), "Private exponent");
            // This class needs only two components, so it works on keys whose CRT values are not
            // extractable.
            if (RSAPrivateKeySpec.class.equals(keySpecClass)) {
                return new RSAPrivateKeySpec(modulus, privateExponent);
            }
            // For any other requested class the full CRT spec is built first, so a missing
            // component throws NonExtractableComponentException even when the class is
            // unsupported.
            RSAPrivateCrtKeySpec crtSpec = new RSAPrivateCrtKeySpec(modulus,
                component(rsaKey.getPublicExponent(), "Public exponent"), privateExponent,
                component(rsaKey.getPrime1(), "Prime P"), component(rsaKey.getPrime2(), "Prime Q"),
                component(rsaKey.getExponent1(), "Prime exponent P"), component(rsaKey.getExponent2(), "Prime exponent Q"),
                component(rsaKey.getCoefficient(), "CRT coefficient"));
            if (RSAPrivateCrtKeySpec.class.equals(keySpecClass)) {
                return crtSpec;
            } else if (PKCS8EncodedKeySpec.class.equals(keySpecClass)) {
                // The PKCS#8 encoding comes from a software key built from the extracted
                // components.
                return new PKCS8EncodedKeySpec(softwareFactory().generatePrivate(crtSpec).getEncoded());
            }
            throw new InvalidKeySpecException("Unsupported key spec class for RSA private keys: " + keySpecClass);
        }
        throw new InvalidKeySpecException("Unsupported key: " + key);
    }

    /** The value of a key component; NonExtractableComponentException if absent or sensitive. */
    protected static BigInteger component(ByteArrayAttribute attribute, String name) {
        // Absence is checked before sensitivity, so a missing attribute always reports "not
        // available".
        if (attribute == null || !attribute.isPresent() || attribute.getByteArrayValue() == null) {
            throw new NonExtractableComponentException(name + " is not available.");
        }
        if (attribute.isSensitive()) {
            throw new NonExtractableComponentException(name + " is sensitive.");
        }
        // Signum 1 reads the bytes as unsigned; the single byte 0x80 gives 128, not -128.
        return new BigInteger(1, attribute.getByteArrayValue());
    }

    protected static byte[] bytes(BigInteger value) {
        return Util.unsignedBigIntergerToByteArray(value);
    }

    /** The key object with the attributes of the caller's template added. */
    protected iaik.pkcs.pkcs11.objects.Object template(iaik.pkcs.pkcs11.objects.Object keyObject) {
        GenericTemplate template = new GenericTemplate();
        // pkcs11KeySpec_ must be set first; only the generate methods in this class set it.
        iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
        // The key object's attributes go in first and the caller's template second, and only
        // attributes marked present are copied.
        template.addAllPresentAttributes(keyObject);
        if (keyTemplate != null) {
            template.addAllPresentAttributes(keyTemplate);
        }
        return template;
    }

}
