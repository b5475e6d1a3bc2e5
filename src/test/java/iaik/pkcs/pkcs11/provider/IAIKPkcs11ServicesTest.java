/*
 * Runs the provider's engines against a SoftHSM2 token in a child JVM. In the parent,
 * tokenTestsInJvmWithToken starts that JVM for this class when the module is available; in the
 * child, createProvider builds one IAIKPkcs11 on the module with mechanism checking on and the
 * user PIN set. Each other test is skipped outside the child and compares token results with the
 * JDK's software providers, or decrypts on the token what it encrypted there.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;

/**
 * The provider's engines on a SoftHSM2 token: digest, HMAC, AES and DES3, secret-key and RSA key
 * pair generation, DH key agreement, random.
 */
public class IAIKPkcs11ServicesTest {

    private static IAIKPkcs11 provider;

    @Test
    public void tokenTestsInJvmWithToken() throws Exception {
        // Skipped when the SoftHSM module is missing, and inside the child JVM so that it does not
        // start yet another one.
        Assume.assumeTrue(SoftHsmTestToken.isModuleAvailable());
        Assume.assumeFalse(SoftHsmTestToken.isChildJvm());
        SoftHsmTestToken.runInChildJvm(IAIKPkcs11ServicesTest.class);
    }

    @BeforeClass
    public static void createProvider() {
        // Only the child JVM creates the provider; in the parent the field stays null and the
        // token tests are skipped by their assumptions.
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
        // The 7 bytes of the message go in as 3 and then 4, and must give the same digest as SUN
        // over the whole.
        digest.update(data, 0, 3);
        digest.update(data, 3, data.length - 3);
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(data), digest.digest());
        // the engine is reset by digest(): a second one is that of no data
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(), digest.digest());
    }

    @Test
    public void aesRoundTrip() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
        generator.init(256);
        SecretKey key = generator.generateKey();
        assertTrue(key instanceof IAIKPKCS11SecretKey);

        // 17 bytes pad to two 16-byte AES blocks, so the ciphertext is 32 bytes; the generated IV
        // is one block, 16 bytes.
        byte[] plain = "seventeen bytes!!".getBytes("UTF-8");
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = encrypt.getIV();
        assertEquals(16, iv.length);
        // getParameters is called once before the checked call, so a repeated call must still
        // report the same IV.
        encrypt.getParameters();
        assertArrayEquals(iv, encrypt.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
        byte[] encrypted = encrypt.doFinal(plain);
        assertEquals(32, encrypted.length);
        assertFalse(new String(encrypted, "ISO-8859-1").contains("seventeen"));

        // an update refused for a short output buffer consumes nothing, so it can be retried
        Cipher chunked = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        // Given the first cipher's IV so that the chunked encryption must produce exactly the same
        // ciphertext.
        chunked.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        try {
            chunked.update(plain, 0, plain.length, new byte[10], 0);
            fail("short buffer accepted");
        } catch (ShortBufferException e) {
            // expected
        }
        // 48 bytes leave room for both blocks; update returns the count written so far and doFinal
        // writes the rest after it, for example 16 and then 16 for the 32-byte result.
        byte[] out = new byte[48];
        int length = chunked.update(plain, 0, plain.length, out, 0);
        length += chunked.doFinal(out, length);
        assertArrayEquals(encrypted, Arrays.copyOf(out, length));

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
        // RawRSA/PKCS1 pads the data itself without hashing it or adding a DigestInfo, which is
        // why decrypting the signature with the public key below gives back the raw data.
        Signature signer = Signature.getInstance("RawRSA/PKCS1", provider);
        signer.initSign(pair.getPrivate());
        // a second init starts the operation anew
        signer.initSign(pair.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        // the public key leaves the token in its X.509 encoding
        PublicKey softwareKey = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
            new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        // SunJCE's RSA cipher, decrypting with a public key, removes the signature padding and
        // returns the signed bytes.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.DECRYPT_MODE, softwareKey);
        assertArrayEquals(data, rsa.doFinal(signature));
    }

    @Test
    public void randomFromTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        // registered only when the random engine classes are in the build
        Assume.assumeNotNull(provider.getService("SecureRandom", "PKCS11"));
        // The engine must come from this provider, not from another one registered in the JVM.
        SecureRandom random = SecureRandom.getInstance("PKCS11", provider);
        assertEquals(provider, random.getProvider());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        // Two 32-byte draws must differ from each other and from all zeros; a chance repeat has
        // probability 2^-256.
        assertFalse(Arrays.equals(first, second));
        assertFalse(Arrays.equals(new byte[32], first));
    }

    @Test
    public void hmacWithKeyImportedToTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        // The key value is exactly 32 ASCII bytes.
        byte[] keyValue = "a 32 byte HMAC key for the token".getBytes("UTF-8");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("GenericSecret", provider);
        // The factory turns the raw value into a token secret key, as the instanceof check
        // requires; the same value goes to SunJCE as the reference key.
        SecretKey key = factory.generateSecret(new PKCS11KeySpec(new SecretKeySpec(keyValue, "GenericSecret"),
            provider.getTokenManager(), null, PKCS11Spec.USE_READ_WRITE_SESSION, PKCS11Spec.USE_USER_SESSION));
        assertTrue(key instanceof IAIKPKCS11SecretKey);

        byte[] data = "message to authenticate".getBytes("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA256", provider);
        mac.init(key);
        // The 23-byte message is fed as 5 and then 18 bytes, and must match SunJCE's MAC over the
        // whole.
        mac.update(data, 0, 5);
        mac.update(data, 5, data.length - 5);
        byte[] tag = mac.doFinal();

        Mac software = Mac.getInstance("HmacSHA256", "SunJCE");
        software.init(new SecretKeySpec(keyValue, "HmacSHA256"));
        assertArrayEquals(software.doFinal(data), tag);

        // a second init starts anew; an array changed after update does not change the MAC
        mac.init(key);
        mac.init(key);
        byte[] chunk = "first".getBytes("UTF-8");
        mac.update(chunk);
        // chunk is 5 bytes; once overwritten, the second update adds secnd, so the expected input
        // is the 10 bytes firstsecnd.
        System.arraycopy("secnd".getBytes("UTF-8"), 0, chunk, 0, 5);
        mac.update(chunk);
        assertArrayEquals(software.doFinal("firstsecnd".getBytes("UTF-8")), mac.doFinal());
    }

    @Test
    public void des3KeyGenerationAndRoundTrip() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        KeyGenerator generator = KeyGenerator.getInstance("DESede", provider);
        // No init call, so the key size is the generator's default.
        SecretKey key = generator.generateKey();
        assertTrue(key instanceof IAIKPKCS11SecretKey);
        assertEquals("DESede", key.getAlgorithm());

        byte[] plain = "seventeen bytes!!".getBytes("UTF-8");
        Cipher encrypt = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
        encrypt.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = encrypt.getIV();
        // DESede has 8-byte blocks, so the IV is 8 bytes and the 17-byte plaintext pads to three
        // blocks, 24 bytes.
        assertEquals(8, iv.length);
        byte[] encrypted = encrypt.doFinal(plain);
        assertEquals(24, encrypted.length);
        assertFalse(new String(encrypted, "ISO-8859-1").contains("seventeen"));

        Cipher decrypt = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        assertArrayEquals(plain, decrypt.doFinal(encrypted));
    }

    @Test
    public void dhKeyAgreementOnTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        KeyPairGenerator software = KeyPairGenerator.getInstance("DH", "SunJCE");
        software.initialize(2048);
        // Only the group parameters come from SunJCE; the token generates both key pairs in that
        // group.
        DHParameterSpec params = ((DHPublicKey) software.generateKeyPair().getPublic()).getParams();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
        generator.initialize(params);
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();
        assertTrue(alice.getPrivate() instanceof IAIKPKCS11PrivateKey);

        // each side derives an AES key on the token; what one encrypts, the other decrypts
        KeyAgreement aliceAgreement = KeyAgreement.getInstance("DH", provider);
        aliceAgreement.init(alice.getPrivate());
        // doPhase with lastPhase true completes the two-party agreement; generateSecret then
        // derives an AES key on the token from the shared secret.
        aliceAgreement.doPhase(bob.getPublic(), true);
        SecretKey aliceKey = aliceAgreement.generateSecret("AES");
        assertTrue(aliceKey instanceof IAIKPKCS11SecretKey);
        // the agreement can be run again
        aliceAgreement.doPhase(bob.getPublic(), true);
        assertTrue(aliceAgreement.generateSecret("AES") instanceof IAIKPKCS11SecretKey);

        KeyAgreement bobAgreement = KeyAgreement.getInstance("DH", provider);
        bobAgreement.init(bob.getPrivate());
        bobAgreement.doPhase(alice.getPublic(), true);
        SecretKey bobKey = bobAgreement.generateSecret("AES");

        byte[] plain = "agreed".getBytes("UTF-8");
        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        encrypt.init(Cipher.ENCRYPT_MODE, aliceKey);
        byte[] encrypted = encrypt.doFinal(plain);
        Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        // Bob decrypts with his own derived key and Alice's IV; getting the plaintext back shows
        // both sides derived the same key.
        decrypt.init(Cipher.DECRYPT_MODE, bobKey, new IvParameterSpec(encrypt.getIV()));
        assertArrayEquals(plain, decrypt.doFinal(encrypted));
    }
}
