package pl.pelritec.procertum.smime;

/**
 * Fabryka zwracajaca domyslna implementacje interfejsu UniSMime.
 */
public class UniSMimeFactory {

    private UniSMimeFactory() {
    }

    public static UniSMime getInstance() {
        return new SMimeSigner();
    }
}
