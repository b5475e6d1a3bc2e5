package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;

/** The provider's engines on a SoftHSM2 token: digest, AES, RSA key pair generation, random. */
public class IAIKPkcs11ServicesTest {

    private static IAIKPkcs11 provider;

    @Test
    public void tokenTestsInJvmWithToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isModuleAvailable());
        Assume.assumeFalse(SoftHsmTestToken.isChildJvm());
        SoftHsmTestToken.runInChildJvm(IAIKPkcs11ServicesTest.class);
    }

    @BeforeClass
    public static void createProvider() {
        if (SoftHsmTestToken.isChildJvm()) {
            Properties properties = new Properties();
            properties.setProperty("PKCS11_NATIVE_MODULE", SoftHsmTestToken.MODULE);
            properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
            provider = new IAIKPkcs11(properties);
            provider.setUserPIN(SoftHsmTestToken.PIN.toCharArray());
        }
    }

    @Test
    public void digestOnTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        byte[] data = "message".getBytes("UTF-8");
        MessageDigest digest = MessageDigest.getInstance("SHA-256", provider);
        digest.update(data, 0, 3);
        digest.update(data, 3, data.length - 3);
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(data), digest.digest());
    }

    @Test
    public void aesRoundTrip() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
        generator.init(256);
        SecretKey key = generator.generateKey();
        assertTrue(key instanceof IAIKPKCS11SecretKey);

        byte[] plain = "seventeen bytes!!".getBytes("UTF-8");
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = encrypt.getIV();
        assertEquals(16, iv.length);
        byte[] encrypted = encrypt.doFinal(plain);
        assertEquals(32, encrypted.length);
        assertFalse(new String(encrypted, "ISO-8859-1").contains("seventeen"));

        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        assertArrayEquals(plain, decrypt.doFinal(encrypted));
    }

    @Test
    public void rsaKeyPairOnTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        assertTrue(pair.getPrivate() instanceof IAIKPKCS11PrivateKey);
        assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());

        byte[] data = "to be signed".getBytes("UTF-8");
        Signature signer = Signature.getInstance("RawRSA/PKCS1", provider);
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        // the public key leaves the token in its X.509 encoding
        PublicKey softwareKey = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
            new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.DECRYPT_MODE, softwareKey);
        assertArrayEquals(data, rsa.doFinal(signature));
    }

    @Test
    public void randomFromTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        // registered only when the random engine classes are in the build
        Assume.assumeNotNull(provider.getService("SecureRandom", "PKCS11"));
        SecureRandom random = SecureRandom.getInstance("PKCS11", provider);
        assertEquals(provider, random.getProvider());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        assertFalse(java.util.Arrays.equals(first, second));
        assertFalse(java.util.Arrays.equals(new byte[32], first));
    }
}
