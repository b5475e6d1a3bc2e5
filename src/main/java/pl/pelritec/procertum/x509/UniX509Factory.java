package pl.pelritec.procertum.x509;

/**
 * Fabryka zwracajaca domyslna implementacje interfejsu UniX509.
 */
public class UniX509Factory {

    private UniX509Factory() {
    }

    /**
     * Each call returns a new verifier, since a verifier collects the errors of its own run.
     *
     * @return weryfikator sciezek certyfikacji
     */
    public static UniX509 getInstance() {
        return new UniX509Verifier();
    }
}
