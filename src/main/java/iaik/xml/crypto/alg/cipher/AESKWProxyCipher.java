/*
 * Implements AES key wrapping as a cipher engine. An AES/ECB cipher_ does single 16-byte block
 * operations, and engineDoFinal runs the six-pass wrap or unwrap over 64-bit blocks on top of it.
 * Update calls only collect input in buffer_, so all output comes from engineDoFinal.
 * engineDoFinal joins the buffered and final bytes and then clears the buffer. engineInit stores
 * WRAP_MODE and UNWRAP_MODE as ENCRYPT_MODE and DECRYPT_MODE, both for cipher_ and for opmode_,
 * which picks the direction.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class AESKWProxyCipher extends ProxyCipher {
	
	/**
	 * Direction chosen at init. Any value other than ENCRYPT_MODE or WRAP_MODE makes engineDoFinal
	 * unwrap.
	 */
	protected int opmode_;
	/**
	 * Holds input from both engineUpdate overloads. engineDoFinal appends its own input, consumes
	 * the whole buffer and resets it, so one wrap never sees the bytes of the previous one.
	 */
	protected ByteArrayOutputStream buffer_ = new ByteArrayOutputStream();

	public AESKWProxyCipher() throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
		super();
	}

	@Override
	protected String getCipherName() {
		// Every use of cipher_ below is a single 16-byte block, so no chaining or padding is
		// wanted.
		return "AES/ECB/NoPadding";
	}

	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException,
			IllegalBlockSizeException {
		// The encoded key goes through engineDoFinal, so any bytes left in buffer_ by earlier
		// updates are wrapped in front of it. Block-size and padding failures are rethrown as
		// InvalidKeyException.
		byte[] encoded = key.getEncoded();
		try {
			return engineDoFinal(encoded, 0, encoded.length);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		// Only buffers and reports zero bytes written, because wrapping needs the whole input at
		// once.
		buffer_.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer_.write(input, inputOffset, inputLen);
		return null;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws NoSuchAlgorithmException,
			InvalidKeyException {
		byte[] decoded;
		try {
			decoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, decoded);
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// The ECB cipher is run in plain encrypt or decrypt mode for wrap and unwrap. The other
		// two overloads apply the same mapping.
		switch (opmode) {
		case Cipher.WRAP_MODE:
			opmode_ = Cipher.ENCRYPT_MODE;
			break;
		case Cipher.UNWRAP_MODE:
			opmode_ = Cipher.DECRYPT_MODE;
			break;
		default:
			opmode_ = opmode;
		}
		super.engineInit(opmode_, key, params, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		switch (opmode) {
		case Cipher.WRAP_MODE:
			opmode_ = Cipher.ENCRYPT_MODE;
			break;
		case Cipher.UNWRAP_MODE:
			opmode_ = Cipher.DECRYPT_MODE;
			break;
		default:
			opmode_ = opmode;
		}
		super.engineInit(opmode_, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		switch (opmode) {
		case Cipher.WRAP_MODE:
			opmode_ = Cipher.ENCRYPT_MODE;
			break;
		case Cipher.UNWRAP_MODE:
			opmode_ = Cipher.DECRYPT_MODE;
			break;
		default:
			opmode_ = opmode;
		}
		super.engineInit(opmode_, key, params, random);

	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Size in bits is the encoded length times eight, e.g. a 16-byte key gives 128.
		if (key instanceof SecretKey)
			return (key.getEncoded().length << 3);
		throw new InvalidKeyException("Not a AES key.");
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws BadPaddingException,
			IllegalBlockSizeException, ShortBufferException {
		// Copies the result of the array-returning engineDoFinal into output. It throws
		// ShortBufferException if fewer than ret.length bytes remain after outputOffset.
		byte[] ret = engineDoFinal(input, inputOffset, inputLen);
		if (ret == null)
			return 0;
		if (ret.length > output.length - outputOffset)
			throw new ShortBufferException();
		System.arraycopy(ret, 0, output, outputOffset, ret.length);
		return ret.length;
	}

	/**
	 * The standard 64-bit initial value of the key-wrap algorithm, used as the starting A block
	 * when wrapping.
	 */
	public static final byte[] NIST_KEY_WRAP_IV = new byte[] { (byte) 0xA6,
			(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
			(byte) 0xA6, (byte) 0xA6 };

	@Override
	protected byte[] engineDoFinal(byte[] plain, int off, int len)
			throws BadPaddingException, IllegalBlockSizeException {
		byte[] text;
		// With nothing buffered, the input array is used directly and is copied only when it is a
		// slice of a larger array.
		if (buffer_.size() == 0) {
			if (off == 0 && len == plain.length)
				text = plain;
			else {
				text = new byte[len];
				System.arraycopy(plain, off, text, 0, len);
			}
		} else {
			buffer_.write(plain, off, len);
			text = buffer_.toByteArray();
			buffer_.reset();
		}

		// Key wrap works on 64-bit blocks, so the joined input must be a multiple of 8 bytes, e.g.
		// 24 bytes are 3 blocks and 20 bytes are rejected.
		if (text == null || text.length % 8 != 0)
			throw new IllegalBlockSizeException();
		if (opmode_ == Cipher.ENCRYPT_MODE
				|| opmode_ == Cipher.WRAP_MODE) {
			byte[] A = new byte[8];

			byte[] B = new byte[16];
			int n = text.length / 8;
			int s = 6 * n;
			byte[][] R = new byte[n][8];
			byte[] c = null;
			// A single 8-byte block is wrapped by one AES encryption of the initial value followed
			// by the data, giving 16 bytes.
			if (text.length == 8) { // a single block
				System
						.arraycopy(NIST_KEY_WRAP_IV, 0, B, 0,
								NIST_KEY_WRAP_IV.length);
				System.arraycopy(text, 0, B, NIST_KEY_WRAP_IV.length,
						text.length);
				c = cipher_.doFinal(B);
			} else {
				// inital block is the IV
				System
						.arraycopy(NIST_KEY_WRAP_IV, 0, A, 0,
								NIST_KEY_WRAP_IV.length);
				// other blocks
				for (int i = 0; i < n; i++)
					System.arraycopy(text, i * 8, R[i], 0, 8);
				// the cipher processing
				for (int j = 0; j < 6; j++) {
					// Makes six passes over all n blocks, with t counting from 1 to 6n. For a
					// 16-byte key n is 2, so there are 12 steps with t from 1 to 12; T is an
					// 8-byte block made of two ints, zero and t.
					for (int i = 1; i <= n; i++) {
						// n * j + i is the 32 bit integer to xor with A
						int t = n * j + i;
						int[] T = new int[2];
						T[1] = t;
						byte[] T_arr = new byte[8];
						// convert the int value to byte representation
						CryptoUtils.spreadIntsToBytes(T, 0, T_arr, 0, 2);
						// build concatenation block to encrypt
						B = new byte[16];
						System.arraycopy(A, 0, B, 0, A.length);
						System.arraycopy(R[i - 1], 0, B, A.length,
								R[i - 1].length);
						// Each step encrypts A followed by R[i-1]. The left half XORed with T
						// becomes the new A and the right half replaces R[i-1], so the next block
						// already uses the updated A.
						B = cipher_.doFinal(B);
						byte[] msb = new byte[8];
						byte[] lsb = new byte[8];
						// split in 2 halves MSB(B) and LSB(B)

						System.arraycopy(B, 0, msb, 0, 8);
						CryptoUtils.xorBlock(T_arr, msb, A);
						System.arraycopy(B, 8, R[i - 1], 0, 8);
					}
				}
				// The result is A followed by R[0..n-1], one block longer than the input, so a
				// 16-byte key wraps to 24 bytes.
				c = new byte[8 * (n + 1)];
				System.arraycopy(A, 0, c, 0, 8);
				for (int i = 0; i < n; i++)
					System.arraycopy(R[i], 0, c, 8 * (i + 1), 8);
			}
			return c;
		} else { // UNWRAP
			byte[] A = new byte[8];
			byte[] B = new byte[16];
			// The first 8 bytes are the wrapped A, so n counts only the key blocks: 24 input bytes
			// give n = 2.
			int n = text.length / 8 - 1;

			byte[][] R = new byte[n][8];
			byte[] P = null;
			// A 16-byte input is the single-block wrap case, undone by one AES decryption; the key
			// is its last 8 bytes.
			if (text.length == 16) {
				byte[] decrypted = cipher_.doFinal(text);
				// comparing initial integrity check value with A6A6A6A6A6A6A6A6
				if (CryptoUtils.compareBlock(decrypted, 0, NIST_KEY_WRAP_IV, 0, 8) >= 0)
					throw new BadPaddingException();
				P = new byte[8];
				System.arraycopy(decrypted, 8, P, 0, 8);
			} else {
				System.arraycopy(text, 0, A, 0, 8);
				// other blocks
				for (int i = 0; i < n; i++)
					System.arraycopy(text, 8 * (i + 1), R[i], 0, 8);
				P = new byte[n * 8];
				// the cipher processing
				for (int j = 5; j >= 0; j--) {
					for (int i = n; i > 0; i--) {
						// n * j + i is the 32 bit integer to xor with A
						int t = i + n * j;
						int[] T = new int[2];
						T[1] = t;
						byte[] T_arr = new byte[8];
						// convert the int value to byte representation
						CryptoUtils.spreadIntsToBytes(T, 0, T_arr, 0, 2);
						// build concatenation block to decrypt
						byte[] T_xor_A = new byte[8];
						CryptoUtils.xorBlock(T_arr, A, T_xor_A);
						B = new byte[16];
						System.arraycopy(T_xor_A, 0, B, 0, T_xor_A.length);
						System.arraycopy(R[i - 1], 0, B, T_xor_A.length,
								R[i - 1].length);
						B = cipher_.doFinal(B);
						System.arraycopy(B, 0, A, 0, 8);
						System.arraycopy(B, 8, R[i - 1], 0, 8);
					}
				}
				if (CryptoUtils.compareBlock(A, NIST_KEY_WRAP_IV) >= 0)
					throw new BadPaddingException();
				// All is ok, return the result
				for (int i = 0; i < n; i++)
					System.arraycopy(R[i], 0, P, 8 * i, 8);
			}
			// P holds the unwrapped blocks in their original order and is one block shorter than
			// the input.
			return P;
		}
	}

}
