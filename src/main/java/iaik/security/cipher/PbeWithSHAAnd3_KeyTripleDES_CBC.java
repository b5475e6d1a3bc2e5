/*
 * Password-based Triple DES in CBC mode with PKCS5 padding. The password from a RAW_BMP key, with
 * a salt and iteration count, goes through the IAIK PKCS#12 key generators twice: once for a
 * 24-byte DESede key and once for an 8-byte IV. These then initialise the inherited TripleDES
 * engine. Every engineInit overload first sets the PBE AlgorithmParameters held in params, then
 * calls initCipher, which reads the salt and count back out of params. Padding and mode are fixed
 * in the constructor.
 */
package iaik.security.cipher;

import iaik.security.pbe.PBEGenParameterSpec;
import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeWithSHAAnd3_KeyTripleDES_CBC extends TripleDES {

	/**
	 * Shared between the engineInit overloads, which set it, and initCipher, which reads it;
	 * initCipher needs it to convert to a PBEParameterSpec.
	 */
	protected AlgorithmParameters params;
	/**
	 * Filled lazily on first use in initCipher and reused afterwards.
	 */
	static Class pbeParameterSpecClass;
	static final private boolean debugFlag = false;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
	 */
	static Class classForName (String name) {
		try {
		return Class.forName(name);
		} catch (ClassNotFoundException ex) {
		  throw new NoClassDefFoundError (ex.getMessage());
		}
	}

	protected void initCipher(int mode, Key key, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// A null key, or one whose algorithm or format differs, falls through to the
		// InvalidKeyException at the end.
		if ((key != null) && key.getAlgorithm().equals("PBE")
				&& key.getFormat().equals("RAW_BMP")) {

			byte[] pass = key.getEncoded();

			// get the parameters which are used to generate a key

			PBEParameterSpec pbeParams = null;
			try {
				// Parameters that cannot be expressed as a PBEParameterSpec surface as an
				// InvalidAlgorithmParameterException.
				pbeParams = (PBEParameterSpec) params.getParameterSpec((pbeParameterSpecClass != null) ? pbeParameterSpecClass : (pbeParameterSpecClass = classForName("javax.crypto.spec.PBEParameterSpec")));
			} catch (InvalidParameterSpecException ex) {
				throw new InvalidAlgorithmParameterException(ex.getMessage());
			}

			/*
			 * generate key according to PBE_SHA1_3Key_TRIPLEDES_CBC PKCS#12
			 * format. the requested key-length is 192 bit. the size of the
			 * initialization-vector is 64 bit.
			 */

			KeyGenerator keyGen;
			try {

				// 24 bytes give 192 bits, three 8-byte DES keys.
				PBEKeyAndParameterSpec keySpec = new PBEKeyAndParameterSpec(
						pass, pbeParams.getSalt(),
						pbeParams.getIterationCount(), 24);
				keyGen = KeyGenerator.getInstance("PKCS#12", "IAIK");
				keyGen.init(keySpec, random);

				SecretKey desKey = (SecretKey) keyGen.generateKey();
				// Relabels the derived key as DESede before handing it to the TripleDES engine.
				desKey.setAlgorithm("DESede");

				// Same password, salt and count as the key, but 8 bytes, one DES block, taken from
				// the separate IV generator.
				PBEKeyAndParameterSpec ivSpec = new PBEKeyAndParameterSpec(
						pass, pbeParams.getSalt(),
						pbeParams.getIterationCount(), 8);

				keyGen = KeyGenerator.getInstance("PKCS#12-IV", "IAIK");
				keyGen.init(ivSpec, random);

				SecretKey iv = (SecretKey) keyGen.generateKey();

				super.engineInit(mode, desKey, new IvParameterSpec(iv.getEncoded()),
						random);

			} catch (NoSuchProviderException ex) {
				// Provider and algorithm lookup failures are reported as key errors, because this
				// method declares no other checked types for them.
				throw new InvalidKeyException("Provider IAIK not installed!");
			} catch (NoSuchAlgorithmException ex) {
				throw new InvalidKeyException("Algorithm not available: "
						+ ex.getMessage());
			}
		} else
			throw new InvalidKeyException("Must be a PBEKey in RAW_BMP format.");
	}

	/**
	 * Ignored, so the PKCS5Padding set in the constructor stays in force.
	 */
	public void engineSetPadding(String padding)
			throws javax.crypto.NoSuchPaddingException {
		return;
	}

	/**
	 * Ignored, so CBC stays in force.
	 */
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		return;
	}

	public void engineInit(int mode, Key key, AlgorithmParameterSpec params,
			java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// A null spec falls back to generating fresh parameters with an 8-byte salt.
		if (params == null) {
			engineInit(mode, key, random);
			return;
		} else if (params instanceof PBEParameterSpec) {
			try {
				AlgorithmParameters newParams = AlgorithmParameters.getInstance("PBE");
				newParams.init(params);
				this.params = newParams;
			} catch (InvalidParameterSpecException ex) {
				throw new InvalidAlgorithmParameterException(
						"Error setting algorithm parameters.");
			} catch (NoSuchAlgorithmException ex) {
				throw new InvalidAlgorithmParameterException(
						"Error setting algorithm parameters.");
			}
		} else if (params instanceof PBEGenParameterSpec) {
			try {
				AlgorithmParameterGenerator params_generator = AlgorithmParameterGenerator
						.getInstance("PBE");
				// An InvalidAlgorithmParameterException from the generator propagates unchanged.
				params_generator.init(params, random);
				this.params = params_generator.generateParameters();
			} catch (NoSuchAlgorithmException ex) {
				throw new InvalidAlgorithmParameterException(
						"Error setting algorithm parameters.");
			}
		} else {
			throw new InvalidAlgorithmParameterException(
					"Parameters must be an instance of "
							+ "PBEParameterSpec or PBEGenParameterSpec.");
		}
		// Runs only after one of the branches above has replaced params.
		initCipher(mode, key, random);
	}

	/**
	 * The PBE parameter lookup and initCipher errors are rewrapped as InvalidKeyException to fit
	 * this signature.
	 */
	public void engineInit(int ccmode, Key key, SecureRandom random)
			 throws InvalidKeyException {
		// generate parameters with an 8 byte salt
		try {
			AlgorithmParameterGenerator params_generator = AlgorithmParameterGenerator
					.getInstance("PBE");
			params_generator.init(8, random);
			params = params_generator.generateParameters();
			initCipher(ccmode, key, random);
		} catch (NoSuchAlgorithmException ex) {
			throw new InvalidKeyException(ex.getMessage());
		} catch (InvalidAlgorithmParameterException ex) {
			throw new InvalidKeyException(ex.getMessage());
		}
	}

	public void engineInit(int mode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		// Only the algorithm name is checked, and the caller's object is stored as is, not copied.
		if ((params == null) || !"PBE".equals(params.getAlgorithm()))
			throw new InvalidAlgorithmParameterException(
					"Parameters must be of type PBEParameters.");
		else {
			this.params = params;
			initCipher(mode, key, random);
		}
	}

	/**
	 * Before any engineInit this is the uninitialised object created in the constructor.
	 */
	public AlgorithmParameters engineGetParameters() {
		return params;
	}

	protected int engineGetKeySize(java.security.Key key)
			throws InvalidKeyException {
		// Returns this fixed value whatever key is passed.
		return 112; // 2 * 56
	}

	public PbeWithSHAAnd3_KeyTripleDES_CBC() throws NoSuchPaddingException,
			NoSuchAlgorithmException {
		super();
		// Calls the superclass directly, since this class's own setters do nothing.
		super.engineSetPadding("PKCS5Padding");
		super.engineSetMode("CBC");
		// Created but not initialised here; each engineInit overload replaces it before initCipher
		// runs.
		params = AlgorithmParameters.getInstance("PBE");
	}

}
