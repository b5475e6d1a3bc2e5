package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Common base class for raw block ciphers working on 256 bit blocks.
 * It simply provides the common logic needed, while the algorithm specific logic is provided by its subclasses.
 */
abstract class RawBlockCipher256 extends BlockCipherBase {

  /**
   * Mode constant under which blocks are chained with the IV.
   */
  static final protected int DECRYPT_MODE = 2;
  /**
   * Mode constant under which blocks are processed without an IV.
   */
  static final protected int ENCRYPT_MODE = 1;
  /**
   * The underlying cipher expects its input to be in little endian format.
   */
  static final protected int BYTEORDER_LITTLE_ENDIAN = 2;
  /**
   * The underlying cipher expects its input to be in big endian format.
   */
  static final protected int BYTEORDER_BIG_ENDIAN = 1;

  // the CBC chaining vector:
  private boolean bigEndian;
  private int chain7;
  private int chain6;
  private int chain5;
  private int chain4;
  private int chain3;
  private int chain2;
  private int chain1;
  private int chain0;

  // the input/output block
  /**
   * The current input/output block to access in the primitive routines
   */
  final protected int[] block;
  private final int[] work = new int[16];


  abstract protected void setupKey(int mode, byte key[]) throws InvalidKeyException;

  /**
   * Switches between the modes {@link #ENCRYPT_MODE} and
   * {@link #DECRYPT_MODE}.
   *
   * @param mode
   *          Specifies either ENCRYPT_MODE or DECRYPT_MODE
   * @param blockLen
   *          ignored on this implementation
   * @return true on success or false if an invalid mode was specified
   * @see #ENCRYPT_MODE
   * @see #DECRYPT_MODE
   */
  @Override
  boolean setMode(int mode, int blockLen) {
    if (mode == ENCRYPT_MODE || mode == DECRYPT_MODE) {
      this.mode = mode;
      return true;
    }
    this.mode = 0;    // unsupported mode
    return false;
  }

  public static void main (String args[]) {
  }

  @Override
  protected void finalize(){
    destroyCriticalData();
  }

  @Override
  void init(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom drg)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (!key.getFormat().equals("RAW")) {
      throw new InvalidKeyException("Key must be RAW!");
    }
    if (this.mode == DECRYPT_MODE ) {
      // enable IV processing
      iv = deriveKeyBytes(mode, spec, drg, 32);
      if (bigEndian) {
        CryptoUtils.squashBytesToInts(iv, 0, work, 0, 8);
      } else {
        CryptoUtils.squashBytesToIntsLE(iv, 0, work, 0, 8);
      }
      chain0 = work[0];
      chain1 = work[1];
      chain2 = work[2];
      chain3 = work[3];
      chain4 = work[4];
      chain5 = work[5];
      chain6 = work[6];
      chain7 = work[7];
    } else {
      iv = null;
    }

    byte k[] = key.getEncoded();
    setupKey(mode, k);
    CryptoUtils.zeroBlock(k);
  }

  @Override
  void encryptBlock(byte input[], int inOffset, int inLen, byte output[], int outOffset) {
    if (bigEndian) {
      CryptoUtils.squashBytesToInts(input, inOffset, work, 0, 8);
    } else {
      CryptoUtils.squashBytesToIntsLE(input, inOffset, work, 0, 8);
    }

    if (mode == DECRYPT_MODE) {
      // process input with iv
      work[0] ^= chain0;
      work[1] ^= chain1;
      work[2] ^= chain2;
      work[3] ^= chain3;
      work[4] ^= chain4;
      work[5] ^= chain5;
      work[6] ^= chain6;
      work[7] ^= chain7;

      enc();
      chain0 = work[0];
      chain1 = work[1];
      chain2 = work[2];
      chain3 = work[3];
      chain4 = work[4];
      chain5 = work[5];
      chain6 = work[6];
      chain7 = work[7];
    } else {
      // pure encryption
      enc();
    }
    if (bigEndian) {
      CryptoUtils.spreadIntsToBytes(work, 0, output, outOffset, 8);
    } else {
      CryptoUtils.spreadIntsToBytesLE(work, 0, output, outOffset, 8);
    }
  }

  /**
   * Encrypts the int block {@link #block} in place.
   */
  protected abstract void enc();

  public void destroyCriticalData() {
    CryptoUtils.zeroBlock(work);
    if (iv != null) {
      CryptoUtils.zeroBlock(iv);
    }
    chain0 = chain1 = chain2 = chain3 = chain4 = chain5 = chain6 = chain7 = 0;
  }

  @Override
  void decryptBlock(byte input[], int inOffset, int inLen, byte output[], int outOffset) {
    if (bigEndian) {
      CryptoUtils.squashBytesToInts(input, inOffset, work, 0, 8);
    } else {
      CryptoUtils.squashBytesToIntsLE(input, inOffset, work, 0, 8);
    }

    if (mode == DECRYPT_MODE ) {
      // keep the ciphertext block as the next chaining value
      work[8] = work[0];
      work[9] = work[1];
      work[10] = work[2];
      work[11] = work[3];
      work[12] = work[4];
      work[13] = work[5];
      work[14] = work[6];
      work[15] = work[7];
      dec();
      work[0] ^= chain0;
      work[1] ^= chain1;
      work[2] ^= chain2;
      work[3] ^= chain3;
      work[4] ^= chain4;
      work[5] ^= chain5;
      work[6] ^= chain6;
      work[7] ^= chain7;

      chain0 = work[8];
      chain1 = work[9];
      chain2 = work[10];
      chain3 = work[11];
      chain4 = work[12];
      chain5 = work[13];
      chain6 = work[14];
      chain7 = work[15];
    } else {
      // pure decryption
      dec();
    }
    if (bigEndian) {
      CryptoUtils.spreadIntsToBytes(work, 0, output, outOffset, 8);
    } else {
      CryptoUtils.spreadIntsToBytesLE(work, 0, output, outOffset, 8);
    }
  }

  /**
   * Decrypts the int block {@link #block} in place.
   */
  protected abstract void dec();

  /**
   * Creates the cipher with the given name and byte order.
   */
  protected RawBlockCipher256(String name, int order) {
    super(name, 32, 32);
    this.block = work;
    this.bigEndian = (order == BYTEORDER_BIG_ENDIAN);
  }

}
