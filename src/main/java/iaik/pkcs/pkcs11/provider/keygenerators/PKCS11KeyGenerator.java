package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class is the base class of all PKCS#11 KeyGeneratorSPIs. It takes care of the correct initialization of a key
 * generation operation and the final disposal after key generation. PKCS11KeyGenerator provides for every mechanism the
 * same initialization method but it is also possible to initialize with template objects or predefined specifications
 * of algorithm parameter spec objects.
 *
 * @see iaik.pkcs.pkcs11.objects.Key
 * @see javax.crypto.KeyGeneratorSpi
 */
public abstract class PKCS11KeyGenerator extends KeyGeneratorSpi implements PKCS11EngineClass {
    private static final boolean DEBUG = false;
    /**
     * The token manager associated with this key generator instance.
     */
    protected TokenManager tokenManager_;

    /**
     * The session used for the initialized operations.
     */
    protected Session session_;

    /**
     * The specs for the key generation.
     */
    protected PKCS11KeyGenerationSpec keyGenerationSpec_;

    /**
     * Determines whether this key generator has been initialized with valid parameters.
     */
    protected boolean initialized_;

    /**
     * Determines whether a PKCS11 operation has been successfully initialized.
     */
    protected boolean pkcs11OperationInitialized_;

    /**
     * The used mechanisms for this operation. Cached on first request because these values are static per class.
     */
    protected Mechanism[] usedMechanisms_;
    /**
     * The required mechanism features, cached on first request.
     */
    protected MechanismInfo[][] usedMechanismInfos_;

    /**
     * <p>Generates a key.</p>
     * If this key generator has not been initialized yet, it is initialized with the default parameters.
     *
     * @return The newly generated key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        // Following JCE convention, an uninitialized generator falls back to the default template.
        // A key size of -1 stands for "no size given".
        if (!initialized_) {
            engineInit(-1, null);
        }

        SecretKey key = null;
        Mechanism mechanism = getMechanism();

        // The template for the new secret key
        iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = keyGenerationSpec_.getKeyTemplate();
        iaik.pkcs.pkcs11.objects.SecretKey newSecretKey = null;

        // engineInit opens the session, but each generate call finalizes it, so later calls reopen
        // it here.
        if (!pkcs11OperationInitialized_) {
            initializePkcs11Operation();
        }

        // generate the new key
        try {
            newSecretKey = (iaik.pkcs.pkcs11.objects.SecretKey) session_.generateKey(mechanism, keyTemplate);
        } catch (TokenException ex) {
            finalizePkcs11Operation();
            throw new IAIKPkcs11Exception(ex.toString());
        }

        // store the key handle in the secret key object
        key = IAIKPKCS11SecretKey.create(tokenManager_, newSecretKey);

        // a session object is bound to the session that created it
        if( !newSecretKey.getToken().getBooleanValue() ) {
            ((IAIKPKCS11SecretKey) key).setSession(session_);
            session_ = null;
        }

        // This releases this generator's session reference. Later calls on the same instance
        // reopen a session.
        finalizePkcs11Operation();

        tokenManager_.notifyKeyStores();

        return key;
    }

    /**
     * Initializes this key generator.
     *
     * @param keysize The key size.
     * @param random  The random number source.
     * @throws IAIKPkcs11Exception If no IAIKPkcs11 provider is available.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random)
            throws InvalidParameterException {
        // The first registered IAIKPkcs11 provider instance supplies the token manager. Without
        // one, no key can be generated.
        IAIKPkcs11 pkcs11 = IAIKPkcs11.getProviderInstance(1);
        if (pkcs11 == null) {
            throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
        }

        // The template is looked up by algorithm name and key size. -1 means the handler's default
        // size.
        iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = IAIKPkcs11.getGlobalKeyHandler()
                .getKeyGeneratorTemplate(getAlgorithmName(), keysize);

        PKCS11KeyGenerationSpec paramSpec = new PKCS11KeyGenerationSpec(pkcs11.getTokenManager(), keyTemplate,
                PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);

        try {
            // Passing a PKCS11KeyGenerationSpec means the next overload uses it directly instead
            // of building a template. The random source is ignored, because the token generates
            // the randomness.
            engineInit(paramSpec, null);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Initializes this key generator with the default key size.
     *
     * @param random The random number source.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        int keysize = -1;

        engineInit(keysize, random);
    }

    /**
     * Initializes this key generator.
     *
     * @param params The parameters for initialization of this key generator. If it is no
     *               {@link PKCS11KeyGenerationSpec}, a key template is created from it.
     * @param random The random number generator.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Anything other than a PKCS11KeyGenerationSpec, including null, is turned into a template
        // by the global key handler. Unlike the key-size path, this path has no check for a
        // missing provider.
        if (params == null || !(params instanceof PKCS11KeyGenerationSpec)) {
            // create a key template from the given parameters
            IAIKPkcs11 pkcs11 = IAIKPkcs11.getProviderInstance(1);
            iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = IAIKPkcs11.getGlobalKeyHandler()
                    .getKeyGeneratorTemplate(getAlgorithmName(), params);

            PKCS11KeyGenerationSpec paramSpec = new PKCS11KeyGenerationSpec(pkcs11.getTokenManager(), keyTemplate,
                    PKCS11Spec.USE_READ_ONLY_SESSION, PKCS11Spec.USE_USER_SESSION);

            keyGenerationSpec_ = paramSpec;
        }
        else {
            this.keyGenerationSpec_ = (PKCS11KeyGenerationSpec)params;
        }

        // The token manager always comes from the spec, so a caller-supplied spec decides which
        // token is used.
        this.tokenManager_ = keyGenerationSpec_.getTokenManager();

        // The session is opened at init time, so any login required by the user-session flag
        // happens here rather than at generation.
        initializePkcs11Operation();

        initialized_ = true;
    }

    /**
     * If the session is not finalized properly for this KeyGeneratorSpi instance, then ensure that the session is
     * disposed.
     *
     * @throws Throwable If something went wrong.
     */
    @Override
    protected void finalize()
            throws Throwable {
        // This is a safety net for an instance dropped between init and generate while it still
        // holds a session.
        if (session_ != null) {
            tokenManager_.disposeSession(session_);
        }
        super.finalize();
    }

    protected void finalizePkcs11Operation() {
        // The flag is cleared first, so the next generate call reopens a session even if disposal
        // fails.
        pkcs11OperationInitialized_ = false;

        tokenManager_.disposeSession(session_);
        // The field is cleared so initializeSession gets a new session and finalize does not
        // dispose of this one twice.
        session_ = null;
    }

    /**
     * Returns the name of the algorithm to generate a key for.
     *
     * @return The algorithm name.
     */
    protected abstract String getAlgorithmName();

    /**
     * Return the PKCS#11 mechanism used to generate the key.
     *
     * @return The mechanism used to generate the key.
     */
    protected abstract Mechanism getMechanism();

    /**
     * Plain generators require the CKF_GENERATE capability. Derivation subclasses override this to
     * require derive instead.
     */
    protected MechanismInfo[][] getUsedMechanismFeatures() {
        if (usedMechanismInfos_ == null) {
            // always cache this value since algorithm mechanisms are static per class
            MechanismInfo info = new MechanismInfo();
            info.setGenerate(true);
            usedMechanismInfos_ = new MechanismInfo[][]{{info}};
        }

        return usedMechanismInfos_;
    }

    /**
     * Get the PKCS#11 mechanisms used in this key generation operation.
     *
     * @return The used mechanisms.
     */
    protected Mechanism[] getUsedMechanisms() {
        if (usedMechanisms_ == null) {
            // always cache this value since algorithm mechanisms are static per class
            Mechanism generatorMechanism = (Mechanism) getMechanism().clone();
            generatorMechanism.setParameters(null);
            usedMechanisms_ = new Mechanism[]{generatorMechanism};
        }

        return usedMechanisms_;
    }

    protected void initializePkcs11Operation() {
        initializeSession();

        pkcs11OperationInitialized_ = true;
    }

    protected void initializeSession() {
        try {
            // An existing session is reused. A new one is requested only after
            // finalizePkcs11Operation has cleared the field.
            if( session_ == null ) {
                // A read-only spec requests getSession(false), otherwise getSession(true) is used.
                session_ = keyGenerationSpec_.isUseROSession() ? tokenManager_.getSession(false) : tokenManager_.getSession(true);
            }
            if( keyGenerationSpec_.isUseUserSession() ) {
                // This runs on every initialization, even for a reused session, so that the
                // session stays logged in as the normal user when the spec asks for it.
                tokenManager_.makeAuthorizedSession(session_, null);
            }
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Checks whether the given token supports the mechanism features needed by this key generator.
     */
    public boolean isSupportedBy(TokenManager tokenManager) {

        boolean supported;

        try {
            // Any token error during the capability query counts as "not supported" rather than
            // being passed on.
            supported = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
        } catch (TokenException ex) {
            supported = false;
        }

        return supported;
    }

}
