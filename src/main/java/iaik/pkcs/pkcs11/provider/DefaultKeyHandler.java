/*
 * Supplies the provider's default key handling: each handle method returns its key or key spec
 * argument as it is, and the template methods build PKCS#11 key objects for the generators. Secret
 * key templates come from a name lookup that picks a key class and a default size. The size goes
 * into CKA_VALUE_LEN in bytes when the template has that attribute; otherwise a requested size is
 * checked against fixed sizes. Key pair templates are built from a name and size or from a JCA
 * parameter spec, go through rsaTemplate, dsaTemplate, dhTemplate or ecTemplate, and end in
 * sessionPair, which marks both halves as session objects.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * The key handler used unless the application sets another one: keys and key specs pass
 * unchanged, and the key (pair) generators get templates for session keys (CKA_TOKEN false) of
 * the requested algorithm and size. Default sizes: RSA 2048, DSA 2048, DH 2048, EC 256 bits,
 * secret keys the usual size of the algorithm (AES 128).
 */
public class DefaultKeyHandler implements KeyHandler {

    public java.security.PrivateKey handleSignatureKey(String algorithm, java.security.PrivateKey key) {
        return key;
    }

    public java.security.PublicKey handleVerificationKey(String algorithm, java.security.PublicKey key) {
        return key;
    }

    /**
     * opmode is not consulted, so encryption, decryption, wrapping and unwrapping all get the same
     * key object back.
     */
    public Key handleCipherKey(String algorithm, int opmode, Key key) {
        return key;
    }

    public Key handleMacKey(String algorithm, Key key) {
        return key;
    }

    /**
     * params is not consulted; the key passes whatever parameters the caller gave.
     */
    public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params) {
        return key;
    }

    public Key handleKeyAgreementPhaseKey(String algorithm, Key key) {
        return key;
    }

    public Key handleKeyFactoryTranslateKey(String algorithm, Key key) {
        return key;
    }

    public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keyspec) {
        return keyspec;
    }

    public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keyspec) {
        return keyspec;
    }

    public javax.crypto.SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, javax.crypto.SecretKey key) {
        return key;
    }

    public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keyspec) {
        return keyspec;
    }

    /** A session secret key template; keysize in bits, -1 for the default size. */
    public SecretKey getKeyGeneratorTemplate(String algorithm, int keysize) throws InvalidParameterException {
        // Upper-casing makes the lookup case-insensitive: "aes", "Aes" and "AES" all pick the AES
        // template.
        String name = algorithm.toUpperCase();
        SecretKey template;
        // A defaultSize of 0 is set only for DES, DES2, triple DES and IDEA; a requested size
        // reaches fixedSizeMatches only for these names, and only when the template has no
        // CKA_VALUE_LEN.
        int defaultSize;
        if (name.equals("AES")) {
            template = new AESSecretKey();
            defaultSize = 128;
        } else if (name.equals("DES")) {
            template = new DESSecretKey();
            defaultSize = 0;
        } else if (name.equals("DES2")) {
            template = new DES2SecretKey();
            defaultSize = 0;
        } else if (name.equals("DESEDE") || name.equals("DES3") || name.equals("TRIPLEDES")) {
            template = new DES3SecretKey();
            defaultSize = 0;
        } else if (name.equals("RC2")) {
            template = new RC2SecretKey();
            defaultSize = 128;
        } else if (name.equals("RC4") || name.equals("ARCFOUR")) {
            template = new RC4SecretKey();
            defaultSize = 128;
        } else if (name.equals("RC5")) {
            template = new RC5SecretKey();
            defaultSize = 128;
        } else if (name.equals("IDEA")) {
            template = new IDEASecretKey();
            defaultSize = 0;
        } else if (name.equals("CAST")) {
            template = new CASTSecretKey();
            defaultSize = 64;
        } else if (name.equals("CAST3")) {
            template = new CAST3SecretKey();
            defaultSize = 64;
        } else if (name.equals("CAST128") || name.equals("CAST5")) {
            template = new CAST128SecretKey();
            defaultSize = 128;
        } else if (name.equals("GENERICSECRET") || name.equals("GENERIC")) {
            template = new GenericSecretKey();
            defaultSize = 256;
        } else {
            throw new InvalidParameterException("No key template for algorithm " + algorithm);
        }
        // A null result means the template carries no CKA_VALUE_LEN entry, and the size check
        // below takes the fixed-size path instead.
        LongAttribute valueLen = (LongAttribute) template.getAttributeTable().get(Attribute.VALUE_LEN);
        if (valueLen != null) {
            // Any keysize of 0 or less takes the default: AES with -1 gives 128 bits, stored as 16
            // bytes; AES with 256 gives 32 bytes.
            int bits = (keysize > 0) ? keysize : defaultSize;
            // For example, RC2 with 100 bits leaves a remainder of 4 and is rejected; the message
            // reports the requested keysize, not the default.
            if (bits % 8 != 0) {
                throw new InvalidParameterException("Key size must be a multiple of 8: " + keysize);
            }
            valueLen.setLongValue(Long.valueOf(bits / 8));
        } else if (keysize > 0 && defaultSize == 0 && !fixedSizeMatches(name, keysize)) {
            throw new InvalidParameterException("Unsupported key size for " + algorithm + ": " + keysize);
        }
        // CKA_TOKEN false makes the generated key a session object, so the token drops it when the
        // session closes.
        template.getToken().setBooleanValue(Boolean.FALSE);
        template.getEncrypt().setBooleanValue(Boolean.TRUE);
        template.getDecrypt().setBooleanValue(Boolean.TRUE);
        template.getWrap().setBooleanValue(Boolean.TRUE);
        template.getUnwrap().setBooleanValue(Boolean.TRUE);
        // setPresent(false) removes the four cipher flags from the template, so a generic secret
        // key is requested only for sign, verify and derive.
        if (template instanceof GenericSecretKey) {
            template.getEncrypt().setPresent(false);
            template.getDecrypt().setPresent(false);
            template.getWrap().setPresent(false);
            template.getUnwrap().setPresent(false);
            template.getSign().setBooleanValue(Boolean.TRUE);
            template.getVerify().setBooleanValue(Boolean.TRUE);
            template.getDerive().setBooleanValue(Boolean.TRUE);
        }
        return template;
    }

    /**
     * Each name accepts its key length with and without parity bits. Every name other than DES,
     * DES2 and IDEA that reaches this method is a triple DES name, so the last line accepts 168 or
     * 192.
     */
    private static boolean fixedSizeMatches(String name, int keysize) {
        if (name.equals("DES")) {
            return keysize == 56 || keysize == 64;
        } else if (name.equals("DES2")) {
            return keysize == 112 || keysize == 128;
        } else if (name.equals("IDEA")) {
            return keysize == 128;
        }
        return keysize == 168 || keysize == 192;
    }

    public SecretKey getKeyGeneratorTemplate(String algorithm, AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
        // Any non-null spec is rejected. A null spec means default sizes, and the unchecked
        // exception is rethrown as the checked type with its message only.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Key generation parameters not supported: " + params);
        }
        try {
            return getKeyGeneratorTemplate(algorithm, -1);
        } catch (InvalidParameterException ex) {
            throw new InvalidAlgorithmParameterException(ex.getMessage());
        }
    }

    /** Templates of a session key pair; keysize in bits, -1 for the default size. */
    public KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize) throws InvalidParameterException {
        String name = algorithm.toUpperCase();
        try {
            // Any name that starts with "RSA" gets an RSA template. RSAKeyGenParameterSpec.F4 is
            // the public exponent 65537.
            if (name.startsWith("RSA")) {
                return rsaTemplate(keysize > 0 ? keysize : 2048, RSAKeyGenParameterSpec.F4);
            } else if (name.equals("DSA")) {
                // DSA domain parameters are generated in software by an installed JCA provider,
                // and the template carries the resulting p, q and g.
                AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA");
                generator.init(keysize > 0 ? keysize : 2048);
                return dsaTemplate(generator.generateParameters().getParameterSpec(DSAParameterSpec.class));
            } else if (name.startsWith("DH")) {
                // Only names starting with "DH" match this branch; the DH prime and base are
                // generated in software at the requested size, like the DSA parameters.
                AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH");
                generator.init(keysize > 0 ? keysize : 2048);
                return dhTemplate(generator.generateParameters().getParameterSpec(DHParameterSpec.class));
            } else if (name.equals("EC") || name.equals("ECDSA")) {
                int size = keysize > 0 ? keysize : 256;
                // Sizes round up to the next named curve: 224 gives secp256r1, 300 gives
                // secp384r1, and 521 or more gives secp521r1.
                String curve = (size <= 256) ? "secp256r1" : (size <= 384) ? "secp384r1" : "secp521r1";
                return ecTemplate(curve);
            }
        } catch (InvalidParameterException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidParameterException("Could not create key pair template for " + algorithm + ": " + ex);
        }
        // Reached when no branch matched the name, such as "ELGAMAL".
        throw new InvalidParameterException("No key pair template for algorithm " + algorithm);
    }

    public KeyPair getKeyPairGeneratorTemplate(String algorithm, AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
        // A null spec means default sizes, chosen by the algorithm name through the int overload.
        if (params == null) {
            try {
                return getKeyPairGeneratorTemplate(algorithm, -1);
            } catch (InvalidParameterException ex) {
                throw new InvalidAlgorithmParameterException(ex.getMessage());
            }
        }
        // For a non-null spec, its class alone picks the template and the algorithm name is not
        // consulted: "RSA" with a DSAParameterSpec yields a DSA pair.
        if (params instanceof RSAKeyGenParameterSpec) {
            RSAKeyGenParameterSpec spec = (RSAKeyGenParameterSpec) params;
            // The spec's key size is used as given, with no default applied.
            return rsaTemplate(spec.getKeysize(), spec.getPublicExponent());
        } else if (params instanceof DSAParameterSpec) {
            return dsaTemplate((DSAParameterSpec) params);
        } else if (params instanceof DHParameterSpec) {
            return dhTemplate((DHParameterSpec) params);
        } else if (params instanceof ECGenParameterSpec) {
            return ecTemplate(((ECGenParameterSpec) params).getName());
        }
        throw new InvalidAlgorithmParameterException("Unsupported key pair parameters: " + params);
    }

    /**
     * Only the size and exponent are set on the public half; the token generates the modulus and
     * all private values.
     */
    protected KeyPair rsaTemplate(int modulusBits, BigInteger publicExponent) {
        RSAPublicKey publicKey = new RSAPublicKey();
        publicKey.getModulusBits().setLongValue(Long.valueOf(modulusBits));
        publicKey.getPublicExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(publicExponent));
        publicKey.getEncrypt().setBooleanValue(Boolean.TRUE);
        publicKey.getVerify().setBooleanValue(Boolean.TRUE);
        publicKey.getWrap().setBooleanValue(Boolean.TRUE);
        RSAPrivateKey privateKey = new RSAPrivateKey();
        privateKey.getDecrypt().setBooleanValue(Boolean.TRUE);
        privateKey.getSign().setBooleanValue(Boolean.TRUE);
        privateKey.getUnwrap().setBooleanValue(Boolean.TRUE);
        return sessionPair(publicKey, privateKey);
    }

    /**
     * p, q and g are set only on the public template, and the generated private key takes its
     * domain parameters from it.
     */
    protected KeyPair dsaTemplate(DSAParameterSpec params) {
        DSAPublicKey publicKey = new DSAPublicKey();
        publicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getP()));
        publicKey.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getQ()));
        publicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getG()));
        publicKey.getVerify().setBooleanValue(Boolean.TRUE);
        DSAPrivateKey privateKey = new DSAPrivateKey();
        privateKey.getSign().setBooleanValue(Boolean.TRUE);
        return sessionPair(publicKey, privateKey);
    }

    protected KeyPair dhTemplate(DHParameterSpec params) {
        DHPublicKey publicKey = new DHPublicKey();
        publicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getP()));
        publicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(params.getG()));
        DHPrivateKey privateKey = new DHPrivateKey();
        privateKey.getDerive().setBooleanValue(Boolean.TRUE);
        // An L of 0 means no private value length is given, so CKA_VALUE_BITS is set only for a
        // positive L.
        if (params.getL() > 0) {
            privateKey.getValueBits().setLongValue(Long.valueOf(params.getL()));
        }
        return sessionPair(publicKey, privateKey);
    }

    protected KeyPair ecTemplate(String curveName) throws InvalidAlgorithmParameterException {
        byte[] encodedParameters;
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(curveName));
            // the DER encoding of the named curve's OID
            encodedParameters = parameters.getEncoded();
        } catch (Exception ex) {
            // An unknown curve name surfaces here as a checked exception; on the int-size route it
            // is wrapped again as InvalidParameterException.
            throw new InvalidAlgorithmParameterException("Unknown curve " + curveName + ": " + ex);
        }
        ECDSAPublicKey publicKey = new ECDSAPublicKey();
        publicKey.getEcdsaParams().setByteArrayValue(encodedParameters);
        publicKey.getVerify().setBooleanValue(Boolean.TRUE);
        ECDSAPrivateKey privateKey = new ECDSAPrivateKey();
        privateKey.getSign().setBooleanValue(Boolean.TRUE);
        return sessionPair(publicKey, privateKey);
    }

    /**
     * Both halves become session objects. CKA_PRIVATE true means the private key can be used only
     * after login, and CKA_SENSITIVE true keeps its value from being read out in plaintext.
     */
    protected KeyPair sessionPair(PublicKey publicKey, PrivateKey privateKey) {
        publicKey.getToken().setBooleanValue(Boolean.FALSE);
        privateKey.getToken().setBooleanValue(Boolean.FALSE);
        privateKey.getPrivate().setBooleanValue(Boolean.TRUE);
        privateKey.getSensitive().setBooleanValue(Boolean.TRUE);
        return new KeyPair(publicKey, privateKey);
    }
}
