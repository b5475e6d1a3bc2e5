/*
 * IDEA block cipher that works on the two inherited work words. expandKey turns the 16-byte key
 * into 52 subkeys, and inverts them for decryption when the mode code is 2. crypt then runs 8
 * rounds plus an output transform using those subkeys. Since the direction is held in the subkeys,
 * encryption and decryption share the same code.
 */
package iaik.security.cipher;

import java.security.InvalidKeyException;

/**
 * The IDEA block cipher engine: 64-bit blocks, 128-bit keys, 8.5 rounds, 52 16-bit subkeys.
 */
class IDEAEngine extends ChainedBlockCipher {

  private final int[] subKeys = new int[52];

  IDEAEngine() {
    super("IDEA", 1);
  }

  /** multiplication modulo 2^16 + 1, where 0 stands for 2^16 */
  private static int mul(int a, int b) {
    if (a == 0) {
      // 0 stands for 2^16, which is -1 modulo 65537, so the product is 65537 - b, reduced to 16
      // bits.
      return (0x10001 - b) & 0xffff;
    }
    if (b == 0) {
      return (0x10001 - a) & 0xffff;
    }
    long p = (long) a * b;
    int lo = (int) (p & 0xffff);
    int hi = (int) (p >>> 16);
    // Since 2^16 ≡ -1 (mod 65537), a*b mod 65537 equals lo - hi, plus 1 if that is negative. For
    // example, 0x8000*0x8000 gives lo=0, hi=0x4000 and a result of 0xC001 (49153).
    return (lo - hi + (lo < hi ? 1 : 0)) & 0xffff;
  }

  /** multiplicative inverse modulo 2^16 + 1 */
  private static int mulInv(int x) {
    // 0 (meaning 2^16, that is -1) and 1 are each their own inverse.
    if (x <= 1) {
      return x;
    }
    return java.math.BigInteger.valueOf(x).modInverse(java.math.BigInteger.valueOf(0x10001)).intValue() & 0xffff;
  }

  @Override
  void expandKey(int mode, byte[] key) throws InvalidKeyException {
    if (key == null || key.length != 16) {
      throw new InvalidKeyException("IDEA key must be 128 bits long!");
    }
    int[] ek = new int[52];
    for (int a = 0; a < 8; a++) {
      ek[a] = ((key[2 * a] & 0xff) << 8) | (key[2 * a + 1] & 0xff);
    }
    // each further group of 8 subkeys is the key rotated left by 25 bits
    for (int a = 8; a < 52; a++) {
      // Each subkey takes 9 bits from one 16-bit word and 7 from the next within the previous
      // group of eight. For example, ek[8] = ek[1]<<9 | ek[2]>>>7, which is the key rotated left
      // by 16+9 = 25 bits.
      int base = (a / 8 - 1) * 8;
      int pos = a % 8;
      ek[a] = ((ek[base + ((pos + 1) % 8)] << 9) | (ek[base + ((pos + 2) % 8)] >>> 7)) & 0xffff;
    }
    if (mode == 2) {
      // decryption subkeys: inverses in reverse order
      int[] dk = new int[52];
      for (int round = 0; round < 9; round++) {
        // Decryption round r uses encryption round 8-r, taking inverses for the multiplication
        // subkeys and negations for the addition subkeys.
        int src = 6 * (8 - round);
        int dst = 6 * round;
        dk[dst] = mulInv(ek[src]);
        if (round == 0 || round == 8) {
          dk[dst + 1] = (0x10000 - ek[src + 1]) & 0xffff;
          dk[dst + 2] = (0x10000 - ek[src + 2]) & 0xffff;
        } else {
          // In the middle rounds the two additive subkeys are swapped because each round of crypt
          // swaps x2 and x3; the first and last rounds border the output transform, which has no
          // swap.
          dk[dst + 1] = (0x10000 - ek[src + 2]) & 0xffff;
          dk[dst + 2] = (0x10000 - ek[src + 1]) & 0xffff;
        }
        dk[dst + 3] = mulInv(ek[src + 3]);
        if (round < 8) {
          // The two multiply-add subkeys are taken unchanged from the preceding encryption round.
          // The ninth (last) group only has the four output-transform subkeys.
          dk[dst + 4] = ek[src - 2];
          dk[dst + 5] = ek[src - 1];
        }
      }
      System.arraycopy(dk, 0, subKeys, 0, 52);
      java.util.Arrays.fill(dk, 0);
    } else {
      System.arraycopy(ek, 0, subKeys, 0, 52);
    }
    java.util.Arrays.fill(ek, 0);
  }

  private void crypt() {
    int x1 = workWords[0] >>> 16;
    int x2 = workWords[0] & 0xffff;
    int x3 = workWords[1] >>> 16;
    int x4 = workWords[1] & 0xffff;
    int[] z = subKeys;
    int off = 0;
    for (int round = 0; round < 8; round++) {
      x1 = mul(x1, z[off]);
      x2 = (x2 + z[off + 1]) & 0xffff;
      x3 = (x3 + z[off + 2]) & 0xffff;
      x4 = mul(x4, z[off + 3]);
      int t0 = mul(x1 ^ x3, z[off + 4]);
      int t1 = mul((t0 + (x2 ^ x4)) & 0xffff, z[off + 5]);
      t0 = (t0 + t1) & 0xffff;
      x1 ^= t1;
      x4 ^= t0;
      int tmp = x2 ^ t0;
      x2 = x3 ^ t1;
      x3 = tmp;
      off += 6;
    }
    // x3 and x2 are exchanged here, which undoes the swap made by the last round.
    int y1 = mul(x1, z[off]);
    int y2 = (x3 + z[off + 1]) & 0xffff;
    int y3 = (x2 + z[off + 2]) & 0xffff;
    int y4 = mul(x4, z[off + 3]);
    workWords[0] = (y1 << 16) | y2;
    workWords[1] = (y3 << 16) | y4;
  }

  @Override
  void encryptRound() {
    crypt();
  }

  @Override
  void decryptRound() {
    crypt();
  }

  @Override
  public void destroyCriticalData() {
    super.destroyCriticalData();
    java.util.Arrays.fill(subKeys, 0);
  }
}
