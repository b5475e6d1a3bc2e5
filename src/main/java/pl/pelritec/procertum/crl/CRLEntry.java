package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

/**
 * Wpis magazynu list CRL; wygasa po minucie od utworzenia.
 */
class CRLEntry {
	final X509CRL crl;
	final String key;
	final long expiryTime;
	public CRLEntry(X509CRL crl, String key) {
		this.crl = crl;
		this.key = key;
		// Expiry is 60000 ms, one minute after the entry is created.
		this.expiryTime = System.currentTimeMillis() + 60_000;
	}
	public X509CRL getCrl() {
		return crl;
	}
	public long getExpiryTime() {
		return expiryTime;
	}
}
