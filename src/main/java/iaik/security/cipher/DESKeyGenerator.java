package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

/**
 * Generates DES keys (8 bytes, odd parity, no weak or semi-weak keys); also offers the parity
 * helpers for DES key bytes.
 */
public class DESKeyGenerator extends KeyGeneratorSpi {

  private static final long[] WEAK_KEYS = {
    0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL, 0xE0E0E0E0F1F1F1F1L, 0x1F1F1F1F0E0E0E0EL,
    0x011F011F010E010EL, 0x1F011F010E010E01L, 0x01E001E001F101F1L, 0xE001E001F101F101L,
    0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L, 0x1FE01FE00EF10EF1L, 0xE01FE01FF10EF10EL,
    0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL, 0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L
  };

  private SecureRandom random;

  public DESKeyGenerator() {
  }

  /**
   * Sets the lowest bit of each of the 8 bytes at offset so that every byte has odd parity.
   */
  public static void adjustParity(byte[] key, int offset) {
    for (int i = offset; i < offset + 8; i++) {
      int b = key[i] & 0xfe;
      key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
    }
  }

  /**
   * Checks the parity of the 8 bytes at offset.
   *
   * @param odd true to check for odd, false for even parity
   * @return true if every byte has the requested parity
   */
  public static boolean checkParity(byte[] key, int offset, boolean odd) {
    for (int i = offset; i < offset + 8; i++) {
      boolean isOdd = (Integer.bitCount(key[i] & 0xff) & 1) == 1;
      if (isOdd != odd) {
        return false;
      }
    }
    return true;
  }

  static boolean isWeak(byte[] key, int offset) {
    long value = 0;
    for (int i = offset; i < offset + 8; i++) {
      value = (value << 8) | (key[i] & 0xff);
    }
    for (int i = 0; i < WEAK_KEYS.length; i++) {
      if (WEAK_KEYS[i] == value) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("DES key generation takes no parameters.");
  }

  @Override
  protected void engineInit(int keysize, SecureRandom random) {
    if (keysize != 56 && keysize != 64) {
      throw new InvalidParameterException("DES keys are 56 bits long.");
    }
    this.random = random;
  }

  @Override
  protected javax.crypto.SecretKey engineGenerateKey() {
    if (random == null) {
      random = new SecureRandom();
    }
    byte[] key = new byte[8];
    do {
      random.nextBytes(key);
      adjustParity(key, 0);
    } while (isWeak(key, 0));
    return new SecretKey(key, "DES");
  }
}
