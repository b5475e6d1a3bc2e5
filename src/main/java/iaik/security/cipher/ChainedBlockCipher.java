package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Small abstract class to add chaining stuff etc. to the block ciphers
 */
abstract class ChainedBlockCipher extends BlockCipherBase {

  static final int MODE_ECB = 1;
  static final int MODE_CBC = 2;


  /**
   * Different working parts of the block!
   * These depend on the blocksize implemented by implementing classes!
   */
  private final int[] blockWords;

  /**
   * Same ints as <tt>blockWords</tt> above, for code clarity only!
   * These are initially the input block as an int array!
   * They also will always have the values of the output block!
   */
  final int[] workWords;

  /**
   * The first word of the chaining block, if in CBC mode!
   */
  private int chainWord0;

  /**
   * The second word of the chaining block, if in CBC mode!
   */
  private int chainWord1;

  /**
   * TRUE, if the block words are read and written big-endian!
   */
  private boolean bigEndian;


  /**
   * <code>ChainedBlockCipher</code>s support encryption and decryption in the
   * modes ECB and CBC.
   *
   * @param mode The mode to be used for encryption and decryption.
   * @param padding The padding scheme used (ignored).
   * @return TRUE if mode was set, FALSE otherwise.
   */
  @Override
  boolean setMode(int mode, int padding) {
    if ((mode == MODE_ECB) || (mode == MODE_CBC)) {
      super.mode = mode;
      return true;
    } else {
      super.mode = 0;
      return false;
    }
  }


  /**
   * Overridden to destroy CBC-data!
   */
  @Override
  protected void finalize() {
    destroyCriticalData();
  }


  /**
   * Initializes this <code>BlockCipher</code> object for the specified
   * <code>encryptmode</code>, the specified <code>key</code> and using
   * the specified <code>params</code> AlgorithmParameterSpec.
   *
   * @param encryptmode One of the EMODE-constants.
   * @param key          The key used for encryption/decryption.
   * @param params       The algorithm parameters.
   * @param random Any random number generator.
   */
  @Override
  void init(int encryptmode, Key key, AlgorithmParameterSpec params,
     SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (!key.getFormat().equals("RAW")) throw new InvalidKeyException("Key must be RAW!");
    // set IV if in CBC mode
    if (super.mode == MODE_CBC) {
      iv = BlockCipherBase.createIv(encryptmode, params, random, 8);
      if (this.bigEndian) {
        CryptoUtils.squashBytesToInts(iv, 0, blockWords, 0, 2);
      }
      else {
        CryptoUtils.squashBytesToIntsLE(iv, 0, blockWords, 0, 2);
      }
      chainWord0 = blockWords[0];
      chainWord1 = blockWords[1];
    }
    else {
      // no, IV is not needed!
      iv = null;
    }
    byte[] keyData = key.getEncoded();
    expandKey(encryptmode, keyData);
    CryptoUtils.zeroBlock(keyData);
  }


  /**
   * Encrypts the specified block of data at <code>inOffset</code> and encrypting
   * it to the output block at <code>outOffset</code>. The input block must
   * contain a complete data block.
   *
   * @param input The input data.
   * @param inOffset The offset of one block in input data.
   * @param inLength The length of the data relative to inOffset (ignored!).
   * @param output Here the encrypted data is stored.
   * @param outOffset The offset to store the encrypted data.
   */
  @Override
  void encryptBlock(byte input[], int inOffset, int inLength, byte output[],
    int outOffset) {
    if (this.bigEndian) {
      CryptoUtils.squashBytesToInts(input, inOffset, blockWords, 0, 2);
    }
    else {
      CryptoUtils.squashBytesToIntsLE(input, inOffset, blockWords, 0, 2);
    }

    if (super.mode == MODE_CBC) {
      // only if in CBC mode!
      blockWords[0] ^= chainWord0;
      blockWords[1] ^= chainWord1;
      encryptRound();
      chainWord0 = blockWords[0];
      chainWord1 = blockWords[1];
    }
    else {
      encryptRound();
    }

    if (this.bigEndian) {
      CryptoUtils.spreadIntsToBytes(blockWords, 0, output, outOffset, 2);
    }
    else {
      CryptoUtils.spreadIntsToBytesLE(blockWords, 0, output, outOffset, 2);
    }
  }


  /**
   * Will be called from encryptBlock to calc encryption of the block!
   */
  abstract void encryptRound();


  /**
   * Zeroes out the block-relevant data, called on finalize!
   */
  public void destroyCriticalData() {
    CryptoUtils.zeroBlock(blockWords);
    if (iv != null) CryptoUtils.zeroBlock(iv);
    chainWord0 = chainWord1 = 0;
  }


  /**
   * Decrypts the specified block of data at <code>inOffset</code> and decrypting
   * it to the output block at <code>outOffset</code>. The input block must
   * contain a complete data block.
   *
   * @param input The input data.
   * @param inOffset The offset of one block in input data.
   * @param inLength The length of the data relative to inOffset (ignored!).
   * @param output Here the decrypted data is stored.
   * @param outOffset The offset to store the decrypted data.
   */
  @Override
  void decryptBlock(byte input[], int inOffset, int inLength, byte output[],
    int outOffset) {

    if (this.bigEndian) {
      CryptoUtils.squashBytesToInts(input, inOffset, blockWords, 0, 2);
    }
    else {
      CryptoUtils.squashBytesToIntsLE(input, inOffset, blockWords, 0, 2);
    }

    if (super.mode == MODE_CBC) {
      // only if in CBC mode!
      // make crypttext in work again!
      blockWords[2] = blockWords[0];
      blockWords[3] = blockWords[1];
      decryptRound();
      // now, xor with previous crypttext!
      blockWords[0] ^= chainWord0;
      blockWords[1] ^= chainWord1;
      // get new crypttext word 2 and 3 from work!
      chainWord0 = blockWords[2];
      chainWord1 = blockWords[3];
    }
    else {
      decryptRound();
    }

    if (this.bigEndian) {
      CryptoUtils.spreadIntsToBytes(blockWords, 0, output, outOffset, 2);
    }
    else {
      CryptoUtils.spreadIntsToBytesLE(blockWords, 0, output, outOffset, 2);
    }
  }


  /**
   * Will be called from decryptBlock() to calc decryption!
   */
  abstract void decryptRound();


  /**
   * Sets up the key schedule of the implementing algorithm from the raw key bytes.
   */
  abstract void expandKey(int mode, byte[] keyBytes)
    throws InvalidKeyException;


  /**
   * Creates a cipher with the given algorithm name and byte order
   * (1 selects big-endian).
   */
  ChainedBlockCipher(String algorithm, int endian) {
    super(algorithm, 8, 8);
    blockWords = new int[4];
    workWords = blockWords;
    bigEndian = endian == 1;
  }

}
