/*
 * Wraps and unwraps keys under a key-encryption key using two CBC passes of the block cipher
 * engine. A wrap asks the subclass for the key bytes and appends an 8-byte SHA-1 check value. It
 * then encrypts them under a first IV, prepends that IV and reverses the whole buffer, and
 * encrypts the result again under the fixed wrapIv. Unwrap runs these steps backwards and checks
 * the check value before the subclass rebuilds the key. Every engineInit variant ends in the
 * three-argument one, which stores the KEK, mode and random source that cbc and the wrap methods
 * read; update and doFinal are not supported.
 */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * CMS key wrap with a 64-bit block cipher (RFC 3217 / RFC 3058): the key bytes plus an 8-byte
 * SHA-1 check value are CBC-encrypted under a random IV; IV and result are reversed and
 * CBC-encrypted again under the fixed IV {@link #CMS_KEY_WRAP_IV}.
 * Subclasses turn keys into bytes ({@link #prepareWrap}) and back ({@link #finishUnWrap}).
 */
public abstract class KeyWrapSpi extends CipherSpi {

  /** the fixed IV of the second encryption step */
  public static final byte[] CMS_KEY_WRAP_IV = {
    (byte) 0x4a, (byte) 0xdd, (byte) 0xa2, (byte) 0x2c, (byte) 0x79, (byte) 0xe8, (byte) 0x21, (byte) 0x05
  };

  /**
   * The engine is shared by both CBC passes and is re-initialized at the start of each pass.
   */
  private final BlockCipherBase cipher;
  private final String algorithm;
  private final int wrappedKeyLength;
  private final byte[] wrapIv;
  private final int blockLen;

  /**
   * Set by engineInit; wrap and unwrap refuse to run while it is null.
   */
  private Key kek;
  private int opmode;
  private SecureRandom random;
  /** IV of the first encryption step if given; otherwise a random one is used */
  private byte[] firstIv;

  /**
   * @param cipher the block cipher engine
   * @param algorithm the name of this key wrap algorithm
   * @param wrappedKeyLength the length of a wrapped key in bytes
   * @param wrapIv the IV of the second encryption step
   */
  protected KeyWrapSpi(BlockCipherBase cipher, String algorithm, int wrappedKeyLength, byte[] wrapIv) {
    this.cipher = cipher;
    this.algorithm = algorithm;
    this.wrappedKeyLength = wrappedKeyLength;
    this.wrapIv = wrapIv;
    this.blockLen = cipher.getBlockSize();
  }

  /** Returns the bytes to wrap for the given key. */
  protected abstract byte[] prepareWrap(Key key) throws InvalidKeyException;

  /** Builds the key from the unwrapped bytes. */
  protected abstract Key finishUnWrap(byte[] keyBytes, String algorithm, int type) throws InvalidKeyException;

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equalsIgnoreCase("CBC") && !mode.equalsIgnoreCase("ECB")) {
      throw new NoSuchAlgorithmException("Key wrap " + algorithm + " uses CBC mode only.");
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase("NoPadding")) {
      throw new NoSuchPaddingException("Key wrap " + algorithm + " uses no padding.");
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return blockLen;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    return wrappedKeyLength;
  }

  @Override
  protected byte[] engineGetIV() {
    // A copy is returned so callers cannot change the IV used by later wraps.
    return (firstIv == null) ? null : firstIv.clone();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException("No key given.");
    }
    this.opmode = opmode;
    this.kek = key;
    this.random = random;
    // Cleared so that an IV from an earlier init does not carry over into an init that gives none.
    this.firstIv = null;
  }

  protected void engineInit(int opmode, Key key, IvParameterSpec iv, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    engineInit(opmode, key, random);
    byte[] ivBytes = (iv == null) ? null : iv.getIV();
    // A null spec or null IV bytes means a random first IV is drawn for each wrap.
    if (ivBytes != null && ivBytes.length != blockLen) {
      throw new InvalidAlgorithmParameterException("IV must be " + blockLen + " bytes long.");
    }
    firstIv = ivBytes;
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null && !(params instanceof IvParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Only IvParameterSpec accepted.");
    }
    // A null params casts to a null IvParameterSpec, which is valid.
    engineInit(opmode, key, (IvParameterSpec) params, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    IvParameterSpec spec = null;
    if (params != null) {
      try {
        // Failure to extract an IV is reported as an invalid algorithm parameter.
        spec = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    }
    engineInit(opmode, key, spec, random);
  }

  /**
   * Runs one whole CBC pass: the engine is initialized with the given IV and each block is passed
   * to it in turn, written at the same offset in out. The output length always equals the input
   * length.
   */
  private byte[] cbc(int direction, byte[] iv, byte[] data) throws InvalidKeyException {
    // For example, 20 key bytes plus the 8-byte check value give 28 bytes, which is rejected with
    // an 8-byte block.
    if (data.length % blockLen != 0) {
      throw new InvalidKeyException("Data length not a multiple of the block size.");
    }
    byte[] out = new byte[data.length];
    try {
      if (!cipher.setMode(2, 0)) {
        throw new InvalidKeyException("Cipher does not support CBC.");
      }
      cipher.initWithSpec(direction, kek, new IvParameterSpec(iv), random);
      for (int off = 0; off < data.length; off += blockLen) {
        if (direction == Cipher.ENCRYPT_MODE) {
          cipher.encryptBlock(data, off, blockLen, out, off);
        } else {
          cipher.decryptBlock(data, off, blockLen, out, off);
        }
      }
    } catch (InvalidAlgorithmParameterException ex) {
      // Engine exceptions are converted so that wrap and unwrap report only their declared
      // exception types.
      throw new InvalidKeyException(ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    return out;
  }

  private static byte[] checkValue(byte[] keyBytes) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(keyBytes);
      // Keeps the first 8 bytes of the 20-byte SHA-1 digest.
      return Arrays.copyOf(hash, 8);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException("SHA-1 not available");
    }
  }

  private static void reverse(byte[] data) {
    // Reverses in place by swapping from both ends. With an odd length, the middle byte stays
    // where it is.
    for (int i = 0, j = data.length - 1; i < j; i++, j--) {
      byte tmp = data[i];
      data[i] = data[j];
      data[j] = tmp;
    }
  }

  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    if (kek == null || opmode != Cipher.WRAP_MODE) {
      throw new IllegalStateException("Cipher not initialized for wrapping.");
    }
    byte[] cek = prepareWrap(key);
    byte[] icv = checkValue(cek);
    byte[] cekIcv = new byte[cek.length + icv.length];
    System.arraycopy(cek, 0, cekIcv, 0, cek.length);
    System.arraycopy(icv, 0, cekIcv, cek.length, icv.length);
    // An IV given at init is reused for every wrap until the next init. Otherwise a fresh random
    // block is drawn on each call.
    byte[] iv = firstIv;
    if (iv == null) {
      iv = new byte[blockLen];
      (random == null ? new SecureRandom() : random).nextBytes(iv);
    }
    // Example: with 24 key bytes and 8-byte blocks, the 32 bytes of key and check value give a
    // 32-byte temp1, and temp2 is then 8 + 32 = 40 bytes.
    byte[] temp1 = cbc(Cipher.ENCRYPT_MODE, iv, cekIcv);
    byte[] temp2 = new byte[iv.length + temp1.length];
    System.arraycopy(iv, 0, temp2, 0, iv.length);
    System.arraycopy(temp1, 0, temp2, iv.length, temp1.length);
    reverse(temp2);
    // The plaintext key copies are zeroed once they are no longer needed.
    Arrays.fill(cek, (byte) 0);
    Arrays.fill(cekIcv, (byte) 0);
    // The second pass keeps the length, so in the example the wrapped key is 40 bytes.
    return cbc(Cipher.ENCRYPT_MODE, wrapIv, temp2);
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (kek == null || opmode != Cipher.UNWRAP_MODE) {
      throw new IllegalStateException("Cipher not initialized for unwrapping.");
    }
    // The minimum is the IV plus two blocks. With 8-byte blocks, that leaves at least 16 bytes,
    // enough to hold the 8-byte check value.
    if (wrappedKey.length < 3 * blockLen) {
      throw new InvalidKeyException("Wrapped key too short.");
    }
    // The outer pass is undone first, and the reversal then restores the order IV followed by the
    // inner ciphertext.
    byte[] temp2 = cbc(Cipher.DECRYPT_MODE, wrapIv, wrappedKey);
    reverse(temp2);
    byte[] iv = Arrays.copyOfRange(temp2, 0, blockLen);
    byte[] cekIcv = cbc(Cipher.DECRYPT_MODE, iv, Arrays.copyOfRange(temp2, blockLen, temp2.length));
    byte[] cek = Arrays.copyOfRange(cekIcv, 0, cekIcv.length - 8);
    byte[] icv = Arrays.copyOfRange(cekIcv, cekIcv.length - 8, cekIcv.length);
    // A recomputed check value that differs from the stored one rejects the result before any key
    // is built.
    if (!MessageDigest.isEqual(icv, checkValue(cek))) {
      throw new InvalidKeyException("Key check value does not match.");
    }
    return finishUnWrap(cek, wrappedKeyAlgorithm, wrappedKeyType);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Always throws; data can only pass through wrap and unwrap.
    throw new IllegalStateException("Key wrap ciphers only wrap and unwrap keys.");
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    throw new IllegalStateException("Key wrap ciphers only wrap and unwrap keys.");
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    throw new IllegalStateException("Key wrap ciphers only wrap and unwrap keys.");
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    throw new IllegalStateException("Key wrap ciphers only wrap and unwrap keys.");
  }
}
