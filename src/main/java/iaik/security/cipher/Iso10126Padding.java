package iaik.security.cipher;

import iaik.security.random.SecRandom;

import javax.crypto.BadPaddingException;

/**
 * Pad a cleartext according to ISO10126-2 standard!
 * This really should be used only with block cipher algorithms!
 */
class Iso10126Padding extends PaddingScheme {

  /**
   * Remove padding bytes from a correctly padded cleartext!
   *
   * @param block        Array containing the correctly padded data.
   * @param offset       Offset of the padded data in <code>block</code>.
   * @param currentPadSz Length of the padded data.
   * @return The number of data bytes BEFORE the first padding byte.
   * @throws BadPaddingException if padding is not correct!
   */
  @Override
  int unpad(byte[] block, int offset, int currentPadSz) throws BadPaddingException {
    // Last byte contains overall padding length!
    int b = (int) block[offset + currentPadSz - 1] & 0xFF;
    if ((b < 1) || (b > PADBLOCKSIZE)) {
      // exception!
      throw new BadPaddingException("Invalid ISO10126-2 padding length: " + b);
    }
    return currentPadSz - b;
  }


  /**
   * Pads the data, all padding bytes filled up with random data, except
   * the last byte, which contains the padding length!
   * 
   * @param block
   *          Array to write the padded data to.
   * @param offset
   *          Offset of the data in <code>block</code>.
   * @param currentPadSz
   *          Length of the data to pad.
   * @return Number of padding bytes.
   */
  @Override
  int pad(byte[] block, int offset, int currentPadSz) {
    int padSz = padLength(currentPadSz);
    if (random == null)
      random = SecRandom.getDefault();

    // get padding bytes from random source!
    byte[] pad = new byte[padSz - 1];
    random.nextBytes(pad);

    // write padding-data to end of data!
    System.arraycopy(pad, 0, block, offset + currentPadSz, pad.length);
    block[offset + currentPadSz + padSz - 1] = (byte) padSz;

    return padSz;
  }


  /**
   * Constructs a new ISO10126-2 padding object!
   */
  public Iso10126Padding() {
    super("ISO10126-2");
  }

}
