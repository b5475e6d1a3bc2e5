package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class provides methods required for deriving secret keys from existing secret keys.
 */
public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator {
    private static final boolean DEBUG = false;

    public PKCS11KeyDerivation() {
        super();
    }

    /**
     * Generates a key object that stores the secret key.
     *
     * @return The newly generated secret key
     * @throws IAIKPkcs11Exception If the key could not be derived by the token.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        // Unlike the plain generator, there is no default initialization here, because a
        // derivation cannot proceed without a base key.
        if (!initialized_) {
            throw new IllegalStateException("Key generator (derivator) not initialized!");
        }

        SecretKey key = null;
        Mechanism mechanism = getMechanism();

        // The base key and the template for the new secret key
        PKCS11KeyDerivationSpec derivationSpec = (PKCS11KeyDerivationSpec) this.keyGenerationSpec_;
        iaik.pkcs.pkcs11.objects.SecretKey baseKey = derivationSpec.getBaseKey();
        iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = derivationSpec.getKeyTemplate();

        iaik.pkcs.pkcs11.objects.SecretKey newSecretKey = null;

        // A previous generate call finalized the operation and disposed of its session, so a
        // second call on the same instance opens a new session here.
        if (!pkcs11OperationInitialized_) {
            initializePkcs11Operation();
        }

        // derive the new key
        try {
            newSecretKey = (iaik.pkcs.pkcs11.objects.SecretKey) session_.deriveKey(mechanism, baseKey, keyTemplate);
        } catch (TokenException ex) {
            finalizePkcs11Operation();
            throw new IAIKPkcs11Exception(ex.toString());
        }

        // store the key handle in the secret key object
        key = IAIKPKCS11SecretKey.create(tokenManager_, newSecretKey);

        // a session object is bound to the session that created it
        if (!newSecretKey.getToken().getBooleanValue()) {
            ((IAIKPKCS11SecretKey) key).setSession(session_);
            session_ = null;
        }

        // The session is disposed only after the key wrapper has been built.
        finalizePkcs11Operation();

        // Key stores are notified because a new object may now exist on the token.
        tokenManager_.notifyKeyStores();

        return key;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // A key size alone cannot name a base key, so size-based initialization is rejected.
        throw new UnsupportedOperationException(
                "This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException(
                "This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
    }

    /**
     * Initializes this key generator.
     *
     * @param params The parameters for initialization of this key generator. Must be a
     *               {@link PKCS11KeyDerivationSpec}.
     * @param random The random number generator.
     * @throws InvalidAlgorithmParameterException If the parameters are not suitable for key generator initialization.
     *                                            Only {@link PKCS11KeyDerivationSpec} is allowed as parameter for the
     *                                            parameters.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // A null spec is rejected here, even though the message reads otherwise. Only a derivation
        // spec gets past this check.
        if (params == null || !(params instanceof PKCS11KeyDerivationSpec)) {
            throw new InvalidAlgorithmParameterException("params must be null or instance of PKCS11KeyDerivationSpec");
        }

        // The base class stores the spec, adopts its token manager and opens the session.
        super.engineInit(params, random);
    }

    @Override
    protected MechanismInfo[][] getUsedMechanismFeatures() {
        if (usedMechanismInfos_ == null) {
            // the mechanism must support key derivation
            MechanismInfo info = new MechanismInfo();
            info.setDerive(true);

            usedMechanismInfos_ = new MechanismInfo[][]{{info}};
        }

        return usedMechanismInfos_;
    }
}
