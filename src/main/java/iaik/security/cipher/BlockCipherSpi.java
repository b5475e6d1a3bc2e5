/*
 * Wraps a raw block-cipher engine as a JCE cipher: engineSetMode picks either the raw engine or a
 * mode object that wraps it, engineSetPadding picks a padding scheme, and the engineInit calls set
 * the direction and key. Input is collected in a shared buffer. Updates pass on only whole units
 * and, when decrypting with padding, hold back one padding block so that the final step can remove
 * the padding. engineDoFinal pads or unpads and empties the buffer. The mode and padding must be
 * set before init, because init configures the cipher currently selected.
 */
package iaik.security.cipher;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE cipher on top of a raw engine ({@link BlockCipherBase}): selects the mode, buffers the
 * input, hands complete units to the engine and pads / unpads the data.
 * Modes: ECB, CBC, PCBC, CFB / CFBn (n bits, multiple of 8), CTR (engines that support it).
 * Paddings: NoPadding, PKCS5Padding, ISO10126Padding.
 */
public class BlockCipherSpi extends CipherSpi {

  /** the padding scheme in use, null for no padding */
  protected PaddingScheme paddingScheme;

  /** the raw engine */
  private final BlockCipherBase raw;
  /** the engine in use; the raw engine or a mode wrapping it */
  private BlockCipherBase cipher;
  /** true when decrypting */
  private boolean decrypting;
  /** input not processed yet */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * Creates the cipher around the given engine, in ECB mode with PKCS#5 padding (no padding for
   * stream engines).
   */
  BlockCipherSpi(BlockCipherBase engine) {
    // A new cipher starts in ECB on the raw engine; the padding block size is taken from the
    // engine.
    raw = engine;
    cipher = engine;
    engine.setMode(1, 0);
    // Engines with a block size of 1 or less work as stream engines and get no default padding, so
    // any length can be finished.
    if (engine.getBlockSize() > 1) {
      paddingScheme = new PaddingScheme.Pkcs5();
      paddingScheme.setBlockSize(engine.getBlockSize());
    }
  }

  @Override
  protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
    // Mode and padding names are compared in upper case with Locale.US, so "cbc" and "CBC" select
    // the same mode regardless of the default locale.
    String m = modeName.toUpperCase(Locale.US);
    BlockCipherBase c;
    boolean ok;
    if (m.equals("ECB")) {
      c = raw;
      ok = raw.setMode(1, 0);
    } else if (m.equals("CBC")) {
      c = raw;
      ok = raw.setMode(2, 0);
    } else if (m.equals("CTR") || m.equals("SIC")) {
      c = raw;
      ok = raw.setMode(6, 0);
    } else if (m.equals("PCBC")) {
      c = new ChainedBlockMode(raw);
      ok = c.setMode(5, 0);
    } else if (m.startsWith("CFB")) {
      // A segment of -1 means plain "CFB" without a bit count, and the choice of segment is left
      // to the mode object.
      int segment = -1;
      if (m.length() > 3) {
        int bits;
        try {
          bits = Integer.parseInt(m.substring(3));
        } catch (NumberFormatException ex) {
          throw new NoSuchAlgorithmException("Invalid mode: " + modeName);
        }
        // Only whole-byte segments no larger than one engine unit are allowed: "CFB8" gives a
        // segment of 1 byte, while "CFB128" on an engine with an 8-byte unit (16 > 8) is rejected.
        if (bits <= 0 || bits % 8 != 0 || bits / 8 > raw.getUnitSize()) {
          throw new NoSuchAlgorithmException("Invalid CFB segment size: " + bits);
        }
        segment = bits / 8;
      }
      c = new SegmentedFeedbackMode(raw);
      ok = c.setMode(3, segment);
    } else {
      throw new NoSuchAlgorithmException("Mode " + modeName + " not supported.");
    }
    // When the engine rejects the mode, the cipher falls back to raw ECB so that it is not left in
    // a half-configured mode.
    if (!ok) {
      raw.setMode(1, 0);
      cipher = raw;
      throw new NoSuchAlgorithmException("Mode " + modeName + " not supported by " + raw.getAlgorithm());
    }
    cipher = c;
    // The padding block size depends on the selected mode, so an existing scheme is resized after
    // every mode change.
    if (paddingScheme != null) {
      paddingScheme.setBlockSize(padBlockSize());
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    String p = padding.toUpperCase(Locale.US);
    if (p.equals("NOPADDING")) {
      paddingScheme = null;
      return;
    }
    PaddingScheme scheme;
    if (p.equals("PKCS5PADDING") || p.equals("PKCS7PADDING")) {
      scheme = new PaddingScheme.Pkcs5();
    } else if (p.equals("ISO10126PADDING") || p.equals("ISO10126-2")) {
      scheme = new Iso10126Padding();
    } else {
      throw new NoSuchPaddingException("Padding " + padding + " not supported.");
    }
    scheme.setBlockSize(padBlockSize());
    paddingScheme = scheme;
  }

  /**
   * Uses the mode's block size when it is positive and falls back to the raw engine's block size
   * otherwise.
   */
  private int padBlockSize() {
    int size = cipher.getBlockSize();
    return (size > 0) ? size : raw.getBlockSize();
  }

  /**
   * Never less than 1, so the divisions and rounding done on it in the update and final paths stay
   * defined.
   */
  private int unitSize() {
    int size = cipher.getUnitSize();
    return (size > 0) ? size : 1;
  }

  @Override
  protected int engineGetBlockSize() {
    int size = raw.getBlockSize();
    // Stream engines report 0, which is the JCE convention for a cipher that is not a block
    // cipher.
    return (size > 1) ? size : 0;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    int total = buffer.size() + inputLen;
    // When encrypting, a full padding block is added as an upper bound because the padding can add
    // up to one whole block; decryption is bounded by the input length.
    if (paddingScheme != null && !decrypting) {
      total += padBlockSize();
    }
    return total;
  }

  @Override
  protected byte[] engineGetIV() {
    return cipher.engineGetIV();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return cipher.buildParameters();
  }

  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return cipher.effectiveKeyBits(key);
  }

  private int directionOf(int opmode, Key key) throws InvalidKeyException {
    // The key encoding is checked before the decrypting flag changes, so a bad key leaves the
    // previous direction in place.
    if (key == null || key.getEncoded() == null) {
      throw new InvalidKeyException("Key bytes not available.");
    }
    switch (opmode) {
      // Wrapping maps to encryption and unwrapping to decryption; the decrypting field is set here
      // as a side effect of the mapping.
      case Cipher.ENCRYPT_MODE:
      case Cipher.WRAP_MODE:
        decrypting = false;
        return Cipher.ENCRYPT_MODE;
      case Cipher.DECRYPT_MODE:
      case Cipher.UNWRAP_MODE:
        decrypting = true;
        return Cipher.DECRYPT_MODE;
      default:
        throw new InvalidKeyException("Invalid operation mode: " + opmode);
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    // No parameters are passed, and a parameter error is reported as a key error because this
    // overload can throw only InvalidKeyException.
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    int direction = directionOf(opmode, key);
    // Any input left over from an earlier operation is discarded so that it cannot be mixed into
    // the new one.
    buffer.reset();
    if (paddingScheme != null) {
      paddingScheme.random = random;
    }
    cipher.initWithSpec(direction, key, params, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    int direction = directionOf(opmode, key);
    buffer.reset();
    if (paddingScheme != null) {
      paddingScheme.random = random;
    }
    cipher.initWithParams(direction, key, params, random);
  }

  /** Runs the engine over len bytes of data (a multiple of the unit size, or a final part). */
  private void process(byte[] in, int inOffset, int len, byte[] out, int outOffset)
      throws IllegalBlockSizeException {
    int unit = unitSize();
    // With a unit size of 1 the whole length goes to the engine in a single call.
    if (unit == 1) {
      if (len > 0) {
        if (decrypting) {
          cipher.decryptBlock(in, inOffset, len, out, outOffset);
        } else {
          cipher.encryptBlock(in, inOffset, len, out, outOffset);
        }
      }
      return;
    }
    while (len > 0) {
      // Full units are passed straight from the caller's arrays; only a shorter tail goes through
      // the temporary buffers.
      int n = (len < unit) ? len : unit;
      if (n < unit) {
        // a partial unit (stream modes only): pass it in a full-size buffer
        byte[] tmpIn = new byte[unit];
        byte[] tmpOut = new byte[unit];
        System.arraycopy(in, inOffset, tmpIn, 0, n);
        if (decrypting) {
          cipher.decryptBlock(tmpIn, 0, n, tmpOut, 0);
        } else {
          cipher.encryptBlock(tmpIn, 0, n, tmpOut, 0);
        }
        System.arraycopy(tmpOut, 0, out, outOffset, n);
      } else if (decrypting) {
        cipher.decryptBlock(in, inOffset, n, out, outOffset);
      } else {
        cipher.encryptBlock(in, inOffset, n, out, outOffset);
      }
      len -= n;
      inOffset += n;
      outOffset += n;
    }
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    if (input != null && inputLen > 0) {
      buffer.write(input, inputOffset, inputLen);
    }
    byte[] data = buffer.toByteArray();
    int unit = unitSize();
    int avail = data.length;
    if (decrypting && paddingScheme != null) {
      int padBlock = padBlockSize();
      // When decrypting with padding, one padding block is held back, rounded up to whole units,
      // because it may hold the padding. For example, with 8-byte blocks and units and 20 bytes
      // buffered, 20-8=12 bytes are available, 8 are output and 12 stay buffered. When encrypting,
      // 16 are output and 4 stay buffered.
      avail -= ((padBlock + unit - 1) / unit) * unit;
    }
    int n = (avail > 0) ? (avail / unit) * unit : 0;
    byte[] out = new byte[n];
    try {
      process(data, 0, n, out, 0);
    } catch (IllegalBlockSizeException ex) {
      // This overload cannot declare IllegalBlockSizeException, so an engine error is rethrown
      // unchecked.
      throw new IllegalStateException(ex.getMessage());
    }
    // Only the unprocessed tail is kept in the buffer.
    buffer.reset();
    buffer.write(data, n, data.length - n);
    return out;
  }

  /** Returns the number of bytes an update with added more input bytes will output. */
  private int updateOutputLen(int added) {
    int unit = unitSize();
    int avail = buffer.size() + added;
    if (decrypting && paddingScheme != null) {
      // Mirrors the hold-back computation in engineUpdate, so the space check below predicts
      // exactly how many bytes that update will output.
      avail -= ((padBlockSize() + unit - 1) / unit) * unit;
    }
    return (avail > 0) ? (avail / unit) * unit : 0;
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    int added = (input != null && inputLen > 0) ? inputLen : 0;
    // The space is checked before any input is consumed, so a ShortBufferException leaves the
    // buffer unchanged.
    if (output.length - outputOffset < updateOutputLen(added)) {
      throw new ShortBufferException("Output buffer too short.");
    }
    byte[] out = engineUpdate(input, inputOffset, inputLen);
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    if (input != null && inputLen > 0) {
      buffer.write(input, inputOffset, inputLen);
    }
    byte[] data = buffer.toByteArray();
    // The buffer is emptied before processing, so the cipher can be reused after this call,
    // including when it throws.
    buffer.reset();
    int unit = unitSize();
    int len = data.length;
    if (!decrypting && paddingScheme != null) {
      // The padded array has room for one extra padding block, and pad returns how many bytes it
      // wrote after len.
      byte[] padded = new byte[len + padBlockSize()];
      System.arraycopy(data, 0, padded, 0, len);
      len += paddingScheme.pad(padded, 0, len);
      data = padded;
    }
    // Leftover partial units are rejected only for block engines; stream engines (padding block
    // size 1) can end on any length.
    if (len % unit != 0 && padBlockSize() > 1) {
      throw new IllegalBlockSizeException("Input length not a multiple of " + unit + " bytes.");
    }
    byte[] out = new byte[len];
    process(data, 0, len, out, 0);
    if (decrypting && paddingScheme != null) {
      // unpad returns the length of the data without padding, and only that prefix is returned.
      int dataLen = paddingScheme.unpad(out, 0, len);
      byte[] result = new byte[dataLen];
      System.arraycopy(out, 0, result, 0, dataLen);
      return result;
    }
    return out;
  }

  /** Returns the output length of a final step with added more input bytes (the minimum when unpadding). */
  private int finalOutputLen(int added) throws IllegalBlockSizeException, BadPaddingException {
    int len = buffer.size() + added;
    if (paddingScheme == null) {
      return len;
    }
    if (decrypting) {
      // When decrypting, the result is at least the input length minus one padding block; the real
      // length is known only after unpadding.
      return len - padBlockSize();
    }
    // When encrypting, the padding length is computed by padding a scratch array, so the buffer
    // and the real data are not touched.
    return len + paddingScheme.pad(new byte[len + padBlockSize()], 0, len);
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    int added = (input != null && inputLen > 0) ? inputLen : 0;
    if (output.length - outputOffset < finalOutputLen(added)) {
      throw new ShortBufferException("Output buffer too short.");
    }
    byte[] out = engineDoFinal(input, inputOffset, inputLen);
    // This second check covers a decryption whose unpadded result is longer than the minimum
    // estimated above.
    if (output.length - outputOffset < out.length) {
      throw new ShortBufferException("Output buffer too short.");
    }
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }

  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException("Key has no encoding.");
    }
    try {
      // The key's encoding is encrypted as ordinary data through a single final step, using the
      // padding currently configured.
      return engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException ex) {
      // BadPaddingException cannot be declared here, so it is reported as an invalid key.
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] encoded;
    try {
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException(ex.getMessage());
    } catch (BadPaddingException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    // Secret keys are rebuilt directly from the bytes; otherwise the bytes go through a KeyFactory
    // for the named algorithm, and an unknown algorithm surfaces as NoSuchAlgorithmException.
    if (wrappedKeyType == Cipher.SECRET_KEY) {
      return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
    }
    try {
      java.security.KeyFactory kf = java.security.KeyFactory.getInstance(wrappedKeyAlgorithm);
      if (wrappedKeyType == Cipher.PRIVATE_KEY) {
        // Private keys are decoded as PKCS#8 and any other type as X.509, so non-private types are
        // treated as public keys.
        return kf.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(encoded));
      }
      return kf.generatePublic(new java.security.spec.X509EncodedKeySpec(encoded));
    } catch (java.security.spec.InvalidKeySpecException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
  }
}
