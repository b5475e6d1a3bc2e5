package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;

/**
 * Map from key (for example a CRL address) to the set of entries; a key may have an empty set.
 */
class MemoryCRLStore implements CRLStore {
	
	/**
	 * Przetrzymywane listy CRL.
	 * Kluczem mapy jest np. adres punktu dystrybucji listy CRL,
	 * a wartościami listy CRL pobrane z tego miejsca.
	 */
	protected Map<String, Set<CRLEntry>> crlMap =
		Collections.synchronizedMap(new LinkedHashMap<String, Set<CRLEntry>>());
	
	/**
	 * Nazwa magazynu, używana np. w komunikatach
	 * dla celów logowania. Może być równa <code>null</code>.
	 */
	private String name;
	
	public MemoryCRLStore(String name) {
		this.name = name;
	}
	
	public String toString() {
		return (this.name == null ? super.toString() : this.name);
	}

	private static final Logger logger = LoggerFactory
			.getLogger(MemoryCRLStore.class);
	
	
	public synchronized boolean addCRL(String key, X509CRL crl) throws UniCRLException {
		// Bez delta CRLi
		if (crl!=null && CRLUtil.isDelta(crl)) {
			throw new UniCRLException(PKIErrorCode.UNI_CRL_DELTA_CRL_NOT_SUPPORTED,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		}
	
		boolean result = this.storeCRL(key, crl);
		//Zaloguj dodanie list CRL (moze byc tylko na poziomie DEBUG!!!)
		if (logger.isDebugEnabled()) {
			logger.debug("Dodano listę CRL do magazynu '" + this.toString() + "'" +
					"(CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) +
					"; key: " + key + ")");
		}
		return result;
		
	}

	protected synchronized boolean storeCRL(String key, X509CRL crl) {
		if (this.crlMap.containsKey(key) && this.crlMap.get(key) != null) {
			// klucz juz istnieje
			if (crl == null) {
				// Ale CRL to null - noop
				return false;
			}
			// Here, unlike CacheCRLStore, entries accumulate; CRLEntry does not override equals,
			// so duplicates of the same CRL are possible.
			return this.crlMap.get(key).add(new CRLEntry(crl, key));
		}
		// nowy klucz - dodaj go razem z crl
		Set<CRLEntry> crls = new HashSet<CRLEntry>();
		if (crl != null) {
			crls.add(new CRLEntry(crl, key));
		}
		this.crlMap.put(key, crls);
		return true;
	}
	
	/**
	 * Zwraca listy CRL spełniające wymagania określone w CRLSelectorze.
	 * 
	 * @param key klucz listy (np. adres listy CRL, nie może być <code>null</code>)
	 * @param crlSelector selektor listy CRL (nie może być <code>null</code>)
	 * @param verificationDate data weryfikacji - ta, dla której selektor ma pobrać listę CRL
	 * @return zbiór listy CRL spełniające określone wymagania (zbiór pusty, jeśli
	 * takowych nie ma); nigdy <code>null</code> 
	 */
	public synchronized Set<X509CRL> findCRLs(String key, CRLSelector crlSelector, Date verificationDate) {
		
		if (key == null || crlSelector == null) {
			throw new IllegalArgumentException("key or crlSelectore is null");
		}
		
		Set<X509CRL> crls = new HashSet<X509CRL>();
		
		Set<CRLEntry> storedCRLs = null;
		
		if (this.crlMap.containsKey(key)) {
			storedCRLs = this.crlMap.get(key);
		}
		
		if (storedCRLs != null) {
			// Entries in the set are read while holding the store lock, the same lock used by storeCRL.
			for (CRLEntry crlEntry : storedCRLs) {
				X509CRL crl = crlEntry.getCrl();
				try {
					if (crlSelector.match(crl)) {
						// A CRL outside the date range is logged at INFO level and skipped, never
						// downloaded again.
						if (CRLUtil.matchDate(crl, verificationDate)) {
							logger.debug("Lista CRL pobierana z magazynu '" + this.toString() +
									"' ma prawidłową datę ważności " +
									"(CRL: " +
									CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) +
									"; data weryfikacji: " +
									verificationDate + "; klucz: '" + key + "')");
							crls.add(crlEntry.getCrl());
						} else {
							logger.info("Lista CRL pobierana z magazynu '" + this.toString() +
									"' jest przeterminowana " +
									"(CRL: " +
									CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) +
									"; data weryfikacji: " +
									verificationDate + "; klucz: '" + key + "')");
						}
					}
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

	public synchronized void clear() {
		this.crlMap.clear();
		if (logger.isDebugEnabled()) {
			logger.debug("Wyczyszczono magazyn CRL '" + this.toString() + "'");
		}
	}

	/**
	 * Wybiera z podanego zbioru list CRL najnowszą (wg. daty wydania).
	 * 
	 * @param crls listy CRL do przeszukania (nie może być <code>null</code>)
	 * @return najnowsza z list CRL (lub <code>null</code>, jeśli zbiór był pusty)
	 */
	private static X509CRL latestCRL(Set<X509CRL> crls) {
		if (crls == null) {
			throw new IllegalArgumentException("crls is null");
		}
		X509CRL crl = null;
		for (X509CRL _crl : crls) {
			// Pierwsza/najnowsza lista CRL - ustaw
			if (crl == null || crl.getThisUpdate().before(_crl.getThisUpdate())) {
				crl = _crl;
			}
		}
		return crl;
	}

	/**
	 * Zwraca najnowszą (wg. daty wystawienia) listę CRL spełniające
	 * wymagania określone w selektorze <code>crlSelector</code>.
	 * Jeśli takich list nie ma, zwraca <code>null</code>.
	 * 
	 * @param key klucz (np. adres listy CRL)
	 * @param crlSelector filtr
	 * @param verificationDate data weryfikacji - ta, dla której ma być pobrana lista CRL
	 * @return najnowsza pasująca lista CRL lub <code>null</code>
	 */
	public X509CRL findCRL(String key, CRLSelector crlSelector, Date verificationDate) {
		if (key == null || crlSelector == null) {
			throw new IllegalArgumentException("key or crlSelector is null");
		}	
		Set<X509CRL> crlSet = this.findCRLs(key, crlSelector, verificationDate);
		// Empty set means null; findCRLs itself never returns null.
		if (crlSet == null || crlSet.isEmpty()) {
			return null;
		}
		return latestCRL(crlSet);
		
	}
	
	
	/**
	 * Zwraca klucze (np. adresy listy CRL) zawarte w magazynie.
	 * 
	 * @return kopia zbioru kluczy w kolejności dodania
	 */
	public Set<String> getKeys() {
		Set<String> keys = new LinkedHashSet<String>();
		synchronized (this.crlMap) {
			for (String key : this.crlMap.keySet()) {
				keys.add(key);
			}
		}
		return keys;
	}
}
