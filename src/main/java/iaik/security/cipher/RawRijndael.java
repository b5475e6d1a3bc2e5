package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

/**
 * Rijndael (AES, FIPS-197) on a 128-bit block, with 128, 192 or 256 bit keys. The tables and the
 * key schedule are shared with {@link RawRijndael256}.
 * <p>
 * Words are big-endian columns of the state (row 0 in the high byte). Tables, by row 0..3:
 * encTable*: encryption rounds (SubBytes and MixColumns);
 * encFinalTable*: final encryption round (SubBytes only);
 * decTable*: decryption rounds (InvSubBytes and InvMixColumns);
 * decFinalTable*: final decryption round (InvSubBytes only).
 */
class RawRijndael extends RawBlockCipher128 {

  static final int[] encTable3 = new int[256];
  static final int[] encTable2 = new int[256];
  static final int[] encTable1 = new int[256];
  static final int[] encTable0 = new int[256];
  static final int[] encFinalTable0 = new int[256];
  static final int[] encFinalTable1 = new int[256];
  static final int[] encFinalTable2 = new int[256];
  static final int[] encFinalTable3 = new int[256];
  static final int[] decTable3 = new int[256];
  static final int[] decTable2 = new int[256];
  static final int[] decTable1 = new int[256];
  static final int[] decTable0 = new int[256];
  static final int[] decFinalTable0 = new int[256];
  static final int[] decFinalTable1 = new int[256];
  static final int[] decFinalTable2 = new int[256];
  static final int[] decFinalTable3 = new int[256];

  /** the S-box */
  private static final int[] SBOX = new int[256];
  /** the inverse S-box */
  private static final int[] INV_SBOX = new int[256];

  static {
    // log / antilog tables over GF(2^8) with generator 3 (polynomial x^8 + x^4 + x^3 + x + 1)
    int[] exp = new int[256];
    int[] log = new int[256];
    int x = 1;
    for (int e = 0; e < 255; e++) {
      exp[e] = x;
      log[x] = e;
      x ^= xtime(x);
    }
    exp[255] = exp[0];
    for (int a = 0; a < 256; a++) {
      int inv = (a == 0) ? 0 : exp[255 - log[a]];
      // affine transformation
      int b = inv ^ rotl8(inv, 1) ^ rotl8(inv, 2) ^ rotl8(inv, 3) ^ rotl8(inv, 4) ^ 0x63;
      SBOX[a] = b;
      INV_SBOX[b] = a;
    }
    for (int a = 0; a < 256; a++) {
      int sb = SBOX[a];
      int te = (mul(2, sb) << 24) | (sb << 16) | (sb << 8) | mul(3, sb);
      encTable0[a] = te;
      encTable1[a] = Integer.rotateRight(te, 8);
      encTable2[a] = Integer.rotateRight(te, 16);
      encTable3[a] = Integer.rotateRight(te, 24);
      encFinalTable0[a] = sb << 24;
      encFinalTable1[a] = sb << 16;
      encFinalTable2[a] = sb << 8;
      encFinalTable3[a] = sb;

      int si = INV_SBOX[a];
      int td = (mul(14, si) << 24) | (mul(9, si) << 16) | (mul(13, si) << 8) | mul(11, si);
      decTable0[a] = td;
      decTable1[a] = Integer.rotateRight(td, 8);
      decTable2[a] = Integer.rotateRight(td, 16);
      decTable3[a] = Integer.rotateRight(td, 24);
      decFinalTable0[a] = si << 24;
      decFinalTable1[a] = si << 16;
      decFinalTable2[a] = si << 8;
      decFinalTable3[a] = si;
    }
  }

  private static int xtime(int a) {
    a <<= 1;
    return ((a & 0x100) != 0) ? (a ^ 0x11b) : a;
  }

  private static int rotl8(int a, int shift) {
    return ((a << shift) | (a >>> (8 - shift))) & 0xff;
  }

  /** multiplication in GF(2^8) */
  private static int mul(int a, int b) {
    int result = 0;
    while (a != 0) {
      if ((a & 1) != 0) {
        result ^= b;
      }
      b = xtime(b);
      a >>>= 1;
    }
    return result;
  }

  private static int subWord(int w) {
    return (SBOX[w >>> 24] << 24) | (SBOX[(w >>> 16) & 255] << 16)
        | (SBOX[(w >>> 8) & 255] << 8) | SBOX[w & 255];
  }

  /** InvMixColumns of one column word */
  private static int invMixColumn(int w) {
    return decTable0[SBOX[w >>> 24]] ^ decTable1[SBOX[(w >>> 16) & 255]]
        ^ decTable2[SBOX[(w >>> 8) & 255]] ^ decTable3[SBOX[w & 255]];
  }

  /**
   * Expands the key (FIPS-197, 5.2) for the given block size. For decryption the round keys of
   * the rounds 1 .. Nr-1 are passed through InvMixColumns (equivalent inverse cipher, 5.3.5);
   * the order of the round keys is the same for both directions.
   *
   * @param mode the cipher operation mode (DECRYPT_MODE, otherwise encrypt)
   * @param key the key, 16, 24 or 32 bytes
   * @param roundKeys the previous schedule to overwrite, or null
   * @param blockBytes the block size in bytes, 16 or 32
   * @return the schedule, (Nr + 1) * Nb words
   * @throws InvalidKeyException if the key length is not supported
   */
  static int[] setupKey(int mode, byte[] key, int[] roundKeys, int blockBytes) throws InvalidKeyException {
    if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
      throw new InvalidKeyException("Rijndael key must be 128, 192 or 256 bits long!");
    }
    int nk = key.length / 4;
    int nb = blockBytes / 4;
    int nr = Math.max(nk, nb) + 6;
    int total = nb * (nr + 1);
    if (roundKeys == null || roundKeys.length != total) {
      if (roundKeys != null) {
        CryptoUtils.zeroBlock(roundKeys);
      }
      roundKeys = new int[total];
    }
    for (int w = 0; w < nk; w++) {
      roundKeys[w] = ((key[4 * w] & 0xff) << 24) | ((key[4 * w + 1] & 0xff) << 16)
          | ((key[4 * w + 2] & 0xff) << 8) | (key[4 * w + 3] & 0xff);
    }
    int rcon = 1;
    for (int w = nk; w < total; w++) {
      int temp = roundKeys[w - 1];
      if (w % nk == 0) {
        temp = subWord(Integer.rotateLeft(temp, 8)) ^ (rcon << 24);
        rcon = xtime(rcon);
      } else if (nk > 6 && w % nk == 4) {
        temp = subWord(temp);
      }
      roundKeys[w] = roundKeys[w - nk] ^ temp;
    }
    if (mode == DECRYPT_MODE) {
      for (int w = nb; w < nr * nb; w++) {
        roundKeys[w] = invMixColumn(roundKeys[w]);
      }
    }
    return roundKeys;
  }

  private int[] roundKeys;
  private int rounds;

  RawRijndael() {
    super("Rijndael", BYTEORDER_BIG_ENDIAN);
  }

  @Override
  protected void setupKey(int mode, byte[] key) throws InvalidKeyException {
    roundKeys = setupKey(mode, key, roundKeys, 16);
    rounds = roundKeys.length / 4 - 1;
  }

  @Override
  protected void encryptRounds() {
    int[] rk = roundKeys;
    int x0 = block[0] ^ rk[0];
    int x1 = block[1] ^ rk[1];
    int x2 = block[2] ^ rk[2];
    int x3 = block[3] ^ rk[3];
    int y0;
    int y1;
    int y2;
    int y3;
    int off = 4;
    for (int round = 1; round < rounds; round++) {
      y0 = encTable0[x0 >>> 24] ^ encTable1[(x1 >>> 16) & 255] ^ encTable2[(x2 >>> 8) & 255] ^ encTable3[x3 & 255] ^ rk[off];
      y1 = encTable0[x1 >>> 24] ^ encTable1[(x2 >>> 16) & 255] ^ encTable2[(x3 >>> 8) & 255] ^ encTable3[x0 & 255] ^ rk[off + 1];
      y2 = encTable0[x2 >>> 24] ^ encTable1[(x3 >>> 16) & 255] ^ encTable2[(x0 >>> 8) & 255] ^ encTable3[x1 & 255] ^ rk[off + 2];
      y3 = encTable0[x3 >>> 24] ^ encTable1[(x0 >>> 16) & 255] ^ encTable2[(x1 >>> 8) & 255] ^ encTable3[x2 & 255] ^ rk[off + 3];
      x0 = y0;
      x1 = y1;
      x2 = y2;
      x3 = y3;
      off += 4;
    }
    block[0] = encFinalTable0[x0 >>> 24] ^ encFinalTable1[(x1 >>> 16) & 255] ^ encFinalTable2[(x2 >>> 8) & 255] ^ encFinalTable3[x3 & 255] ^ rk[off];
    block[1] = encFinalTable0[x1 >>> 24] ^ encFinalTable1[(x2 >>> 16) & 255] ^ encFinalTable2[(x3 >>> 8) & 255] ^ encFinalTable3[x0 & 255] ^ rk[off + 1];
    block[2] = encFinalTable0[x2 >>> 24] ^ encFinalTable1[(x3 >>> 16) & 255] ^ encFinalTable2[(x0 >>> 8) & 255] ^ encFinalTable3[x1 & 255] ^ rk[off + 2];
    block[3] = encFinalTable0[x3 >>> 24] ^ encFinalTable1[(x0 >>> 16) & 255] ^ encFinalTable2[(x1 >>> 8) & 255] ^ encFinalTable3[x2 & 255] ^ rk[off + 3];
  }

  @Override
  protected void decryptRounds() {
    int[] rk = roundKeys;
    int off = rounds * 4;
    int x0 = block[0] ^ rk[off];
    int x1 = block[1] ^ rk[off + 1];
    int x2 = block[2] ^ rk[off + 2];
    int x3 = block[3] ^ rk[off + 3];
    int y0;
    int y1;
    int y2;
    int y3;
    for (int round = rounds - 1; round > 0; round--) {
      off -= 4;
      y0 = decTable0[x0 >>> 24] ^ decTable1[(x3 >>> 16) & 255] ^ decTable2[(x2 >>> 8) & 255] ^ decTable3[x1 & 255] ^ rk[off];
      y1 = decTable0[x1 >>> 24] ^ decTable1[(x0 >>> 16) & 255] ^ decTable2[(x3 >>> 8) & 255] ^ decTable3[x2 & 255] ^ rk[off + 1];
      y2 = decTable0[x2 >>> 24] ^ decTable1[(x1 >>> 16) & 255] ^ decTable2[(x0 >>> 8) & 255] ^ decTable3[x3 & 255] ^ rk[off + 2];
      y3 = decTable0[x3 >>> 24] ^ decTable1[(x2 >>> 16) & 255] ^ decTable2[(x1 >>> 8) & 255] ^ decTable3[x0 & 255] ^ rk[off + 3];
      x0 = y0;
      x1 = y1;
      x2 = y2;
      x3 = y3;
    }
    block[0] = decFinalTable0[x0 >>> 24] ^ decFinalTable1[(x3 >>> 16) & 255] ^ decFinalTable2[(x2 >>> 8) & 255] ^ decFinalTable3[x1 & 255] ^ rk[0];
    block[1] = decFinalTable0[x1 >>> 24] ^ decFinalTable1[(x0 >>> 16) & 255] ^ decFinalTable2[(x3 >>> 8) & 255] ^ decFinalTable3[x2 & 255] ^ rk[1];
    block[2] = decFinalTable0[x2 >>> 24] ^ decFinalTable1[(x1 >>> 16) & 255] ^ decFinalTable2[(x0 >>> 8) & 255] ^ decFinalTable3[x3 & 255] ^ rk[2];
    block[3] = decFinalTable0[x3 >>> 24] ^ decFinalTable1[(x2 >>> 16) & 255] ^ decFinalTable2[(x1 >>> 8) & 255] ^ decFinalTable3[x0 & 255] ^ rk[3];
  }

  @Override
  public void destroyCriticalData() {
    super.destroyCriticalData();
    if (roundKeys != null) {
      CryptoUtils.zeroBlock(roundKeys);
    }
    roundKeys = null;
  }
}
