/*
 * Implements the ARCFOUR keystream with a 256-entry permutation and two indexes that persist
 * across calls, so consecutive encryptBlock calls continue one stream. Initialization runs the key
 * schedule from the encoded key and resets both indexes. Encryption and decryption are the same
 * XOR with the next keystream bytes, one byte per unit.
 */
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The ARCFOUR stream cipher engine (compatible with RC4), keys of 1 to 256 bytes.
 */
class ArcfourCore extends BlockCipherBase {

  private final int[] state = new int[256];
  private int x;
  private int y;

  ArcfourCore() {
    super("ARCFOUR", 1, 1);
  }

  /** A stream cipher has no chaining modes; only ECB (1) is accepted. */
  @Override
  boolean setMode(int modeToSet, int bits) {
    if (modeToSet == 1) {
      mode = modeToSet;
      return true;
    }
    return false;
  }

  @Override
  void initWithSpec(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    byte[] keyData = key.getEncoded();
    if (keyData == null || keyData.length < 1 || keyData.length > 256) {
      throw new InvalidKeyException("ARCFOUR key must be between 1 and 256 bytes long!");
    }
    for (int a = 0; a < 256; a++) {
      state[a] = a;
    }
    int b = 0;
    for (int a = 0; a < 256; a++) {
      // The key bytes repeat over the 256 rounds: with a 5-byte key, round 7 uses keyData[2].
      // Masking with 0xff keeps b in 0..255 and reads the key bytes as unsigned values.
      b = (b + state[a] + (keyData[a % keyData.length] & 0xff)) & 0xff;
      int tmp = state[a];
      state[a] = state[b];
      state[b] = tmp;
    }
    x = 0;
    y = 0;
    java.util.Arrays.fill(keyData, (byte) 0);
  }

  @Override
  void encryptBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) {
    for (int a = 0; a < inLength; a++) {
      x = (x + 1) & 0xff;
      y = (y + state[x]) & 0xff;
      int tmp = state[x];
      state[x] = state[y];
      state[y] = tmp;
      out[outOffset + a] = (byte) (in[inOffset + a] ^ state[(state[x] + state[y]) & 0xff]);
    }
  }

  @Override
  void decryptBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) {
    // Decryption gives the plaintext only when the state has produced as many keystream bytes as
    // it had at the matching point of encryption.
    encryptBlock(in, inOffset, inLength, out, outOffset);
  }
}
