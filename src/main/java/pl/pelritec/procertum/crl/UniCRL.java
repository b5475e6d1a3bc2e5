package pl.pelritec.procertum.crl;

import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Interfejs modułu weryfikacji statusu certyfikatów na podstawie list CRL.
 */
public interface UniCRL {
	/**
	 * Weryfikuje status certyfikatu używając wewnętrznych list CRL.
	 * @param	cert certyfikat, którego status ma zostać zweryfikowany
	 * @param	verificationDate data weryfikacji statusu certyfikatu
	 * (zwykle data bieżąca)
	 * @param	pathDate data wystawienia ścieżki w kontekście, do której
	 * należy weryfikowany certyfikat (jeżeli weryfikujemy certyfikat
	 * poza ścieżką, podajemy datę równą dacie weryfikacji)
	 * @param	usedCRLs kolekcja, do której dodawane są listy CRL-i
	 * użyte do weryfikacji
	 * (parametr opcjonalny - może mieć wartość <code>null</code>)
	 * @return status certyfikatu
	 * @throws	java.security.cert.CertificateException w razie błędu
	 * przetworzenia certyfikatu
	 * @throws	pl.pelritec.procertum.crl.UniCRLException w razie innych błędów
	 */
	public CertStatus verifyCertificate(X509Certificate cert,
			Date verificationDate, Date pathDate,
			Collection<X509CRL> usedCRLs) throws CertificateException, UniCRLException;

	/**
	 * Resetuje listy CRL do wartości domyślnych.
	 * 
	 * @throws MalformedURLException jeśli adres domyślnej listy CRL jest nieprawidłowy
	 * @throws UniCRLException w razie innych błędów
	 */
	public void resetCRLs() throws MalformedURLException, UniCRLException;

	/**
	 * Weryfikuje status certyfikatu na podstawie dostarczonych danych.
	 * 
	 * @param certificate certyfikat, którego status ma zostać zweryfikowany
	 * @param verificationDate data weryfikacji statusu certyfikatu
	 * @param dateOfPath data <i>dateWithin</i>
	 * @param dateOfCRL data <i>dateWithin</i>
	 * @param endRevReq wymaganie weryfikacji statusu certyfikatu końcowego
	 * @param caRevReq wymaganie weryfikacji statusu certyfikatów CA
	 * @param pathCertificates certyfikaty ścieżki, do której należy weryfikowany certyfikat
	 * @param crlSets listy CRL, z których obowiązkowo ma zostać zbudowany kontekst weryfikacji statusu certyfikatu
	 * @param revokeInfos informacja o certyfikatach w kontekście ich statusu
	 * @return wynik weryfikacji statusu certyfikatu
	 * @throws UniCRLStatusUNDETERMINEDException w razie gdy status został określony jako niejednoznaczny ze względu na wymagania <i>endRevReq</i> i <i>caRevReq</i>
	 * @throws CertificateException w razie problemów z formatem certyfikatu
	 */
	public CertStatus verifyCertificateOnGivenData(X509Certificate certificate,
			Date verificationDate, Date dateOfPath, Date dateOfCRL,
			EnuRevReq endRevReq, EnuRevReq caRevReq,
			List<X509Certificate> pathCertificates,
			List<Collection<X509CRL>> crlSets,
			List<Collection<byte[]>> revokeInfos) 
	throws CertificateException, UniCRLStatusUNDETERMINEDException;
}
