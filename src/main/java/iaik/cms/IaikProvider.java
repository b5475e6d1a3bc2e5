package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.crypto.Cipher;

/**
 * The default SecurityProvider: uses the JCA provider named "IAIK" where it offers an
 * algorithm, and any installed provider otherwise. Compared to the base class it also signs and
 * verifies hash values with RSA signature algorithm identifiers that name the digest (e.g.
 * sha256WithRSAEncryption), and accepts RSA signatures whose DigestInfo encodes absent digest
 * algorithm parameters either as NULL or omitted.
 */
public class IaikProvider extends SecurityProvider {

  /** name of the JCA provider used first */
  private static final String PROVIDER_NAME = "IAIK";

  public IaikProvider() {
    super(PROVIDER_NAME);
  }

  /**
   * Checks that the given content encryption key fits the content encryption algorithm: its
   * algorithm name (if it reports one) must belong to the cipher, and for ciphers with fixed key
   * sizes (DES, triple DES, AES with the key size in the identifier) the key length must match.
   *
   * @param key the content encryption key
   * @param algorithm the content encryption algorithm
   * @exception InvalidKeyException if the key does not fit the algorithm
   */
  static void checkContentEncryptionKey(Key key, AlgorithmID algorithm) throws InvalidKeyException {
    if (key == null || algorithm == null) {
      return;
    }
    String cipher = algorithm.getRawImplementationName().toUpperCase();
    String keyAlg = key.getAlgorithm();
    if (keyAlg != null && keyAlg.length() > 0 && !keyAlg.equalsIgnoreCase("RAW")) {
      String k = keyAlg.toUpperCase();
      boolean fits = cipher.startsWith(k) || k.startsWith(cipher)
          || (cipher.equals("DESEDE") && (k.equals("3DES") || k.equals("TRIPLEDES") || k.equals("DES3")));
      if (!fits && (isFixedSizeCipher(cipher) || isFixedSizeCipher(k))) {
        throw new InvalidKeyException("Key algorithm " + keyAlg + " does not fit content encryption algorithm "
            + algorithm.getName() + "!");
      }
    }
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      // e.g. a key that stays on a token
      return;
    }
    int len = encoded.length;
    boolean valid = true;
    if (cipher.equals("DES")) {
      valid = (len == 8);
    } else if (cipher.equals("DESEDE")) {
      valid = (len == 16 || len == 24);
    } else if (cipher.equals("AES")) {
      String oid = algorithm.getAlgorithm().getID();
      int expected = -1;
      if (oid.startsWith("2.16.840.1.101.3.4.1.")) {
        int arc = Integer.parseInt(oid.substring(oid.lastIndexOf('.') + 1));
        // 1..9: AES-128, 21..29: AES-192, 41..49: AES-256
        expected = (arc < 20) ? 16 : (arc < 40) ? 24 : 32;
      }
      valid = (expected == -1) ? (len == 16 || len == 24 || len == 32) : (len == expected);
    }
    if (!valid) {
      throw new InvalidKeyException("Invalid key length (" + len + " bytes) for " + algorithm.getName() + "!");
    }
  }

  private static boolean isFixedSizeCipher(String name) {
    return name.equals("DES") || name.equals("DESEDE") || name.equals("AES");
  }

  /**
   * Signs a hash value. RSA signature algorithms naming a digest (implementation names ending
   * with "withRSA") sign the DigestInfo of the hash with PKCS#1 v1.5; other algorithms are
   * handled by the base class.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID sigAlgId, AlgorithmID digestAlgId,
      PrivateKey privateKey, byte[] messageDigest)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    if (!isRsaWithDigest(sigAlgId)) {
      return super.calculateSignatureFromHash(sigAlgId, digestAlgId, privateKey, messageDigest);
    }
    byte[] encodedDigestInfo = new DigestInfo(digestAlgId, messageDigest).toByteArray();
    try {
      Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Sign", Cipher.ENCRYPT_MODE, privateKey,
          (java.security.AlgorithmParameters) null);
      return cipher.doFinal(encodedDigestInfo);
    } catch (InvalidKeyException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignatureException("Cannot calculate RSA signature: " + ex.toString());
    }
  }

  /**
   * Verifies a signature over a hash value. For RSA, a DigestInfo whose digest algorithm
   * identifier has absent parameters is accepted both with NULL and with omitted parameters.
   */
  public boolean verifySignatureFromHash(AlgorithmID sigAlgId, AlgorithmID digestAlgId,
      PublicKey publicKey, byte[] messageDigest, byte[] signature)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
    String name = sigAlgId.getImplementationName();
    boolean rsa = name.equals("RSA") || name.endsWith("/RSA");
    if (!rsa && !isRsaWithDigest(sigAlgId)) {
      return super.verifySignatureFromHash(sigAlgId, digestAlgId, publicKey, messageDigest, signature);
    }
    byte[] decrypted;
    try {
      Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Verify", Cipher.DECRYPT_MODE, publicKey,
          (java.security.AlgorithmParameters) null);
      decrypted = cipher.doFinal(signature);
    } catch (InvalidKeyException ex) {
      throw ex;
    } catch (javax.crypto.BadPaddingException ex) {
      // the signature value was not made with the private key of this public key
      throw new InvalidSignatureValueException("Invalid RSA signature value: " + ex.getMessage());
    } catch (Exception ex) {
      throw new SignatureException("Cannot verify RSA signature: " + ex.toString());
    }
    AlgorithmID digestAlg = (AlgorithmID) digestAlgId.clone();
    if (CryptoUtils.equalsBlock(new DigestInfo(digestAlg, messageDigest).toByteArray(), decrypted)) {
      return true;
    }
    if (digestAlg.getParameter() == null) {
      // try the other encoding of absent parameters
      digestAlg.encodeAbsentParametersAsNull(true);
      byte[] withNull = new DigestInfo(digestAlg, messageDigest).toByteArray();
      digestAlg.encodeAbsentParametersAsNull(false);
      byte[] withoutNull = new DigestInfo(digestAlg, messageDigest).toByteArray();
      return CryptoUtils.equalsBlock(withNull, decrypted) || CryptoUtils.equalsBlock(withoutNull, decrypted);
    }
    return false;
  }

  /**
   * True for RSA PKCS#1 v1.5 signature algorithms whose identifier names the digest, e.g.
   * "SHA256withRSA".
   */
  private static boolean isRsaWithDigest(AlgorithmID sigAlgId) {
    try {
      return sigAlgId.getImplementationName().toUpperCase().endsWith("WITHRSA");
    } catch (NoSuchAlgorithmException ex) {
      return false;
    }
  }
}
