package pl.pelritec.procertum.tst;

/**
 * Fabryka zwracajaca domyslna implementacje interfejsu UniTST (klient RFC 3161).
 */
public class UniTSTFactory {

    private UniTSTFactory() {
    }

    public static UniTST getInstance() {
        return new TimeStampClient();
    }
}
