/*
 * Contract for keyed CRL storage: registering or adding a CRL under a key, finding one that
 * matches a selector and date, clearing, and listing keys.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRLSelector;
import java.util.Date;
import java.util.Set;

/**
 * Interfejs magazynu/repozytorium list CRL.
 */
interface CRLStore {
	
	public boolean addCRL(String key, X509CRL crl) throws UniCRLException;
	public X509CRL findCRL(String key, CRLSelector crlSelector, Date verificationDate);
	public void clear();
	public Set<String> getKeys();

}
