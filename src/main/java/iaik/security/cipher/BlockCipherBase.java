package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Common base of the raw cipher engines driven by {@link BlockCipherSpi}. An engine processes the
 * data in units of {@link #unitSize} bytes; {@link #blockSize} is the block size that padding
 * works on. The chaining mode is chosen with {@link #setMode}: 1 = ECB, 2 = CBC, 3 = CFB,
 * 5 = PCBC, 6 = CTR (an engine accepts only the modes it implements).
 */
abstract class BlockCipherBase {

  /** the name of the algorithm */
  String algorithm;
  /** the size in bytes of the units passed to encryptBlock / decryptBlock */
  int unitSize;
  /** the block size in bytes the padding works on */
  int blockSize;
  /** the chaining mode currently set */
  int mode;
  /** the IV currently used, or null */
  byte[] iv;

  BlockCipherBase(String algorithm, int unitSize, int blockSize) {
    this.algorithm = algorithm;
    this.unitSize = unitSize;
    this.blockSize = blockSize;
  }

  String getAlgorithm() {
    return algorithm;
  }

  int getUnitSize() {
    return unitSize;
  }

  int getBlockSize() {
    return blockSize;
  }

  /**
   * Sets the chaining mode.
   *
   * @return true if the engine supports the mode
   */
  abstract boolean setMode(int mode, int bits);

  abstract void encryptBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
      throws IllegalBlockSizeException;

  abstract void decryptBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
      throws IllegalBlockSizeException;

  /** Block encryption primitive of engines that work on an int block in place. */
  protected void enc() {
    throw new UnsupportedOperationException("enc not implemented by " + algorithm);
  }

  /** Block decryption primitive of engines that work on an int block in place. */
  protected void dec() {
    throw new UnsupportedOperationException("dec not implemented by " + algorithm);
  }

  /**
   * Initializes the engine. Engines override one of initWithSpec, init or initCipher; each one
   * by default hands over to the next.
   */
  void initWithSpec(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    init(opmode, key, spec, random);
  }

  void init(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    initCipher(opmode, key, spec, random);
  }

  void initCipher(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    throw new InvalidKeyException("Cipher " + algorithm + " cannot be initialized.");
  }

  /**
   * Initializes the engine with algorithm parameters; the IV is taken from them.
   */
  void initWithParams(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    AlgorithmParameterSpec spec = null;
    if (params != null) {
      try {
        spec = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException ex) {
        throw new InvalidAlgorithmParameterException("Parameters contain no IV: " + ex.getMessage());
      }
    }
    initWithSpec(opmode, key, spec, random);
  }

  /** Returns the size of the given key in bits. */
  int effectiveKeyBits(Key key) throws InvalidKeyException {
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException("Key has no encoding.");
    }
    return encoded.length * 8;
  }

  byte[] engineGetIV() {
    return (iv == null) ? null : iv.clone();
  }

  /** Returns the parameters (the IV) currently used, or null. */
  AlgorithmParameters buildParameters() {
    if (iv == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
      params.init(new IvParameterSpec(iv));
      return params;
    } catch (Exception ex) {
      return null;
    }
  }

  byte[] generateIv(int opmode, AlgorithmParameterSpec spec, SecureRandom random, int length)
      throws InvalidAlgorithmParameterException {
    return getIv(opmode, spec, random, length);
  }

  byte[] deriveKeyBytes(int opmode, AlgorithmParameterSpec spec, SecureRandom random, int length)
      throws InvalidAlgorithmParameterException {
    return getIv(opmode, spec, random, length);
  }

  static byte[] createIv(int opmode, AlgorithmParameterSpec spec, SecureRandom random, int length)
      throws InvalidAlgorithmParameterException {
    return getIv(opmode, spec, random, length);
  }

  /**
   * Takes the IV from the parameter spec, or - when encrypting without one - creates a random IV.
   *
   * @param opmode the cipher operation mode
   * @param spec the parameter spec (IvParameterSpec, RC2ParameterSpec or RC5ParameterSpec) or null
   * @param random the random source for a new IV, or null
   * @param length the IV length in bytes
   * @return the IV
   */
  static byte[] getIv(int opmode, AlgorithmParameterSpec spec, SecureRandom random, int length)
      throws InvalidAlgorithmParameterException {
    byte[] ivBytes = null;
    if (spec instanceof IvParameterSpec) {
      ivBytes = ((IvParameterSpec) spec).getIV();
    } else if (spec instanceof RC5ParameterSpec) {
      ivBytes = ((RC5ParameterSpec) spec).getIV();
    } else if (spec instanceof RC2ParameterSpec) {
      ivBytes = ((RC2ParameterSpec) spec).getIV();
    }
    if (ivBytes == null) {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
        throw new InvalidAlgorithmParameterException("IV required for decryption.");
      }
      if (random == null) {
        random = new SecureRandom();
      }
      ivBytes = new byte[length];
      random.nextBytes(ivBytes);
      return ivBytes;
    }
    if (ivBytes.length < length) {
      throw new InvalidAlgorithmParameterException("IV must be " + length + " bytes long.");
    }
    byte[] result = new byte[length];
    System.arraycopy(ivBytes, 0, result, 0, length);
    return result;
  }
}
