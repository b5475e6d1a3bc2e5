package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * The 16 rounds of DES (FIPS 46-3) with the key schedule of one DES key. The initial and the
 * final permutation are separate static steps so that Triple-DES applies them only once:
 * initialPermutation, cryptWords (one or more times), finalPermutation.
 * The two words hold the 64-bit block big-endian (bit 1 of the standard is the high bit of
 * word 0).
 */
class DesRound {

  private static final int[] IP = {
    58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
    62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
    57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
    61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
  };

  private static final int[] P = {
    16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
    2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
  };

  private static final int[] PC1 = {
    57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
    10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
    63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
    14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
  };

  private static final int[] PC2 = {
    14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
    23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
    41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
    44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
  };

  private static final int[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};

  private static final int[][] S = {
    {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
     0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
     4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
     15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
    {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
     3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
     0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
     13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
    {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
     13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
     13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
     1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
    {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
     13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
     10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
     3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
    {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
     14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
     4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
     11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
    {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
     10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
     9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
     4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
    {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
     13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
     1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
     6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
    {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
     1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
     7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
     2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}
  };

  /** SP[box][6 input bits]: S-box output moved to its place and permuted by P */
  private static final int[][] SP = new int[8][64];

  static {
    for (int box = 0; box < 8; box++) {
      for (int in = 0; in < 64; in++) {
        int row = ((in >>> 4) & 2) | (in & 1);
        int col = (in >>> 1) & 15;
        int sOut = S[box][row * 16 + col] << (28 - 4 * box);
        int pOut = 0;
        for (int a = 0; a < 32; a++) {
          // output bit a+1 is input bit P[a]
          if (((sOut >>> (32 - P[a])) & 1) != 0) {
            pOut |= 1 << (31 - a);
          }
        }
        SP[box][in] = pOut;
      }
    }
  }

  /** the 16 round keys, 8 six-bit groups each, in the order they are applied */
  private final int[] roundKeys = new int[16 * 8];

  /** returns bit n (1 = high bit of word 0) of a 64-bit block */
  private static int bit(int[] w, int n) {
    n--;
    return (w[n >>> 5] >>> (31 - (n & 31))) & 1;
  }

  private static void permute(int[] block, int[] table) {
    int[] in = {block[0], block[1]};
    int w0 = 0;
    int w1 = 0;
    for (int a = 0; a < 32; a++) {
      w0 |= bit(in, table[a]) << (31 - a);
      w1 |= bit(in, table[a + 32]) << (31 - a);
    }
    block[0] = w0;
    block[1] = w1;
  }

  private static final int[] FP = new int[64];

  static {
    for (int a = 0; a < 64; a++) {
      FP[IP[a] - 1] = a + 1;
    }
  }

  /** Applies the initial permutation IP to block[0..1]. */
  static void initialPermutation(int[] block) {
    permute(block, IP);
  }

  /** Applies the final permutation IP^-1 to block[0..1]. */
  static void finalPermutation(int[] block) {
    permute(block, FP);
  }

  /**
   * Sets up the round keys of the given DES key for encryption or decryption. The spec (an IV)
   * is not used; chaining is done by the caller.
   */
  void initWithSpec(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    byte[] keyData = key.getEncoded();
    if (keyData == null || keyData.length < 8) {
      throw new InvalidKeyException("DES key must be 8 bytes long!");
    }
    int[] k = {
      ((keyData[0] & 0xff) << 24) | ((keyData[1] & 0xff) << 16) | ((keyData[2] & 0xff) << 8) | (keyData[3] & 0xff),
      ((keyData[4] & 0xff) << 24) | ((keyData[5] & 0xff) << 16) | ((keyData[6] & 0xff) << 8) | (keyData[7] & 0xff)
    };
    java.util.Arrays.fill(keyData, (byte) 0);
    // PC1 into the 28-bit halves C and D
    int c = 0;
    int d = 0;
    for (int a = 0; a < 28; a++) {
      c = (c << 1) | bit(k, PC1[a]);
      d = (d << 1) | bit(k, PC1[a + 28]);
    }
    boolean decrypt = (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE);
    for (int round = 0; round < 16; round++) {
      for (int s = 0; s < SHIFTS[round]; s++) {
        c = ((c << 1) | (c >>> 27)) & 0x0fffffff;
        d = ((d << 1) | (d >>> 27)) & 0x0fffffff;
      }
      long cd = ((long) c << 28) | d;
      int target = decrypt ? (15 - round) : round;
      for (int box = 0; box < 8; box++) {
        int group = 0;
        for (int a = 0; a < 6; a++) {
          int n = PC2[box * 6 + a];
          group = (group << 1) | (int) ((cd >>> (56 - n)) & 1);
        }
        roundKeys[target * 8 + box] = group;
      }
    }
  }

  /**
   * Runs the 16 rounds (and the swap of the halves) over block[0..1], which must already be
   * through the initial permutation.
   */
  void cryptWords(int[] block) {
    int left = block[0];
    int right = block[1];
    for (int round = 0; round < 16; round++) {
      int f = 0;
      int off = round * 8;
      for (int box = 0; box < 8; box++) {
        int chunk = (Integer.rotateLeft(right, 4 * box - 1) >>> 26) & 0x3f;
        f |= SP[box][chunk ^ roundKeys[off + box]];
      }
      int tmp = left ^ f;
      left = right;
      right = tmp;
    }
    block[0] = right;
    block[1] = left;
  }
}
