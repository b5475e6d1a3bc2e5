package pl.pelritec.procertum.util.key;

import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.lang.BooleanUtils;

import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Klasa narzędziowa do obsługi kluczy.
 */
public class KeyUtils {

	/**
	 * Metoda sprawdza czy podane klucze prywatny i publiczny tworzą parę
	 * @param privKey - klucz prywatny
	 * @param pubKey - klucz publiczny
	 * @return <code>true</code> jeśli oba klucze tworzą parę, w przeciwnym wypadku <code>false</code>
	 */
	public static boolean isKeyPair(Key privKey, Key pubKey) {
		// Delegates in strict mode, so unsupported private key types consult the checkKeysArePair
		// property.
		return isKeyPair(privKey, pubKey, true);
	}

	/**
	 * Metoda sprawdza czy podane klucze prywatny i publiczny tworzą parę
	 * @param privKey Klucz prywatny
	 * @param pubKey Klucz publiczny
	 * @param strict Czy dla nieobsługiwanego typu klucza prywatnego sprawdzać ustawienie wyłączające kontrolę kluczy
	 * @return <code>true</code> jeśli oba klucze tworzą parę, w przeciwnym wypadku <code>false</code>
	 */
	public static boolean isKeyPair(Key privKey, Key pubKey, boolean strict) {

		// Only in strict mode, and only for key types other than RSA CRT and DSA private keys, is
		// the property read. Its default "true" keeps checking on.
		if (strict &! (privKey instanceof RSAPrivateCrtKey) &! (privKey instanceof DSAPrivateKey)) {

			Boolean checkKeys = BooleanUtils.toBoolean(
					CommonProperties.getInstance()
						.getProperty("pl.pelritec.procertum.crypto.checkKeysArePair", "true")
			);

			// When the property is "false", an unsupported key type is treated as a pair without
			// comparing anything.
			if (false == checkKeys) {
				return true;
			} else {
				// With checking on, this only warns. The key then reaches the final else and the
				// method returns false.
				System.err.println("PrivateKey is not an instance of java.security.interfaces.RSAPrivateCrtKey or " +
						"java.security.interfaces.DSAPrivateKey but is " + privKey.getClass().getCanonicalName() + " which is not supported");

				System.err.println("To disable key checking set System property 'pl.pelritec.procertum.crypto.checkKeysArePair' to 'false'");
			}
		}


		if (privKey instanceof RSAPrivateCrtKey) {
			if (! (pubKey instanceof RSAPublicKey) ) return false;

			// An RSA pair matches when both the modulus and the public exponent are equal.
			if (! (((RSAPrivateCrtKey) privKey).getModulus().equals( ((RSAPublicKey)pubKey).getModulus()) ) ) return false; 
			if (! (((RSAPrivateCrtKey) privKey).getPublicExponent().equals( ((RSAPublicKey)pubKey).getPublicExponent()) ) ) return false;
		} else if (privKey instanceof DSAPrivateKey) {

			if (! (pubKey instanceof DSAPublicKey) ) return false;

			DSAParams privParams = ((DSAPrivateKey) privKey).getParams();
			DSAParams pubParams  = ((DSAPublicKey) pubKey).getParams();
			
			// DSA keys are matched on the shared G, P and Q parameters and on the public value
			// derived from the private value.
			if (! (privParams.getG().equals( pubParams.getG() ) ) ) return false;
			if (! (privParams.getP().equals( pubParams.getP()) ) ) return false;
			if (! (privParams.getQ().equals( pubParams.getQ()) ) ) return false;
			// A token key keeps X inside the token (getX throws); only the parameters can be
			// compared for it.
			java.math.BigInteger x = null;
			try {
				x = ((DSAPrivateKey) privKey).getX();
			} catch (UnsupportedOperationException e) {
				// value sensitive or not present on the token
			}
			if (null != x && ! (privParams.getG().modPow( x, privParams.getP() ).equals( ((DSAPublicKey) pubKey).getY()) ) ) return false;
			
			return true;
		} else {
			return false;
		}

		return true;
	}
}
