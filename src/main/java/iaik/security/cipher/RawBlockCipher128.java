package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/** Base class for 128-bit block cipher implementations.
 */
abstract class RawBlockCipher128 extends BlockCipherBase {
  protected static final int DECRYPT_MODE = 2;
  protected static final int ENCRYPT_MODE = 1;
  protected static final int BYTEORDER_LITTLE_ENDIAN = 2;
  protected static final int BYTEORDER_BIG_ENDIAN = 1;
  private boolean bigEndian; // byteorder is big endian ?
  private byte[] keystream; // For counter mode: encrypted counter
  private byte[] counter; // For counter mode: counter bytes (little-endian byte order only)
  // The next 4 words are either the chaining vector or
  // - in counter mode - the counter words 0 to 3
  private int offset; // Offset into the keystream array
  private int ivWord3; // Chaining vector or counterWord[3]
  private int ivWord2; // Chaining vector or counterWord[2]
  private int ivWord1; // Chaining vector or counterWord[1]
  private int ivWord0; // Chaining vector or counterWord[0]
  
  // The next 8 words assemble our batch of input ints
  protected final int[] block; // Buffer the round functions operate on
  private final int[] work = new int[8]; // work variables

  protected abstract void setupKey(int mode, byte[] key) throws InvalidKeyException;
  
  /** Set the cipher's mode
   * @param mode the cipher's mode
   * @param keyBitSize the cipher's key length in bits
   * @return true if setting the mode was successful, false otherwise.
   */
  @Override
  boolean setMode(int mode, int keyBitSize) {
    blockSize = 16;
    switch (mode) {
      case ENCRYPT_MODE:
      case DECRYPT_MODE: {
        this.mode = mode;
        return true;
      }
      case 6: { // counter mode
        if (!bigEndian) {
          // We need to maintain a counter for little-endian byte order
          counter = new byte[16];
        }
        keystream = new byte[16];
        blockSize = 1; // will not work with padded data
        this.mode = mode;
        return true;
      }
      default:
        this.mode = 0;
        return false;
    }
  }

  protected RawBlockCipher128(String name, int byteOrder) {
    super(name, 16, 16);
    block = work;
    bigEndian = (byteOrder == BYTEORDER_BIG_ENDIAN);
  }

  public static void main(String[] args) {
  }

  protected void finalize() {
    destroyCriticalData();
  }

  /** Initialize this cipher.
   * @param opmode the desired mode
   * @param key the cipher's key
   * @param params the IV encapsulated in an algorithm parameter spec
   * @param random a source of randomness
   * @throws InvalidAlgorithmParameterException if the parameters cannot be used
   * @throws InvalidKeyException if the key is invalid
   */
  @Override
  void initCipher(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {
    if (!key.getFormat().equals("RAW"))
      throw new InvalidKeyException("Key must be RAW!");
    if (mode != ENCRYPT_MODE) {
      iv = BlockCipherBase.getIv(opmode, params, random, 16);

      if (bigEndian) {
        CryptoUtils.squashBytesToInts(iv, 0, work, 0, 4);
      } else {
        CryptoUtils.squashBytesToIntsLE(iv, 0, work, 0, 4);
        if (mode == 6) {
          System.arraycopy(iv, 0, counter, 0, 16);
        } 
      }
      offset = 16;
      ivWord3 = work[3];
      ivWord2 = work[2];
      ivWord1 = work[1];
      ivWord0 = work[0];
    } else
      iv = null;

    // counter mode always uses the encryption key schedule
    if (mode == 6)
      opmode = ENCRYPT_MODE;
    
    byte[] keyData = key.getEncoded();
    setupKey(opmode, keyData);
    CryptoUtils.zeroBlock(keyData);
  }

  @Override
  void encryptBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) {
    if (mode == 6) {
      processCounterMode(in, inOffset, inLength, out, outOffset);
      return;
    }
    if (bigEndian)
      CryptoUtils.squashBytesToInts(in, inOffset, work, 0, 4);
    else
      CryptoUtils.squashBytesToIntsLE(in, inOffset, work, 0, 4);

    if (mode == 2) { // chaining mode
      work[0] ^= ivWord0;
      work[1] ^= ivWord1;
      work[2] ^= ivWord2;
      work[3] ^= ivWord3;
      encryptRounds();
      ivWord0 = work[0];
      ivWord1 = work[1];
      ivWord2 = work[2];
      ivWord3 = work[3];
    } else {
      encryptRounds();
    }
    if (bigEndian)
      CryptoUtils.spreadIntsToBytes(work, 0, out, outOffset, 4);
    else
      CryptoUtils.spreadIntsToBytesLE(work, 0, out, outOffset, 4);
  }

  /** Implements the encryption of the ints stored in the <code>block</code> buffer.
   */
  protected abstract void encryptRounds();

  /** Destroys the sensitive data of this cipher object.
   */
  public void destroyCriticalData() {
    CryptoUtils.zeroBlock(work);
    if (iv != null)
      CryptoUtils.zeroBlock(iv);
    offset = ivWord3 = ivWord2 = ivWord1 = ivWord0 = 0;

    if (keystream != null)
      CryptoUtils.zeroBlock(keystream);
    if (counter != null)
      CryptoUtils.zeroBlock(counter);
  }
  
  @Override
  void decryptBlock(byte[] inData, int inOffset, int inLength, byte[] outBuffer, int outOffset) {
    if (mode == 6) {
      processCounterMode(inData, inOffset, inLength, outBuffer, outOffset);
      return;
    }
    if (bigEndian)
      CryptoUtils.squashBytesToInts(inData, inOffset, work, 0, 4);
    else
      CryptoUtils.squashBytesToIntsLE(inData, inOffset, work, 0, 4);
    if (mode == 2) { // chaining mode
      work[4] = work[0];
      work[5] = work[1];
      work[6] = work[2];
      work[7] = work[3];
      decryptRounds();
      work[0] ^= ivWord0;
      work[1] ^= ivWord1;
      work[2] ^= ivWord2;
      work[3] ^= ivWord3;
      ivWord0 = work[4];
      ivWord1 = work[5];
      ivWord2 = work[6];
      ivWord3 = work[7];
    } else {
      decryptRounds();
    }
    if (bigEndian)
      CryptoUtils.spreadIntsToBytes(work, 0, outBuffer, outOffset, 4);
    else
      CryptoUtils.spreadIntsToBytesLE(work, 0, outBuffer, outOffset, 4);    
  }

  /** Implements the decryption rounds for the ints stored in <code>block</code>.
   */
  protected abstract void decryptRounds();

  /** Processes data in counter mode.
   */
  private void processCounterMode(byte inBuffer[], int inOffset, int inLength, byte outBuffer[], int outOffset) {
    int n;
    while (inLength > 0) {
      if (offset == 16) {
        work[0] = ivWord0;
        work[1] = ivWord1;
        work[2] = ivWord2;
        work[3] = ivWord3;
        encryptRounds(); // Encrypt the counter

        if (bigEndian) {
          // Save the result to the keystream buffer
          CryptoUtils.spreadIntsToBytes(work, 0, keystream, 0, 4);
          // Increment the counter
          if (++ivWord3 != 0)
            ;
          else if (++ivWord2 != 0)
            ;
          else if (++ivWord1 != 0)
            ;
          else
            ++ivWord0;

        } else {
          CryptoUtils.spreadIntsToBytesLE(work, 0, keystream, 0, 4); // Save the keystream
          CryptoUtils.increment(counter); // Increment the counter bytes
          // Update ivWord[] from the counter
          CryptoUtils.squashBytesToIntsLE(counter, 0, work, 0, 4);
          ivWord0 = work[0];
          ivWord1 = work[1];
          ivWord2 = work[2];
          ivWord3 = work[3];
        }
        offset = 0; // Start over
      }
      // Xor only the required amount of bytes
      n = 16 - offset;
      if (inLength <= n)
        n = inLength;
      inLength -= n;
      // Xor the data
      while (n-- > 0)
        outBuffer[outOffset++] = (byte) (inBuffer[inOffset++] ^ keystream[offset++]);
    }
  }
}
