/*
 * Gives ProxyCipher the ARCFOUR transformation with ECB and no padding. It reports the key size in
 * bits taken from the encoded SecretKey.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ARCFourProxyCipher extends ProxyCipher {

	@Override
	protected String getCipherName() {
		return "ARCFOUR/ECB/NoPadding";
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Size is the encoded length times eight, e.g. a 5-byte key gives 40; a key that is not a
		// SecretKey throws InvalidKeyException.
		if (key instanceof SecretKey)
			return (key.getEncoded().length << 3);
		throw new InvalidKeyException("Not a AES key.");
	}

	/**
	 * Constructor for the class ARCFourProxyCipher
	 * @throws NoSuchProviderException 
	 * @throws NoSuchPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * 
	 */
	public ARCFourProxyCipher() throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
		super();
	}

}
