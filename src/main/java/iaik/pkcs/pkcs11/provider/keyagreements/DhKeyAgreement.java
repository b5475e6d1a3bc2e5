/*
 * Diffie-Hellman form of the PKCS#11 key agreement: a DH private key is required at init and a DH
 * public key as the one phase key. The peer's public value then becomes the parameter of the
 * DH_PKCS_DERIVE mechanism used for derivation on the token.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters;

import java.security.InvalidKeyException;

public class DhKeyAgreement extends PKCS11KeyAgreement {

	protected static String KEY_AGREEEMENT_ALGORITHM_NAME = "DiffieHellman";

	protected Mechanism mechanism_;

	protected void checkInitKeyObject (Key key)
		throws InvalidKeyException
	{
		if (key == null) {
			throw new NullPointerException ("Argument \"key\" must not be null.");
		}
		
		if (! (key instanceof DHPrivateKey)) {
			throw new InvalidKeyException ("key must be of instance DHPrivateKey.");
		}
	}
		
	protected void checkPhaseKeyObject (Key key)
		throws InvalidKeyException
	{
		if (key == null) {
			throw new NullPointerException ("Argument \"key\" must not be null.");
		}
		
		if (! (key instanceof DHPublicKey)) {
			throw new InvalidKeyException ("key must be of instance DHPublicKey.");
		}
	}
		

	protected String getAlgorithmName ()
	{
		return KEY_AGREEEMENT_ALGORITHM_NAME;
	}

	/**
	 * Gives the default generic-secret length as the byte length of the peer's prime, e.g. 256 for
	 * a prime stored in 256 bytes; the key must be a DHPublicKey or the cast fails.
	 */
	protected int getMaxSecretLength (Key key)
	{
		DHPublicKey dhKey = (DHPublicKey) key;
		return dhKey.getPrime ().getByteArrayValue ().length;
	}

	/**
	 * Builds the mechanism again only after a new phase key has set keyAgreementSpecChanged_, and
	 * otherwise returns the cached one. If the phase key has no key object, the clone carries no
	 * parameters.
	 */
	protected Mechanism getMechanism ()
	{
		if (keyAgreementSpecChanged_) {
			Mechanism mechanism = (Mechanism) Mechanism.DH_PKCS_DERIVE.clone ();
	
			Key keyObject = phaseKey_.getKeyObject ();
			if (keyObject != null) {
				DHPublicKey dhPublicKey = (DHPublicKey) keyObject;
				byte [] publicValue = dhPublicKey.getValue ().getByteArrayValue ();
				DHPkcsDeriveParameters parameters = new DHPkcsDeriveParameters (publicValue);
				mechanism.setParameters (parameters);
			}
			mechanism_ = mechanism;
			keyAgreementSpecChanged_ = false;
		}
		return mechanism_;
	}

	/**
	 * Lists a fixed mechanism without parameters, so support checks need no phase key or cached
	 * mechanism.
	 */
	protected Mechanism[] getUsedMechanisms ()
	{
		if (usedMechanisms_ == null) {
			usedMechanisms_ = new Mechanism[] { Mechanism.DH_PKCS_DERIVE };
		}
		return usedMechanisms_;
	}

}
