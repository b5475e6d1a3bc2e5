package pl.pelritec.procertum.certificatestoremanager;

/**
 * Holds the application's certificate store manager. Minimal version, written so the token
 * classes compile: the manager is set with setInstance by whoever builds it; getInstance throws
 * IllegalStateException until then.
 */
public class UniCertificateStoreManagerFactory {

    private static UniCertificateStoreManager instance = null;

    private UniCertificateStoreManagerFactory() {
    }

    public static synchronized void setInstance(UniCertificateStoreManager manager) {
        instance = manager;
    }

    public static synchronized UniCertificateStoreManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No certificate store manager is set");
        }
        return instance;
    }
}
