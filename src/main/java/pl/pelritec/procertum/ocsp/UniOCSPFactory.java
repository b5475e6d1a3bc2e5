package pl.pelritec.procertum.ocsp;

/**
 * Fabryka zwracajaca domyslna implementacje interfejsu UniOCSP.
 */
public class UniOCSPFactory {

    private UniOCSPFactory() {
    }

    public static UniOCSP getInstance() {
        return new OcspStatusChecker();
    }
}
