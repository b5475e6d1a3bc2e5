package iaik.pkcs.pkcs11.provider;

/**
 * Implemented by the engine classes of the PKCS#11 provider. The provider registers an engine
 * only if its token supports the mechanisms the engine needs.
 */
public interface PKCS11EngineClass {

    /**
     * Whether the token of the given manager supports all mechanisms (and mechanism features)
     * this engine uses.
     */
    public boolean isSupportedBy(TokenManager tokenManager);
}
