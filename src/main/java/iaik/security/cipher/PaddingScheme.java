package iaik.security.cipher;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * Base class of the padding schemes used by {@link BlockCipherSpi}.
 */
abstract class PaddingScheme {

  /** the block size in bytes the data is padded to */
  int PADBLOCKSIZE = 8;

  /** random source for schemes that pad with random bytes; may be null */
  SecureRandom random;

  private final String name;

  PaddingScheme(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }

  void setBlockSize(int blockSize) {
    PADBLOCKSIZE = blockSize;
  }

  /**
   * Returns the number of padding bytes to append to data of the given length
   * (1 to PADBLOCKSIZE).
   */
  int padLength(int length) {
    return PADBLOCKSIZE - (length % PADBLOCKSIZE);
  }

  /**
   * Appends the padding to the data at block[offset .. offset + length - 1].
   *
   * @return the number of padding bytes written
   */
  abstract int pad(byte[] block, int offset, int length);

  /**
   * Checks the padding of the data at block[offset .. offset + length - 1].
   *
   * @return the number of data bytes before the padding
   */
  abstract int unpad(byte[] block, int offset, int length) throws BadPaddingException;

  /** PKCS#5 padding: every padding byte holds the padding length. */
  static class Pkcs5 extends PaddingScheme {

    Pkcs5() {
      super("PKCS5Padding");
    }

    @Override
    int pad(byte[] block, int offset, int length) {
      int padSz = padLength(length);
      for (int i = 0; i < padSz; i++) {
        block[offset + length + i] = (byte) padSz;
      }
      return padSz;
    }

    @Override
    int unpad(byte[] block, int offset, int length) throws BadPaddingException {
      if (length == 0) {
        throw new BadPaddingException("No padding found.");
      }
      int padSz = block[offset + length - 1] & 0xff;
      if (padSz < 1 || padSz > PADBLOCKSIZE || padSz > length) {
        throw new BadPaddingException("Invalid PKCS#5 padding length: " + padSz);
      }
      for (int i = length - padSz; i < length; i++) {
        if ((block[offset + i] & 0xff) != padSz) {
          throw new BadPaddingException("Invalid PKCS#5 padding.");
        }
      }
      return length - padSz;
    }
  }
}
