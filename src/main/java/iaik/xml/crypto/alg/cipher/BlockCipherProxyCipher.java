/*
 * Carries the IV inside the data stream when the caller gives no IV. In that case encryption emits
 * cipher_'s generated IV ahead of the ciphertext, and decryption takes the first ivLength_ input
 * bytes as the IV before initializing cipher_ with it. ivPos_ counts how much of the IV has been
 * written or read, and the update, final and wrap methods finish that IV before passing data on.
 * An explicit IV sets ivPos_ to ivLength_, so nothing is added or stripped. After each final, wrap
 * or unwrap, reset re-initializes in-stream mode so the next message gets a fresh IV.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class BlockCipherProxyCipher extends ProxyCipher {

	/**
	 * Init arguments kept so that readIV and reset can initialize cipher_ again later.
	 */
	protected SecureRandom random_;

	protected Key key_;

	/**
	 * The caller's mode, stored unmapped. DECRYPT_MODE and UNWRAP_MODE mean reading the IV; any
	 * other mode means writing it.
	 */
	protected int opmode_;

	/**
	 * Counts the bytes of iv_ already written to output or read from input; it equals ivLength_
	 * once the IV is done.
	 */
	protected int ivPos_;

	protected byte[] iv_;

	/**
	 * Field initializers run after the ProxyCipher constructor, so this reads the block size of
	 * that cipher_. engineInit later replaces it with the real IV length, or with 0 when there is
	 * none.
	 */
	protected int ivLength_ = cipher_.getBlockSize();

	/**
	 * True when init got no IV, so the IV travels in the data and reset re-initializes after each
	 * message.
	 */
	private boolean ivInStream_;

	/**
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws NoSuchPaddingException 
	 * 
	 */
	public BlockCipherProxyCipher() throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
		super();
	}

	/**
	 * Copies the rest of the IV into output and returns its length, or returns 0 once all of it is
	 * written. A 16-byte IV at offset 10 of a 20-byte array throws ShortBufferException.
	 */
	protected int writeIV(byte[] output, int outputOffset)
			throws ShortBufferException {
		int ret = 0;
		if (ivPos_ < ivLength_) {
			ret = ivLength_ - ivPos_;
			if (outputOffset+ret>output.length)
				throw new ShortBufferException();
			System.arraycopy(iv_, ivPos_, output, outputOffset, ret);
			ivPos_ += ret;
		}
		return ret;
	}

	/**
	 * Returns the unwritten IV bytes, or null when none are left, which concatenate treats as
	 * empty.
	 */
	protected byte[] writeIV() {
		byte[] ret = null;
		if (ivPos_ < ivLength_) {
			ret = new byte[ivLength_ - ivPos_];
			System.arraycopy(iv_, ivPos_, ret, 0, ret.length);
			ivPos_ += ret.length;
		}
		return ret;
	}
	
	/**
	 * Takes as many missing IV bytes as len allows and returns how many it used; when the IV is
	 * complete, cipher_ is initialized with it. E.g. with a 16-byte IV, 10 bytes return 10, then
	 * 20 bytes return 6 and leave 14 as ciphertext.
	 */
	protected int readIV(byte[] data, int off, int len) {
		int ret = 0;
		if (ivPos_ < ivLength_) {
			int l = Math.min(ivLength_ - ivPos_, len);
			if (l>0 && data!=null)
				System.arraycopy(data, off, iv_, ivPos_, l);
			ret += l; 
			ivPos_ += l;
			if (ivPos_ >= ivLength_) {
				IvParameterSpec ivSpec = new IvParameterSpec(iv_);
				try {
					cipher_.init(opmode_, key_, ivSpec, random_);
				} catch (InvalidKeyException e) {
					throw new RuntimeException(e.getMessage());
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				}
			}
		} 
		return ret;		
	}


	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException,
			IllegalBlockSizeException {
		// Wrapped output is the unwritten IV followed by cipher_'s wrapped key.
		return reset(concatenate(writeIV(), cipher_.wrap(key)));
	}


	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
			throws ShortBufferException {
		// When decrypting, leading bytes complete the IV and only the rest is deciphered; input
		// that is all IV produces nothing yet.
		if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE ) {
			if (ivPos_ < ivLength_) {
				int len = readIV(input, inputOffset, inputLen);
				if (len < inputLen) {
					return super.engineUpdate(input, inputOffset + len, inputLen - len, output, outputOffset);
				}
				return 0;
			}
			return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		}
		// When encrypting, the pending IV is written first and the ciphertext goes right after it.
		// The return value is the sum of both counts.
		if (ivPos_ < ivLength_) {
			int e = writeIV(output, outputOffset);
			return e + super.engineUpdate(input, inputOffset, inputLen, output,
					outputOffset + e);
		} else
			return super.engineUpdate(input, inputOffset, inputLen, output,
					outputOffset);

	}


	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
			if (ivPos_ < ivLength_) {
				int len = readIV(input, inputOffset, inputLen);
				if (len < inputLen) {
					return super.engineUpdate(input, inputOffset + len, inputLen - len);
				}
				return null;
			}
			return super.engineUpdate(input, inputOffset, inputLen);
		}
		if (ivPos_ < ivLength_)
			return concatenate(writeIV(), super.engineUpdate(input, inputOffset, inputLen));
		else
			return super.engineUpdate(input, inputOffset, inputLen);

	}



	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws NoSuchAlgorithmException,
			InvalidKeyException {

		// When the IV is still to be read, the leading bytes of wrappedKey supply it and only the
		// remainder reaches cipher_.unwrap.
		int len = readIV(wrappedKey, 0, wrappedKey.length);
		byte[] keyData = new byte[wrappedKey.length - len];
		System.arraycopy(wrappedKey, len, keyData, 0, keyData.length);
		return reset(cipher_.unwrap(keyData, wrappedKeyAlgorithm, wrappedKeyType));
	}
	
	/**
	 * Lazily filled cache of the IvParameterSpec class.
	 */
	static Class ivParameterSpecClass;


	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		this.opmode_ = opmode;
		this.key_ = key;
		this.random_ = random;
		// An IvParameterSpec makes the IV explicit, so ivPos_ equals ivLength_ and the stream
		// carries no IV. A null spec falls back to in-stream IV handling.
		if (params != null) {
			if (params instanceof IvParameterSpec) {
				IvParameterSpec ivSpec = (IvParameterSpec) params;
				ivInStream_ = false;
				iv_ = ivSpec.getIV();
				ivPos_ = ivLength_ = iv_.length;
				super.engineInit(opmode, key, params, random);
			} else
				throw new InvalidAlgorithmParameterException("AlgorithmParameter "
						+ (ivParameterSpecClass != null ? ivParameterSpecClass : (ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec"))).getName() + " not required.");
		} else
			engineInit(opmode, key, random);

	}



	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		this.ivInStream_ = true;
		this.opmode_ = opmode;
		this.key_ = key;
		this.random_ = random;
		// When encrypting, cipher_ picks the IV itself, and it is fetched here so writeIV can emit
		// it. A cipher with no IV gives length 0.
		if (opmode_ != Cipher.DECRYPT_MODE && opmode_ != Cipher.UNWRAP_MODE) {
			super.engineInit(opmode, key, random);
			iv_ = cipher_.getIV();
			ivLength_ = (iv_ != null) ? iv_.length : 0;
			ivPos_ = 0;
		} else {
			// When decrypting, the real IV is not known yet, so cipher_ is set up with a zero
			// placeholder. Setting ivPos_ to 0 makes readIV collect the real IV from the input.
			iv_ = new byte[ivLength_];
			ivPos_ = 0;
			IvParameterSpec ivSpec = new IvParameterSpec(iv_);
			try {
				super.engineInit(opmode, key, ivSpec, random);
			} catch (InvalidAlgorithmParameterException e) {
				// A cipher that refuses an IV is initialized without one, and ivLength_ 0 turns
				// off IV reading.
				super.engineInit(opmode, key, random);
				ivLength_ = 0;
				ivPos_ = 0;
			}
		}
	}



	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		this.opmode_ = opmode;
		this.key_ = key;
		this.random_ = random;
		if (params != null) {
			IvParameterSpec ivSpec;
			try {
				// The parameters must convert to an IvParameterSpec; any other kind becomes an
				// InvalidAlgorithmParameterException.
				ivSpec = (IvParameterSpec) params.getParameterSpec(ivParameterSpecClass != null ? ivParameterSpecClass : (ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec")));
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(
						"AlgorithmParameters " + params.getClass().getName()
								+ " not supported.");
			}
			ivInStream_ = false;
			iv_ = ivSpec.getIV();
			ivPos_ = ivLength_ = iv_.length;
			super.engineInit(opmode, key, params, random);
		} else
			engineInit(opmode, key, random);

	}



	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
			throws BadPaddingException, IllegalBlockSizeException,
			ShortBufferException {
		if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
			if (ivPos_ < ivLength_) {
				int len = readIV(input, inputOffset, inputLen);
				if (len < inputLen) {
					return reset(super.engineDoFinal(input, inputOffset + len, inputLen - len, output, outputOffset));
				}
				// Final input made only of IV bytes leaves no ciphertext, so it is rejected.
				throw new IllegalBlockSizeException();
			}
			return reset(super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset));
		}
		if (ivPos_ < ivLength_) {
			int e = writeIV(output, outputOffset);
			// The IV length is added to the bytes cipher_ writes after it, so the return value
			// counts all output.
			return reset(e + super.engineDoFinal(input, inputOffset, inputLen, output,
					outputOffset + e));
		} else
			return reset(super.engineDoFinal(input, inputOffset, inputLen, output,
					outputOffset));

	}


	
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws BadPaddingException, IllegalBlockSizeException {
		if (opmode_ == Cipher.DECRYPT_MODE || opmode_ == Cipher.UNWRAP_MODE) {
			if (ivPos_ < ivLength_) {
				int len = readIV(input, inputOffset, inputLen);
				if (len < inputLen)
					return reset(super.engineDoFinal(input, inputOffset + len, inputLen - len));
				throw new IllegalBlockSizeException();
			}
			return reset(super.engineDoFinal(input, inputOffset, inputLen));
		}
		if (ivPos_ < ivLength_)
			return reset(concatenate(writeIV(), super.engineDoFinal(input, inputOffset, inputLen)));
		else
			return reset(super.engineDoFinal(input, inputOffset, inputLen));

	}

	/**
	 * Joins two arrays that may be null, and returns null when both are empty.
	 */
	protected byte[] concatenate(byte[] b1, byte[] b2) {
		int len1 = (b1 != null) ? b1.length : 0;
		int len2 = (b2 != null) ? b2.length : 0;
		if (len1 + len2 > 0) {
			byte[] ret = new byte[len1 + len2];
			if (len1 > 0)
				System.arraycopy(b1, 0, ret, 0, len1);
			if (len2 > 0)
				System.arraycopy(b2, 0, ret, len1, len2);
			return ret;
		}
		return null;
	}

	/**
	 * Returns its argument unchanged so callers can wrap their return expression. In in-stream
	 * mode it first re-initializes with the saved mode, key and random.
	 */
	private <T> T reset(T result) {
		if (ivInStream_) {
			try {
				engineInit(opmode_, key_, random_);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Turns a missing class into a NoClassDefFoundError, which is unchecked.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException cn) {
			throw new NoClassDefFoundError(cn.getMessage());
		}
	}

}
