/*
 * Implements CRL-based status checking on top of a main CacheCRLStore keyed by CRL distribution
 * URLs. resetCRLs empties the stores and registers each default URL through addURL with no CRL, so
 * the CRLs themselves are downloaded lazily on the first lookup. Each verification builds a fresh
 * CrlStatusChecker from the certificate store manager, the stores and the flags, and delegates to
 * it. The given-data variant passes no stores and a false enabled flag.
 */
package pl.pelritec.procertum.crl;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Domyślna implementacja interfejsu UniCrl.
 * 
 * 
 */
class DefaultUniCRL implements UniCRL {

	private static final Logger logger = LoggerFactory
			.getLogger(DefaultUniCRL.class);

	private CRLStore cache;
	/**
	 * Główny magazyn CRL.
	 */
	private CRLStore mainStore = new CacheCRLStore("Magazyn główny CRL");

	/**
	 * Flaga włączenia (true: włączona)
	 */
	private boolean enabled = true;

	/**
	 * Początkowa (default) lista punktów dystrybucji list CRL.	 
	 */
	private final static String[] defaultUrls = {
		"http://www.nccert.pl/arl/nccert.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK22.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK32.crl",
		"http://203.0.113.4/repozytorium/ca1.crl",
		"http://203.0.113.4/repozytorium/CA_OLD_ca1.crl",
		"http://crl.vendor-ca.example/ca.crl",
		"http://test.vendor-certs.example/crl/cckroot-2.crl",
		"http://test.vendor-certs.example/crl/gutcck.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/rootozk.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/ozk21.crl",
		"http://www.kir.com.pl/certyfikacja_kluczy/SZAFIR31.crl",
		"http://203.0.113.16/repozytorium/ca2.crl",
		"http://203.0.113.16/repozytorium/rootcaroot.crl",
		"http://203.0.113.16/repozytorium/calevel3.crl",
    };

    /**
     * Ustala czy używać sprawdzenia list delta-CRL.
     *
     */
    private boolean isDeltaCheckEnabled()
    {
    	// Returns a constant false, so every checker built in this class runs without delta-CRL
    	// checks; MemoryCRLStore.addCRL also rejects delta CRLs.
    	return false;
    }

	public synchronized void addURL(String url)
			throws MalformedURLException, UniCRLException {
		if (logger.isDebugEnabled()) {
			logger.debug("Dodawanie adresu listy CRL (" + url + ")");
		}
		// Null or blank input is rejected before parsing, and new URL throws MalformedURLException
		// for an invalid string; in both cases nothing is stored.
		if (url == null || url.trim().length() == 0) {
			throw new IllegalArgumentException(
					"url is null or empty");
		}
		// The key is the URL's string form, the same string CacheCRLStore later passes to
		// CRLUtil.download.
		URL _url = new URL(url);
		CRLStore store = this.getMainStore();
		if (store == null) {
			return;
		}
		// A null CRL only registers the key: a new key gets an empty entry set and an existing key
		// is left as it is, so repeated calls do not discard a cached CRL.
		store.addCRL(_url.toString(), null);
	}

		/**
		 * Zwraca menedżera magazynów certyfikatów.
		 * 
		 * @return menedżer magazynów certyfikatów
		 */
		private UniCertificateStoreManager getCertStoreManager() {
			return UniCertificateStoreManagerFactory.getInstance();
		}
	
	/**
	 * Zwraca główny magazyn list CRL skonfigurowany dla tej instancji.
	 * 
	 * @return magazyn list CRL lub <code>null</code>, jeśli nie jest ustawiony
	 */
	private CRLStore getMainStore() {
		if (this.mainStore == null) {
			logger.debug("Magazyn główny CRL nie jest ustawiony");
		}
		return this.mainStore;
	}
	
	/**
	 * Zwraca magazyn cache list CRL skonfigurowany dla tej instancji.
	 * 
	 * @return magazyn list CRL lub <code>null</code>, jeśli nie jest ustawiony
	 */
	private CRLStore getCacheStore() {
		if (this.cache == null) {
			logger.debug("Magazyn cache CRL nie jest ustawiony");
		}
		return this.cache;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public CertStatus verifyCertificate(X509Certificate cert,
			Date verificationDate, Date pathDate,
			Collection<X509CRL> usedCRLs)
			throws CertificateException, UniCRLException {
		// A new checker on each call carries no state between verifications, and the enabled and
		// delta flags are read again every time.
		CrlStatusChecker verifier =
			new CrlStatusChecker(this.getCertStoreManager(),
					this.getCacheStore(), this.getMainStore(),
					this.isEnabled(), this.isDeltaCheckEnabled());
		return verifier.verify(cert, verificationDate, pathDate, usedCRLs);
	}

	@Override
	public void resetCRLs() throws MalformedURLException, UniCRLException {
		if (logger.isDebugEnabled()) {
			logger.debug("Resetowanie CRLi");
		}
		// The stores are cleared before the URLs are registered again, so each default key starts
		// with an empty set and is downloaded on its next lookup; an exception from any addURL
		// stops the loop and leaves the later defaults unregistered.
		this.clearMainStore();
		this.clearCacheStore();
		for (String url : defaultUrls) {
			this.addURL(url);
		}
	}
	
	/**
	 * Czyści magazyn CRL.
	 */
	private void clearMainStore() {
		CRLStore store = this.getMainStore();
		if (null == store) {
			return;
		}
		store.clear();
	}
	
	/**
	 * Czyści cache CRL.
	 */
	private void clearCacheStore() {
		CRLStore store = this.getCacheStore();
		if (null == store) {
			return;
		}
		store.clear();
	}
	
	
	@Override
	public CertStatus verifyCertificateOnGivenData(X509Certificate certificate,
			Date verificationDate, Date dateOfPath, Date dateOfCRL,
			EnuRevReq endRevReq, EnuRevReq caRevReq,
			List<X509Certificate> pathCertificates,
			List<Collection<X509CRL>> crlSets,
			List<Collection<byte[]>> revokeInfos)
			throws CertificateException, UniCRLStatusUNDETERMINEDException {
		// Weryfikacja bez wewnętrznych magazynów - wyłącznie na podanych danych
		CrlStatusChecker verifier =
			new CrlStatusChecker(this.getCertStoreManager(),
					null, null,
					false, this.isDeltaCheckEnabled());
		return verifier.verifyOnGivenData(certificate, verificationDate, dateOfPath, dateOfCRL,
				endRevReq, caRevReq, pathCertificates, crlSets, revokeInfos);
	}

}
