package pl.pelritec.procertum.certificatestoremanager;

/**
 * Holds the application's certificate store manager. getInstance creates the default,
 * settings-driven manager (DefaultUniCertificateStoreManager) on first use unless another one
 * was set with setInstance.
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
            instance = new DefaultUniCertificateStoreManager();
        }
        return instance;
    }
}
