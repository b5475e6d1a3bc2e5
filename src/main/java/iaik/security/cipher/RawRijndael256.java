/*
 * Encrypts and decrypts one 256-bit block, held as eight 32-bit words in the inherited block
 * array, using table-driven Rijndael rounds. setupKey must run before enc or dec, since both read
 * the round-key array it fills; key expansion and the lookup tables come from RawRijndael. enc
 * walks the round keys forward from index 0 to 119 and dec walks them backward, each doing
 * fourteen rounds, the last of which uses separate final-round tables. destroyCriticalData zeroes
 * and drops the round keys, so setupKey must be called again before the cipher can run.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

class RawRijndael256 extends RawBlockCipher256 {

  /**
   * Encryption final-round tables, read only when enc writes its result into block. Each table
   * maps one byte value, 0 to 255, to a 32-bit word; tables 0 to 3 serve the bytes taken from bits
   * 31-24, 23-16, 15-8 and 7-0 of the source words.
   */
  private static final int[] encFinalTable0;
  private static final int[] encFinalTable1;
  private static final int[] encFinalTable2;
  private static final int[] encFinalTable3;
  /**
   * Full-round encryption tables, indexed the same way; four lookups XORed with one round-key word
   * give one output word of a full round.
   */
  private static final int[] encTable3;
  private static final int[] encTable2;
  private static final int[] encTable1;
  private static final int[] encTable0;

  /**
   * Decryption final-round tables, read only in the last step of dec.
   */
  private static final int[] decFinalTable0;
  private static final int[] decFinalTable1;
  private static final int[] decFinalTable2;
  private static final int[] decFinalTable3;

  /**
   * Full-round decryption tables, used for every dec round except the last.
   */
  private static final int[] decTable3;
  private static final int[] decTable2;
  private static final int[] decTable1;
  private static final int[] decTable0;

  static {
    // These fields point at RawRijndael's tables rather than building new ones, so the 128-bit and
    // 256-bit ciphers share them.
    encFinalTable3 = RawRijndael.encFinalTable3;
    encFinalTable2 = RawRijndael.encFinalTable2;
    encFinalTable1 = RawRijndael.encFinalTable1;
    encFinalTable0 = RawRijndael.encFinalTable0;
    encTable0 = RawRijndael.encTable0;
    encTable1 = RawRijndael.encTable1;
    encTable2 = RawRijndael.encTable2;
    encTable3 = RawRijndael.encTable3;

    decFinalTable3 = RawRijndael.decFinalTable3;
    decFinalTable2 = RawRijndael.decFinalTable2;
    decFinalTable1 = RawRijndael.decFinalTable1;
    decFinalTable0 = RawRijndael.decFinalTable0;

    decTable0 = RawRijndael.decTable0;
    decTable1 = RawRijndael.decTable1;
    decTable2 = RawRijndael.decTable2;
    decTable3 = RawRijndael.decTable3;
  }

  /**
   * Expanded key schedule from setupKey; enc and dec read indices 0 through 119, fifteen groups of
   * eight words: one for the initial key addition and one for each of the fourteen rounds. It is
   * null until setupKey runs and again after destroyCriticalData.
   */
  private int[] roundKeys;

  @Override
  protected void setupKey(int mode, byte[] key) throws InvalidKeyException {
    // Key expansion is delegated entirely to RawRijndael.setupKey, which receives the current
    // array (null before the first call) and whose returned array replaces the field; a rejected
    // key surfaces as the declared InvalidKeyException.
    roundKeys = RawRijndael.setupKey(mode, key, roundKeys, 32);
  }

  public static void main(String[] args) {
  }

  RawRijndael256() {
    // Only the name and the big-endian byte-order constant go to the superclass; no key is set
    // here, so setupKey must follow before enc or dec.
    super("Rijndael-256", BYTEORDER_BIG_ENDIAN);
  }

  /**
   * Encrypts block in place: initial key addition, twelve full rounds in six loop passes, one more
   * full round, then the final round.
   */
  @Override
  protected void enc() {
    // Initial key addition with round-key words 0 to 7, before any table lookup.
    int x0 = block[0] ^ roundKeys[0];
    int x1 = block[1] ^ roundKeys[1];
    int x2 = block[2] ^ roundKeys[2];
    int x3 = block[3] ^ roundKeys[3];
    int x4 = block[4] ^ roundKeys[4];
    int x5 = block[5] ^ roundKeys[5];
    int x6 = block[6] ^ roundKeys[6];
    int x7 = block[7] ^ roundKeys[7];

    int y0;
    int y1;
    int y2;
    int y3;
    int y4;
    int y5;
    int y6;
    int y7;

    // two full rounds per iteration
    for (int rk = 8; rk < 104; rk += 16) {

      // rk takes 8, 24, 40, 56, 72 and 88, so six passes cover twelve rounds with key words 8 to
      // 103. Output word j combines the top byte of x_j, the second byte of x_(j+1), the third of
      // x_(j+3) and the low byte of x_(j+4), indices mod 8. x1 >>> 16 & 255 parses as (x1 >>> 16)
      // & 255, so x1 = 0xA1B2C3D4 gives index 0xB2; the top byte needs no mask because >>> 24
      // already yields 0 to 255.
      y0 = encTable0[x0 >>> 24] ^ encTable1[x1 >>> 16 & 255]
          ^ encTable2[x3 >>> 8 & 255] ^ encTable3[x4 & 255] ^ roundKeys[rk];
      y1 = encTable0[x1 >>> 24] ^ encTable1[x2 >>> 16 & 255]
          ^ encTable2[x4 >>> 8 & 255] ^ encTable3[x5 & 255] ^ roundKeys[rk + 1];
      y2 = encTable0[x2 >>> 24] ^ encTable1[x3 >>> 16 & 255]
          ^ encTable2[x5 >>> 8 & 255] ^ encTable3[x6 & 255] ^ roundKeys[rk + 2];
      y3 = encTable0[x3 >>> 24] ^ encTable1[x4 >>> 16 & 255]
          ^ encTable2[x6 >>> 8 & 255] ^ encTable3[x7 & 255] ^ roundKeys[rk + 3];
      y4 = encTable0[x4 >>> 24] ^ encTable1[x5 >>> 16 & 255]
          ^ encTable2[x7 >>> 8 & 255] ^ encTable3[x0 & 255] ^ roundKeys[rk + 4];
      y5 = encTable0[x5 >>> 24] ^ encTable1[x6 >>> 16 & 255]
          ^ encTable2[x0 >>> 8 & 255] ^ encTable3[x1 & 255] ^ roundKeys[rk + 5];
      y6 = encTable0[x6 >>> 24] ^ encTable1[x7 >>> 16 & 255]
          ^ encTable2[x1 >>> 8 & 255] ^ encTable3[x2 & 255] ^ roundKeys[rk + 6];
      y7 = encTable0[x7 >>> 24] ^ encTable1[x0 >>> 16 & 255]
          ^ encTable2[x2 >>> 8 & 255] ^ encTable3[x3 & 255] ^ roundKeys[rk + 7];

      // The second round of the pair writes from y back into x, so the two sets of locals
      // alternate without copying and each pass ends with the state in x.
      x0 = encTable0[y0 >>> 24] ^ encTable1[y1 >>> 16 & 255]
          ^ encTable2[y3 >>> 8 & 255] ^ encTable3[y4 & 255] ^ roundKeys[rk + 8];
      x1 = encTable0[y1 >>> 24] ^ encTable1[y2 >>> 16 & 255]
          ^ encTable2[y4 >>> 8 & 255] ^ encTable3[y5 & 255] ^ roundKeys[rk + 9];
      x2 = encTable0[y2 >>> 24] ^ encTable1[y3 >>> 16 & 255]
          ^ encTable2[y5 >>> 8 & 255] ^ encTable3[y6 & 255] ^ roundKeys[rk + 10];
      x3 = encTable0[y3 >>> 24] ^ encTable1[y4 >>> 16 & 255]
          ^ encTable2[y6 >>> 8 & 255] ^ encTable3[y7 & 255] ^ roundKeys[rk + 11];
      x4 = encTable0[y4 >>> 24] ^ encTable1[y5 >>> 16 & 255]
          ^ encTable2[y7 >>> 8 & 255] ^ encTable3[y0 & 255] ^ roundKeys[rk + 12];
      x5 = encTable0[y5 >>> 24] ^ encTable1[y6 >>> 16 & 255]
          ^ encTable2[y0 >>> 8 & 255] ^ encTable3[y1 & 255] ^ roundKeys[rk + 13];
      x6 = encTable0[y6 >>> 24] ^ encTable1[y7 >>> 16 & 255]
          ^ encTable2[y1 >>> 8 & 255] ^ encTable3[y2 & 255] ^ roundKeys[rk + 14];
      x7 = encTable0[y7 >>> 24] ^ encTable1[y0 >>> 16 & 255]
          ^ encTable2[y2 >>> 8 & 255] ^ encTable3[y3 & 255] ^ roundKeys[rk + 15];
    }

    // Thirteenth round, with key words 104 to 111, sits outside the loop because the loop works in
    // pairs and only one full round remains before the final one.
    y0 = encTable0[x0 >>> 24] ^ encTable1[x1 >>> 16 & 255]
        ^ encTable2[x3 >>> 8 & 255] ^ encTable3[x4 & 255] ^ roundKeys[104];
    y1 = encTable0[x1 >>> 24] ^ encTable1[x2 >>> 16 & 255]
        ^ encTable2[x4 >>> 8 & 255] ^ encTable3[x5 & 255] ^ roundKeys[105];
    y2 = encTable0[x2 >>> 24] ^ encTable1[x3 >>> 16 & 255]
        ^ encTable2[x5 >>> 8 & 255] ^ encTable3[x6 & 255] ^ roundKeys[106];
    y3 = encTable0[x3 >>> 24] ^ encTable1[x4 >>> 16 & 255]
        ^ encTable2[x6 >>> 8 & 255] ^ encTable3[x7 & 255] ^ roundKeys[107];
    y4 = encTable0[x4 >>> 24] ^ encTable1[x5 >>> 16 & 255]
        ^ encTable2[x7 >>> 8 & 255] ^ encTable3[x0 & 255] ^ roundKeys[108];
    y5 = encTable0[x5 >>> 24] ^ encTable1[x6 >>> 16 & 255]
        ^ encTable2[x0 >>> 8 & 255] ^ encTable3[x1 & 255] ^ roundKeys[109];
    y6 = encTable0[x6 >>> 24] ^ encTable1[x7 >>> 16 & 255]
        ^ encTable2[x1 >>> 8 & 255] ^ encTable3[x2 & 255] ^ roundKeys[110];
    y7 = encTable0[x7 >>> 24] ^ encTable1[x0 >>> 16 & 255]
        ^ encTable2[x2 >>> 8 & 255] ^ encTable3[x3 & 255] ^ roundKeys[111];

    // last round uses the final-round tables
    block[0] = encFinalTable0[y0 >>> 24] ^ encFinalTable1[y1 >>> 16 & 255]
          ^ encFinalTable2[y3 >>> 8 & 255] ^ encFinalTable3[y4 & 255]
          ^ roundKeys[112];
    // Each final word takes its bytes from the same positions as in a full round but uses the
    // final tables and the last key words, 112 to 119, overwriting block in place.
    block[1] = encFinalTable0[y1 >>> 24] ^ encFinalTable1[y2 >>> 16 & 255]
          ^ encFinalTable2[y4 >>> 8 & 255] ^ encFinalTable3[y5 & 255]
          ^ roundKeys[113];
    block[2] = encFinalTable0[y2 >>> 24] ^ encFinalTable1[y3 >>> 16 & 255]
          ^ encFinalTable2[y5 >>> 8 & 255] ^ encFinalTable3[y6 & 255]
          ^ roundKeys[114];
    block[3] = encFinalTable0[y3 >>> 24] ^ encFinalTable1[y4 >>> 16 & 255]
          ^ encFinalTable2[y6 >>> 8 & 255] ^ encFinalTable3[y7 & 255]
          ^ roundKeys[115];
    block[4] = encFinalTable0[y4 >>> 24] ^ encFinalTable1[y5 >>> 16 & 255]
          ^ encFinalTable2[y7 >>> 8 & 255] ^ encFinalTable3[y0 & 255]
          ^ roundKeys[116];
    block[5] = encFinalTable0[y5 >>> 24] ^ encFinalTable1[y6 >>> 16 & 255]
          ^ encFinalTable2[y0 >>> 8 & 255] ^ encFinalTable3[y1 & 255]
          ^ roundKeys[117];
    block[6] = encFinalTable0[y6 >>> 24] ^ encFinalTable1[y7 >>> 16 & 255]
          ^ encFinalTable2[y1 >>> 8 & 255] ^ encFinalTable3[y2 & 255]
          ^ roundKeys[118];
    block[7] = encFinalTable0[y7 >>> 24] ^ encFinalTable1[y0 >>> 16 & 255]
          ^ encFinalTable2[y2 >>> 8 & 255] ^ encFinalTable3[y3 & 255]
          ^ roundKeys[119];
  }

  @Override
  public void destroyCriticalData() {
    // Superclass state is wiped first, then the round keys are overwritten with zeros before the
    // reference is dropped. An enc or dec call after this throws NullPointerException on roundKeys
    // until setupKey runs again.
    super.destroyCriticalData();
    CryptoUtils.zeroBlock(roundKeys);
    roundKeys = null;
  }

  /**
   * Decrypts block in place, taking the schedule from its end: words 112 to 119 first, then full
   * rounds downward, then the final round with words 0 to 7.
   */
  @Override
  protected void dec() {
    // Decryption begins with the last eight schedule words, the same ones enc uses in its final
    // step.
    int x0 = block[0] ^ roundKeys[112];
    int x1 = block[1] ^ roundKeys[113];
    int x2 = block[2] ^ roundKeys[114];
    int x3 = block[3] ^ roundKeys[115];
    int x4 = block[4] ^ roundKeys[116];
    int x5 = block[5] ^ roundKeys[117];
    int x6 = block[6] ^ roundKeys[118];
    int x7 = block[7] ^ roundKeys[119];

    int y0;
    int y1;
    int y2;
    int y3;
    int y4;
    int y5;
    int y6;
    int y7;

    // two full rounds per iteration, round keys taken in reverse order
    for (int rk = 96; rk >= 16; rk -= 16) {

      // rk takes 96, 80, 64, 48, 32 and 16; each pass uses words rk+8 to rk+15 and then rk to
      // rk+7, so the first pass uses 104 to 111 and then 96 to 103, and the last uses 24 to 31 and
      // then 16 to 23. Output word j gathers bytes from x_j, x_(j-1), x_(j-3) and x_(j-4), mod 8,
      // reversing the shifts in enc; for y0 that is x0, x7, x5 and x4.
      y0 = decTable0[x0 >>> 24] ^ decTable1[x7 >>> 16 & 255]
          ^ decTable2[x5 >>> 8 & 255] ^ decTable3[x4 & 255] ^ roundKeys[rk + 8];
      y1 = decTable0[x1 >>> 24] ^ decTable1[x0 >>> 16 & 255]
          ^ decTable2[x6 >>> 8 & 255] ^ decTable3[x5 & 255] ^ roundKeys[rk + 9];
      y2 = decTable0[x2 >>> 24] ^ decTable1[x1 >>> 16 & 255]
          ^ decTable2[x7 >>> 8 & 255] ^ decTable3[x6 & 255] ^ roundKeys[rk + 10];
      y3 = decTable0[x3 >>> 24] ^ decTable1[x2 >>> 16 & 255]
          ^ decTable2[x0 >>> 8 & 255] ^ decTable3[x7 & 255] ^ roundKeys[rk + 11];
      y4 = decTable0[x4 >>> 24] ^ decTable1[x3 >>> 16 & 255]
          ^ decTable2[x1 >>> 8 & 255] ^ decTable3[x0 & 255] ^ roundKeys[rk + 12];
      y5 = decTable0[x5 >>> 24] ^ decTable1[x4 >>> 16 & 255]
          ^ decTable2[x2 >>> 8 & 255] ^ decTable3[x1 & 255] ^ roundKeys[rk + 13];
      y6 = decTable0[x6 >>> 24] ^ decTable1[x5 >>> 16 & 255]
          ^ decTable2[x3 >>> 8 & 255] ^ decTable3[x2 & 255] ^ roundKeys[rk + 14];
      y7 = decTable0[x7 >>> 24] ^ decTable1[x6 >>> 16 & 255]
          ^ decTable2[x4 >>> 8 & 255] ^ decTable3[x3 & 255] ^ roundKeys[rk + 15];

      // The second round of the pair takes the lower half of the sixteen-word window, rk to rk+7,
      // and returns the state to x.
      x0 = decTable0[y0 >>> 24] ^ decTable1[y7 >>> 16 & 255]
          ^ decTable2[y5 >>> 8 & 255] ^ decTable3[y4 & 255] ^ roundKeys[rk];
      x1 = decTable0[y1 >>> 24] ^ decTable1[y0 >>> 16 & 255]
          ^ decTable2[y6 >>> 8 & 255] ^ decTable3[y5 & 255] ^ roundKeys[rk + 1];
      x2 = decTable0[y2 >>> 24] ^ decTable1[y1 >>> 16 & 255]
          ^ decTable2[y7 >>> 8 & 255] ^ decTable3[y6 & 255] ^ roundKeys[rk + 2];
      x3 = decTable0[y3 >>> 24] ^ decTable1[y2 >>> 16 & 255]
          ^ decTable2[y0 >>> 8 & 255] ^ decTable3[y7 & 255] ^ roundKeys[rk + 3];
      x4 = decTable0[y4 >>> 24] ^ decTable1[y3 >>> 16 & 255]
          ^ decTable2[y1 >>> 8 & 255] ^ decTable3[y0 & 255] ^ roundKeys[rk + 4];
      x5 = decTable0[y5 >>> 24] ^ decTable1[y4 >>> 16 & 255]
          ^ decTable2[y2 >>> 8 & 255] ^ decTable3[y1 & 255] ^ roundKeys[rk + 5];
      x6 = decTable0[y6 >>> 24] ^ decTable1[y5 >>> 16 & 255]
          ^ decTable2[y3 >>> 8 & 255] ^ decTable3[y2 & 255] ^ roundKeys[rk + 6];
      x7 = decTable0[y7 >>> 24] ^ decTable1[y6 >>> 16 & 255]
          ^ decTable2[y4 >>> 8 & 255] ^ decTable3[y3 & 255] ^ roundKeys[rk + 7];
    }

    // One full round remains, with words 8 to 15, after the loop's last pass at rk = 16.
    y0 = decTable0[x0 >>> 24] ^ decTable1[x7 >>> 16 & 255]
        ^ decTable2[x5 >>> 8 & 255] ^ decTable3[x4 & 255] ^ roundKeys[8];
    y1 = decTable0[x1 >>> 24] ^ decTable1[x0 >>> 16 & 255]
        ^ decTable2[x6 >>> 8 & 255] ^ decTable3[x5 & 255] ^ roundKeys[9];
    y2 = decTable0[x2 >>> 24] ^ decTable1[x1 >>> 16 & 255]
        ^ decTable2[x7 >>> 8 & 255] ^ decTable3[x6 & 255] ^ roundKeys[10];
    y3 = decTable0[x3 >>> 24] ^ decTable1[x2 >>> 16 & 255]
        ^ decTable2[x0 >>> 8 & 255] ^ decTable3[x7 & 255] ^ roundKeys[11];
    y4 = decTable0[x4 >>> 24] ^ decTable1[x3 >>> 16 & 255]
        ^ decTable2[x1 >>> 8 & 255] ^ decTable3[x0 & 255] ^ roundKeys[12];
    y5 = decTable0[x5 >>> 24] ^ decTable1[x4 >>> 16 & 255]
        ^ decTable2[x2 >>> 8 & 255] ^ decTable3[x1 & 255] ^ roundKeys[13];
    y6 = decTable0[x6 >>> 24] ^ decTable1[x5 >>> 16 & 255]
        ^ decTable2[x3 >>> 8 & 255] ^ decTable3[x2 & 255] ^ roundKeys[14];
    y7 = decTable0[x7 >>> 24] ^ decTable1[x6 >>> 16 & 255]
        ^ decTable2[x4 >>> 8 & 255] ^ decTable3[x3 & 255] ^ roundKeys[15];

    // last round uses the final-round tables
    block[0] = decFinalTable0[y0 >>> 24] ^ decFinalTable1[y7 >>> 16 & 255]
          ^ decFinalTable2[y5 >>> 8 & 255] ^ decFinalTable3[y4 & 255]
          ^ roundKeys[0];
    // Each final word uses the decryption final tables and the first eight schedule words, 0 to 7,
    // leaving the plaintext words in block.
    block[1] = decFinalTable0[y1 >>> 24] ^ decFinalTable1[y0 >>> 16 & 255]
          ^ decFinalTable2[y6 >>> 8 & 255] ^ decFinalTable3[y5 & 255]
          ^ roundKeys[1];
    block[2] = decFinalTable0[y2 >>> 24] ^ decFinalTable1[y1 >>> 16 & 255]
          ^ decFinalTable2[y7 >>> 8 & 255] ^ decFinalTable3[y6 & 255]
          ^ roundKeys[2];
    block[3] = decFinalTable0[y3 >>> 24] ^ decFinalTable1[y2 >>> 16 & 255]
          ^ decFinalTable2[y0 >>> 8 & 255] ^ decFinalTable3[y7 & 255]
          ^ roundKeys[3];
    block[4] = decFinalTable0[y4 >>> 24] ^ decFinalTable1[y3 >>> 16 & 255]
          ^ decFinalTable2[y1 >>> 8 & 255] ^ decFinalTable3[y0 & 255]
          ^ roundKeys[4];
    block[5] = decFinalTable0[y5 >>> 24] ^ decFinalTable1[y4 >>> 16 & 255]
          ^ decFinalTable2[y2 >>> 8 & 255] ^ decFinalTable3[y1 & 255]
          ^ roundKeys[5];
    block[6] = decFinalTable0[y6 >>> 24] ^ decFinalTable1[y5 >>> 16 & 255]
          ^ decFinalTable2[y3 >>> 8 & 255] ^ decFinalTable3[y2 & 255]
          ^ roundKeys[6];
    block[7] = decFinalTable0[y7 >>> 24] ^ decFinalTable1[y6 >>> 16 & 255]
          ^ decFinalTable2[y4 >>> 8 & 255] ^ decFinalTable3[y3 & 255]
          ^ roundKeys[7];
  }
}
