/*
 * Checks raw block engines and cipher SPIs against fixed key, plaintext and ciphertext vectors,
 * each in both directions. The raw helper drives a BlockCipherBase directly one block at a time,
 * and spi goes through the engineSetMode, engineSetPadding, engineInit, engineDoFinal sequence.
 * checkSpi joins them: one instance encrypts and another decrypts. The 256-bit-block Rijndael has
 * no fixed vector; its expected output is computed at run time by BouncyCastle's RijndaelEngine.
 */
package iaik.security.cipher;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * Known-answer tests of the raw ciphers: published test vectors, encrypting and decrypting.
 */
public class RawCipherKnownAnswerTest {

  private static byte[] h(String hex) {
    return Hex.decode(hex);
  }

  /** Runs one block through a raw engine in ECB mode. */
  private static byte[] raw(BlockCipherBase engine, int opmode, byte[] key, byte[] in) throws Exception {
    engine.setMode(1, 0);
    engine.initWithSpec(opmode, new SecretKeySpec(key, engine.getAlgorithm()), null, null);
    // out has the input's length; inputs here are 16 bytes for RawRijndael and 32 for
    // RawRijndael256, so each call covers exactly one block.
    byte[] out = new byte[in.length];
    if (opmode == Cipher.ENCRYPT_MODE) {
      engine.encryptBlock(in, 0, in.length, out, 0);
    } else {
      engine.decryptBlock(in, 0, in.length, out, 0);
    }
    return out;
  }

  /** Runs the data through a cipher SPI in ECB mode without padding. */
  private static byte[] spi(BlockCipherSpi cipher, int opmode, String alg, byte[] key, byte[] in) throws Exception {
    cipher.engineSetMode("ECB");
    cipher.engineSetPadding("NoPadding");
    // No parameter spec is passed because ECB takes no IV.
    cipher.engineInit(opmode, new SecretKeySpec(key, alg), null);
    // With NoPadding the result has the input's length, which is what the expected vectors are
    // compared against.
    return cipher.engineDoFinal(in, 0, in.length);
  }

  private static void checkSpi(BlockCipherSpi enc, BlockCipherSpi dec, String alg,
      String key, String pt, String ct) throws Exception {
    // Separate enc and dec instances mean the decryption starts from its own init and does not
    // inherit any state from the encryption.
    assertArrayEquals(h(ct), spi(enc, Cipher.ENCRYPT_MODE, alg, h(key), h(pt)));
    assertArrayEquals(h(pt), spi(dec, Cipher.DECRYPT_MODE, alg, h(key), h(ct)));
  }

  @Test
  public void aesFips197() throws Exception {
    String pt = "00112233445566778899aabbccddeeff";
    String[][] vectors = {
      {"000102030405060708090a0b0c0d0e0f", "69c4e0d86a7b0430d8cdb78070b4c55a"},
      {"000102030405060708090a0b0c0d0e0f1011121314151617", "dda97ca4864cdfe06eaf70a0ec0d7191"},
      {"000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", "8ea2b7ca516745bfeafc49904b496089"},
    };
    for (String[] v : vectors) {
      // A new engine per call keeps the three key lengths apart; the hex keys are 32, 48 and 64
      // characters, so 16-, 24- and 32-byte keys.
      assertArrayEquals(h(v[1]), raw(new RawRijndael(), Cipher.ENCRYPT_MODE, h(v[0]), h(pt)));
      assertArrayEquals(h(pt), raw(new RawRijndael(), Cipher.DECRYPT_MODE, h(v[0]), h(v[1])));
    }
    // Rijndael with a 256-bit block, checked against an independent implementation
    byte[] key = h(vectors[2][0]);
    // pt plus 16 more bytes gives the 32-byte block a 256-bit-block cipher needs; the key is the
    // 32-byte key of the third vector.
    byte[] block = h(pt + "0123456789abcdeffedcba9876543210");
    RijndaelEngine reference = new RijndaelEngine(256);
    reference.init(true, new KeyParameter(key));
    byte[] expected = new byte[32];
    // The BouncyCastle engine was set up with true (encrypt) and a 256-bit block, so expected is
    // the reference ciphertext.
    reference.processBlock(block, 0, expected, 0);
    assertArrayEquals(expected, raw(new RawRijndael256(), Cipher.ENCRYPT_MODE, key, block));
    assertArrayEquals(block, raw(new RawRijndael256(), Cipher.DECRYPT_MODE, key, expected));
  }

  @Test
  public void desAndTripleDes() throws Exception {
    // single DES through Triple-DES with three equal keys: the worked example of "The DES
    // Algorithm Illustrated" and the classic all-zero result
    String des = "133457799bbcdff1";
    // Repeating the 16-hex-digit key three times gives the 24 bytes a DESede key takes.
    checkSpi(new TripleDES(), new TripleDES(), "DESede", des + des + des,
        "0123456789abcdef", "85e813540f0ab405");
    des = "0e329232ea6d0d73";
    checkSpi(new TripleDES(), new TripleDES(), "DESede", des + des + des,
        "8787878787878787", "0000000000000000");
    // NIST SP 800-67 example with three different keys
    checkSpi(new TripleDES(), new TripleDES(), "DESede",
        "0123456789abcdef23456789abcdef01456789abcdef0123",
        "5468652071756663", "a826fd8ce53b855f");
  }

  @Test
  public void rc5() throws Exception {
    // RC5-32/12/16 test vectors of the RC5 paper
    checkSpi(new RC5(), new RC5(), "RC5", "00000000000000000000000000000000",
        "0000000000000000", "21a5dbee154b8f6d");
    // This vector's plaintext is the previous vector's ciphertext, so the two form a chain.
    checkSpi(new RC5(), new RC5(), "RC5", "915f4619be41b2516355a50110a9ce91",
        "21a5dbee154b8f6d", "f7c013ac5b2b8952");
  }

  @Test
  public void rc6() throws Exception {
    // RC6-32/20/b test vectors of the RC6 paper, 128-, 192- and 256-bit keys
    String zero = "00000000000000000000000000000000";
    String pt = "02132435465768798a9bacbdcedfe0f1";
    // Keys grow from 16 to 24 to 32 bytes across the three pairs, with 16-byte blocks throughout.
    checkSpi(new RC6(), new RC6(), "RC6", zero, zero, "8fc3a53656b1f778c129df4e9848a41e");
    checkSpi(new RC6(), new RC6(), "RC6", "0123456789abcdef0112233445566778",
        pt, "524e192f4715c6231f51f6367ea43f18");
    checkSpi(new RC6(), new RC6(), "RC6", zero + "0000000000000000", zero, "6cd61bcb190b30384e8a3f168690ae82");
    checkSpi(new RC6(), new RC6(), "RC6", "0123456789abcdef0112233445566778899aabbccddeeff0",
        pt, "688329d019e505041e52e92af95291d4");
    checkSpi(new RC6(), new RC6(), "RC6", zero + zero, zero, "8f5fbd0510d15fa893fa3fda6e857ec2");
    checkSpi(new RC6(), new RC6(), "RC6", "0123456789abcdef0112233445566778899aabbccddeeff01032547698badcfe",
        pt, "c8241816f0d7e48920ad16a1674e5d48");
  }

  @Test
  public void idea() throws Exception {
    // A 16-byte key and an 8-byte block.
    checkSpi(new IDEA(), new IDEA(), "IDEA", "00010002000300040005000600070008",
        "0000000100020003", "11fbed2b01986de5");
  }

  @Test
  public void arcfour() throws Exception {
    checkSpi(new ARCFOUR(), new ARCFOUR(), "ARCFOUR", "0123456789abcdef",
        "0123456789abcdef", "75b7878099e0c596");
    // A 3-byte key and 9 bytes of data, nine bytes out for nine in; the stream cipher is not held
    // to an 8-byte multiple.
    checkSpi(new ARCFOUR(), new ARCFOUR(), "ARCFOUR", "4b6579",
        "506c61696e74657874", "bbf316e8d940af0ad3");
  }
}
