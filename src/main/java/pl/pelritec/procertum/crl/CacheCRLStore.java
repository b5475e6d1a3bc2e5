/*
 * Turns the in-memory CRL store into a self-refreshing cache in which each key, normally a
 * distribution point URL, holds at most one CRL. Lookups download a CRL when the key has none yet,
 * when the stored CRL fails CRLUtil.matchDate for the verification date, or when its entry is
 * older than a minute. Downloads go through downloadCRL, which stores the fresh CRL via addCRL, so
 * delta CRLs are rejected and storeCRL replaces the previous entry. Lookups and stores synchronize
 * on the store instance.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

class CacheCRLStore extends MemoryCRLStore {

	private static final Logger logger = LoggerFactory.getLogger(CacheCRLStore.class);

	public CacheCRLStore(String storeName) {
		super(storeName);
		
	}

	@Override
	public synchronized Set<X509CRL> findCRLs(String key, CRLSelector crlSelector, Date verificationDate) {
		if (key == null || crlSelector == null) {
			throw new IllegalArgumentException("key or crlSelector is null");
		}
		Set<X509CRL> crls = new HashSet<X509CRL>();
		
		Set<CRLEntry> storedCRLs = null;
		// A key registered with a null CRL, for example by addURL, has an empty set, and that
		// triggers the first download here; an unknown key leaves storedCRLs null, so the method
		// returns an empty set.
		if (this.crlMap.containsKey(key)) {
			storedCRLs = this.crlMap.get(key);
			// Brak zapamiętanej listy CRL pod tym kluczem (np. sam adres
			// domyślny) - pobierz ją
			if (null != key &&
					(null == storedCRLs ||
					storedCRLs.isEmpty())) {
				downloadCRL(key);
				storedCRLs = this.crlMap.get(key);
			}
		}
		
		if (storedCRLs != null) {
			for (CRLEntry crlEntry : storedCRLs) {
				X509CRL crl = crlEntry.getCrl();
				if (!crlSelector.match(crl)) {
					continue;
				}
				// An entry created at time t expires at t + 60000 ms, so a lookup 61 seconds later
				// downloads again even if the CRL is still current for the date.
				try {
					// Lista nieaktualna dla daty weryfikacji lub wpis wygasł - pobierz ponownie
					if (!CRLUtil.matchDate(crl, verificationDate) ||
							crlEntry.getExpiryTime() < System.currentTimeMillis()) {
						// Downloading replaces the stored entry for this key; on null the old CRL
						// is not used as a fallback and this entry contributes nothing.
						crl = downloadCRL(key);
						if (null == crl) {
							logger.info("Nie udało się zaktualizować CRL w magazynie '" +
									toString() + "' (data weryfikacji: " +
									verificationDate + "; klucz: '" + key + "')");
							continue;
						}
						// Sprawdz jeszcze raz, czy nowy CRL pasuje
						if (!crlSelector.match(crl)) {
							logger.info("Lista CRL z magazynu '" + toString() +
										"' nie spełnia zadanych wymagań " +
										"(CRL: " +
										CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) +
										"; data weryfikacji: " +
										verificationDate + "; klucz: '" + key + "')");
									continue;
						}
						// Sprawdz date nowego CRL
						if (!CRLUtil.matchDate(crl, verificationDate)) {
							logger.info("Lista CRL z magazynu '" + toString() +
										"' jest przeterminowana " +
										"(CRL: " +
										CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) +
										"; data weryfikacji: " +
										verificationDate + "; klucz: '" + key + "')");
							continue;
						}
						
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Lista CRL z magazynu '" + toString() +
									"' spełnia wstępne wymagania " +
									"(CRL: " +
									CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) +
									"; data weryfikacji: " +
									verificationDate + "; klucz: '" + key + "')");
					}
					crls.add(crl);
				} catch (CRLException e) {
					logger.warn("Błąd w CRL", e);
				}
			}
		}
		
		
		
		if (logger.isDebugEnabled()) {
			logger.debug("Pobrano " + crls.size() + " CRLi z magazynu '" + this.toString() + "'");
		}
		return crls;
	}

	@Override
	protected synchronized boolean storeCRL(String key, X509CRL crl) {
		// Unlike the parent store, an existing key's set is emptied first, so a key keeps only the
		// latest stored CRL; a null CRL for an existing key changes nothing and returns false.
		if (this.crlMap.containsKey(key) && this.crlMap.get(key) != null) {
			// klucz juz istnieje
			if (crl == null) {
				// Ale CRL to null - noop
				return false;
			}
			this.crlMap.get(key).clear();
			return this.crlMap.get(key).add(new CRLEntry(crl, key));
		}
		// nowy klucz - dodaj go razem z crl
		Set<CRLEntry> crls = new HashSet<CRLEntry>();
		// A new key is always registered, even with a null CRL, and the resulting empty set makes
		// findCRLs download on first use.
		if (crl != null) {
			crls.add(new CRLEntry(crl, key));
		}
		this.crlMap.put(key, crls);
		return true;
	}
	
	/**
	 * Fetches the CRL with the key used as its address, re-parses its encoding into the library
	 * X509CRL type that the store holds, and stores it under the key; on a download or conversion
	 * failure it logs a warning and returns null.
	 */
	private X509CRL downloadCRL(String key) {
		
		X509CRL result = null;
		
		X509CRL crl = null;
		try {
			java.security.cert.X509CRL crl2 =
				CRLUtil.download(new String[] {key});
			crl = new X509CRL(crl2.getEncoded());
			result = crl;
			this.addCRL(key, crl);
		} catch (CRLException e) {
			logger.warn("Nie udało się zaktualizować listy CRL", e);
		} catch (MalformedURLException e) {
			logger.warn("Nie udało się zaktualizować listy CRL", e);
		} catch (IOException e) {
			logger.warn("Nie udało się zaktualizować listy CRL", e);
		} catch (UniCRLException e) {
			logger.warn("Nie udało się zaktualizować listy CRL", e);
		}
		return result;
	}

}
