package pl.pelritec.procertum.util.cert;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.keyidentifier.KIGenerator;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

/**
 * Klasa utylit certyfikatów X.509v3, umożliwiająca sprawdzenie
 * zgodności certyfikatu z przeznaczeniem, drogą implementacji
 * reguł dopasowania certyfikatu z certyfikatem wystawcy z perspektywy
 * przeznaczenia certyfikatów.
 */
public class CertificateUsage {
    /**
     * Shared logger for every check; most messages are guarded by isDebugEnabled because building
     * the subject and serial string costs a certificate read.
     */
    private static final Logger logger = LoggerFactory.getLogger(
        CertificateUsage.class);
    
    /**
     * Display names for KeyUsage bits are looked up by their Polish text as the key, so renaming a
     * literal in getKeyUsageStrings also needs the bundle entry renamed.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(
        "pl/pelritec/procertum/util/cert/Messages");
    
    /**
     * Ustawienie oznaczające, czy metoda sprawdzająca dopasowanie rozszerzenia
     * AuthorityKeyIdentifier do certyfikatu wystawcy, wymaga dopasowania keyIdentifier,
     * jak również authorityCertIssuer i authorityCertSerialNumber. Jeżeli false, to
     * wystarczy dopasowanie przynajmniej jednego z nich.
     * Domyślnie jest false
     */
    private static boolean isCheckAkiBothKiAndIssuerSerial()
    {
        // Read on every call rather than cached, so a change to the property takes effect on the
        // next AKI check. Surrounding whitespace is trimmed, and any value BooleanUtils does not
        // treat as true means false.
        return BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.checkAkiBothKiAndIssuerSerial", "false").trim());
    }

   /**
    * Metoda sprawdza czy certyfikat nadaje się do podpisywania znaczników czasu (TSA)
    * na podstawie rozszerzenia 'ExtendedKeyUsage'. W trybie ścisłym (RFC 3161) rozszerzenie
    * musi być krytyczne i zawierać wyłącznie identyfikator timeStamping, w przeciwnym
    * razie wystarczy, że zawiera identyfikator timeStamping
    * @param cert sprawdzany certyfikat
    * @return true jeżeli rozszerzenie spełnia powyższe warunki, false w przeciwnym przypadku
    */
	public static boolean isForTimeStamping(X509Certificate cert)
    {
        // When this property is "true", the TSA check is skipped and every certificate is
        // accepted. isTsa reads the same property, so one setting turns off both checks.
        if(CommonProperties.getInstance().getProperty(
                "pl.pelritec.procertum.disableTimeStampingCertUsageCheck").trim().equals("true"))
        {
            return true;
        }

		try
		{
            boolean strictRFC3161TSACheckDisabled =
                CommonProperties.getInstance().getProperty("pl.pelritec.procertum.enableStrictRfc3161TsaCertUsageCheck", "false")
                    .trim().equals("false");

            if (strictRFC3161TSACheckDisabled)
            {
                // getExtendedKeyUsages returns an empty array, not null, when the extension is
                // missing or unreadable. An empty array does not contain timeStamping, so such a
                // certificate gives false.
                return (null == getExtendedKeyUsages(cert)) ? false : Arrays.asList(getExtendedKeyUsages(cert)).contains(ExtendedKeyUsage.timeStamping);

            }
            else
            {
                // A null result means the extension is missing, non-critical or contains
                // anyExtendedKeyUsage. In this branch any of those rejects the certificate.
                ObjectID[] extKeyUsages = getCriticalExtendedKeyUsages(cert);

                if (null == extKeyUsages)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("'extendedKeyUsage' nie jest krytyczne lub nie jest określone - cert nie nadaje się dla TSA(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                    }
                    return false;
                }
                else if (extKeyUsages.length != 1)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("'extendedKeyUsage' zawiera więcej niż jedno użycie - cert nie nadaje się dla TSA(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                    }
                    return false;
                }
                else if (!ExtendedKeyUsage.timeStamping.equals(extKeyUsages[0]))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("'extendedKeyUsage' nie zawiera użycia 'id-kp-timeStamping' - cert nie nadaje się dla TSA(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                    }
                    return false;
                }
                else
                {
                    logger.info("'extendedKeyUsage' spełnia warunki dla TSA (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                    return true;
                }
            }
		} catch (CertificateException e) {
			// A decoding failure of the extension is treated as "not for TSA" instead of being
			// passed to the caller.
			if(logger.isDebugEnabled()) logger.debug("nie można odczytać 'extendedKeyUsage' - cert nie nadaje się dla TSA");
			return false;
		}
    }
	
	/**
	 * Sprawdza czy klucz prywatny certyfikatu może być wykorzystany 
	 * do podpisywania odpowiedzi OCSP
	 * @param cert certyfikat
	 * @return true jeżeli klucz może podpisywać odpowiedzi OCSP, false w przeciwnym przypadku
	 */
	public static boolean isForOCSPSigning(X509Certificate cert)
	{
		ExtendedKeyUsage eku;
		try {
			// The extension is read whether or not it is critical; only the presence of the
			// ocspSigning purpose matters.
			eku = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
		} catch (X509ExtensionInitException e) {
			// A malformed extension is logged and gives false, so the caller cannot tell it apart
			// from an absent one.
			logger.error("", e);
			return false;
		}
		if(null == eku)
		{
			logger.debug("Brak rozszerzenia ExtendedKeyUsage w certyfikacie (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return false;
		}
		ObjectID[] purposes = eku.getKeyPurposeIDs();
		// anyExtendedKeyUsage is not accepted in place of ocspSigning here; only the explicit
		// ocspSigning purpose returns true.
		for(int i = 0; i < purposes.length; i++)
		{
			if(ExtendedKeyUsage.ocspSigning.equals(purposes[i]))
				return true;
		}
		return false;
	}

    /**
	 *  Sprawdza czy certyfikat służy wyłącznie do niezaprzeczalności
	 *  <br>
     *  Sprawdza certyfikat zarówno pod kątem rozszerzenia <i>keyUsage</i> jak i
     *  <i>extendedKeyUsage</i>
     *  <br>
     * Do niezaprzeczalności spełnione muszą być warunki:
     * <br>
     * - w keyUsage ustawione jest wyłącznie nonRepudiation
     * <br>
     * - extendedKeyUsage nie ogranicza użycia certyfikatu (brak rozszerzenia,
     *   rozszerzenie niekrytyczne lub zawierające anyExtendedKeyUsage)
	 * <br><br>
	 * Metoda zakłada, że certyfikat wystawiony jest na osobę
	 * jednak nie sprawdza czy rzeczywiście tak jest
     * @param cert certyfikat dla którego przeprowadzane jest sprawdzenie
	 * @return true - jeżeli sprawdzany certyfikat służy do poświadczania czynności niezaprzeczalnych, false - w przeciwnym przypadku 
     * @throws CertificateException wyjątek sygnalizujący błąd przy odczycie certyfikatu
	 */
	public static boolean isForNonRepudiationOnly(java.security.cert.X509Certificate cert) throws CertificateException
	{
		//wymagamy by certyfikat miał ustawione tylko nonRepudiation a nic innego
		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		
		
		// Indexes follow the KeyUsage bit order: 0 digitalSignature, 1 nonRepudiation, 2
		// keyEncipherment, 3 dataEncipherment, 4 keyAgreement, 5 keyCertSign, 6 cRLSign, 7
		// encipherOnly, 8 decipherOnly.
		boolean[] keyUsage = cert.getKeyUsage();
		//w certyfikacie nie ma pola KeyUsage - certyfikat nie jest więc kwalifikowany
		if (null == keyUsage)
		{
			logger.debug("Certyfikat nie jest certyfikatem kwalifikowanym, brak rozszerzenia KeyUsage (" + 
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
					return false;
		}
		
		//ustawiony może być wyłącznie bit nonRepudiation (indeks 1)
		boolean onlyForNonReputation = !keyUsage[0] && keyUsage[1] && !keyUsage[2] && !keyUsage[3] && !keyUsage[4]
				&& !keyUsage[5] && !keyUsage[6] && !keyUsage[7] && !keyUsage[8];
		
		// Both conditions must hold. A KeyUsage with only nonRepudiation set is still rejected if
		// a critical EKU without anyExtendedKeyUsage restricts the certificate.
		if (onlyForNonReputation && allowsNonRepudiation(cert))
			return true;

		logger.debug("Certyfikat nie jest certyfikatem kwalifikowanym, nieprawidłowa wartość KeyUsage (" + 
			CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        return false;
	}
    /**
    * Sprawdza, czy certyfikat jest kwalifikowany (czy ma zezwolenie tylko na niezaprzeczalność)
    * <br><br>
    * Metoda zakłada, że certyfikat wystawiony jest na osobę
    * jednak nie sprawdza czy tak jest
	 * @param cert certyfikat dla którego przeprowadzane jest sprawdzenie
	 * @return true jeżeli cert jest certyfikatem kwalifikowanym, false w przeciwnym przypadku
	 * @throws CertificateException wyjątek sygnalizujący błąd przy odczycie certyfikatu
     */
	public static boolean isQualified(java.security.cert.X509Certificate cert) throws CertificateException
	{
		if (null == cert)
			throw new IllegalArgumentException("cert is null");

		// Qualification is decided only by the nonRepudiation-only rule; the certificate holder
		// type is not examined.
		if (false == isForNonRepudiationOnly(cert))
			return false;

		return true;
	}
	
	/**
	 * Sprawdza czy certyfikat służy do podpisywania list CRL
	 * @param cert sprawdzany certyfikat
	 * @return true jeżeli cert służy do wystawiania list CRL, false w przeciwnym przypadku
	 */
	public static boolean isForCRLSign(X509Certificate cert)
	{
		boolean allowed = false;
		// Index 6 is cRLSign.
		boolean[] keyUsage = cert.getKeyUsage();
		// A certificate without KeyUsage is allowed to sign CRLs, matching the lenient default
		// used by isForKeyCertSign.
		if(null == keyUsage)
			return true;

		//indeks 6 - cRLSign
		allowed = keyUsage[6];
		if(allowed) return true;
		logger.debug("Nieprawidłowy certyfikat podpisujący listy CRL (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		return false;
	}

	/**
	 * Sprawdza czy klucz certyfikatu służy do podpisywania certyfikatów
	 * <br>
	 * Metoda wykorzystuje flagi w keyUsage: keyCertSign i domyślnie przyjmuje, że certyfikat
	 * może służyć do podpisywania certyfikatów w przypadku, gdy pole KeyUsage się nie pojawia
	 * @param cert sprawdzany certyfikat
	 * @return true jeżeli cert może służyć do podpisywania certyfikatów, false w przeciwnym przypadku
	 */
	public static boolean isForKeyCertSign(java.security.cert.X509Certificate cert)
	{
		boolean allowed = false;
		boolean[] keyUsage = cert.getKeyUsage();
		// A missing KeyUsage means unrestricted, so keyCertSign is assumed.
		if(null == keyUsage)
			allowed = true;
		else if (keyUsage[5] == true) //indeks 5 - keyCertSign
			allowed = true;

		if (logger.isDebugEnabled())
			logger.debug("Rozszerzenie 'keyUsage' " + (allowed ? "" : "NIE ") + "pozwala na podpisywanie certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        return allowed;
	}
	
	/**
	 * Sprawdza czy certyfikat ma ustawioną flagę "Certificate Authority" 
	 * @param cert sprawdzany certyfikat
	 * @return true jeżeli certyfikat ma ustawioną flagę "Certificate Authority", false w przeciwnym przypadku
	 */
	public static boolean isCaCert(java.security.cert.X509Certificate cert)
	{
		// With this property set to true, every certificate passes as a CA regardless of
		// BasicConstraints. This also affects canSignCerts and isLegalIssuer.
		String allowCaCert = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowCaWithoutCaFlag", "false");

		if (BooleanUtils.toBoolean(allowCaCert))
		{
			logger.debug("Sprawdzanie czy certyfikat ma ustawioną flagę cA w BasicConstraints wyłączone");
			return true;
		}

		// getBasicConstraints returns -1 for a non-CA certificate, and 0 or more (the path length
		// limit, or Integer.MAX_VALUE when unlimited) when cA is true.
		boolean caFlag = cert.getBasicConstraints() >=0;
		if(logger.isDebugEnabled())
			logger.debug("Sprawdzany certyfikat (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ") " + (caFlag ? "MA ustawioną flagę" : "NIE MA ustawionej flagi") + " cA w BasicConstraints na TRUE)");
        return caFlag;
	}
    
    /**
     * Sprawdza czy certyfikat jest kwalifikowany oraz czy jego ścieżka
     * certyfikacji jest kwalifikowana
     * @param cert sprawdzany certyfikat
     * @throws CertificateException jeżeli wystąpi błąd przy odczycie certyfikatu
     * @throws PKIException jeżeli certyfikat nie jest kwalifikowany lub nie został wystawiony w ścieżce kwalifikowanej
     */
	public static void checkIsInQualifiedPath(java.security.cert.X509Certificate cert) throws CertificateException, UniCertificateStoreManagerException, IOException, PKIException
	{
		// The certificate itself is checked first, so a non-qualified certificate fails with
		// CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION before any path is built.
		if(false == isQualified(cert))
            throw new PKIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

        CertificationPath certPath = null;
		UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();

		// A failure to build the path is only logged. certPath then stays null and the check below
		// reports the certificate as not issued in a qualified path.
		try {
			certPath = manager.getCertificationPath(cert);
		} catch (PKIException e) {
			logger.error("", e);
		}
		
		// Comparing with true also covers a null Boolean, assuming isQualified returns a wrapper;
		// only an explicit true passes.
		if(null == certPath || true != certPath.isQualified())
            throw new PKIException(PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        
		return;
	}

    /**
     * Metoda zwraca rozszerzenia ExtendedKeyUsage dla podanego certyfikatu
     * @param cert certyfikat dla którego odczytywane sa ext key usages     
     * @return tablica ExtendedKeyUsage
     * @throws CertificateException wyjątek z wyrzucany w wypadku błędu przy dekodowaniu certyfikatu
     */
    public static ObjectID[] getExtendedKeyUsages(java.security.cert.X509Certificate cert) throws CertificateException
    {
        // The certificate is converted to the IAIK type because the EKU extension is read through
        // the IAIK extension API.
        X509Certificate x509Cert = CertificateUtils.convert(cert);
        List<ObjectID> eku = new ArrayList<ObjectID>();
        ExtendedKeyUsage extKeyUsage = null;
        try {
            extKeyUsage = (ExtendedKeyUsage)x509Cert.getExtension(ExtendedKeyUsage.oid);
        } catch (X509ExtensionInitException e) {
            logger.error("", e);
            // On a decoding error an empty array is returned instead of throwing, so callers
            // always get a non-null result.
            return eku.toArray(new ObjectID[eku.size()]);
        }
        if(null == extKeyUsage)
        {
            logger.debug("Brak ExtKeyUsage w certyfikacie: " +
                         CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            return eku.toArray(new ObjectID[eku.size()]);
        }
        ObjectID[] extensions = extKeyUsage.getKeyPurposeIDs();

        for(int i = 0; i < extensions.length; i++)
        {
            eku.add(extensions[i]);
        }
        return eku.toArray(new ObjectID[eku.size()]);
    }
    
    /**
     * Metoda zwraca opis rozszerzen ExtendedKeyUsage dla podanego certyfikatu
     * @param cert certyfikat dla którego odczytywane sa ext key usages     
     * @return tablica opisów
     * @throws CertificateException wyjątek z wyrzucany w wypadku błędu przy dekodowaniu certyfikatu
     */
    public static String[] getExtendedKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateException
    {
    	// Descriptions come from the project-level ExtendedKeyUsage class, not from the IAIK class
    	// of the same simple name imported above.
    	return pl.pelritec.procertum.ExtendedKeyUsage.getDescriptions(getExtendedKeyUsages(cert));
    }
    
    /**
     * Metoda zwraca opis rozszerzen KeyUsage dla podanego certyfikatu
     * @param cert certyfikat dla którego odczytywane sa key usages     
     * @return tablica opisów
     * @throws CertificateException wyjątek z wyrzucany w wypadku błędu przy dekodowaniu certyfikatu
     */
    public static String[] getKeyUsageStrings(java.security.cert.X509Certificate cert) throws CertificateException
    {
        X509Certificate x509Cert = CertificateUtils.convert(cert);
        List<String> ku = new ArrayList<String>();

        // Bits are read in index order, so the returned descriptions follow the KeyUsage bit
        // order. A missing extension gives an empty array.
        boolean[] extensions = x509Cert.getKeyUsage();
            if(null != extensions)
            {
                if(true == extensions[0])
                    ku.add(messages.getString("Podpis cyfrowy"));
                if(true == extensions[1])
                    ku.add(messages.getString("Realizacja usług niezaprzeczalności"));
                if(true == extensions[2])
                    ku.add(messages.getString("Wymiana kluczy"));
                if(true == extensions[3])
                    ku.add(messages.getString("Szyfrowanie danych"));
                if(true == extensions[4])
                    ku.add(messages.getString("Uzgadnianie kluczy"));
                if(true == extensions[5])
                    ku.add(messages.getString("Podpisywanie certyfikatu"));
                if(true == extensions[6])
                    ku.add(messages.getString("Podpisywanie list CRL"));
                if(true == extensions[7])
                    ku.add(messages.getString("Tylko szyfrowanie"));
                if(true == extensions[8])
                    ku.add(messages.getString("Tylko deszyfrowanie"));
            }
        return  ku.toArray(new String[ku.size()]);
    }

    /**
     * Metoda sprawdza ścieżkę certyfikacji pod kątem ograniczenia na
     * długość ścieżki pathLenConstraint (rozszerzenie BasicConstraints).
     * Ścieżka przeglądana jest od końca, certyfikaty samowystawione
     * nie są wliczane do długości ścieżki.
     * @param path ścieżka certyfikacji do sprawdzenia
     * @return certyfikat który naruszył ograniczenie 'pathLenConstraint',
     * <code>null</code> jeśli ścieżka jest pusta lub ograniczenie nie zostało naruszone
     */
    public static java.security.cert.X509Certificate verifyPathLenConstraint(CertificationPath path)
    {
      if (logger.isDebugEnabled())
        logger.debug("Sprawdzanie zachowania zgodności ścieżki z ograniczeniem pathLenConstraint");
      
      // Stays null unless a violation is found; null is also the result for an empty path.
      java.security.cert.X509Certificate violatingCert = null;
      
      //bieżąca dopuszczalna liczba kolejnych certyfikatów w ścieżce
      int currPathLenConstraint;
      // An empty path is not an error: no certificate can violate the constraint.
      if (path.getPath().isEmpty())//niezainicjowana ścieżka
      {
        if (logger.isDebugEnabled())
          logger.debug("Ścieżka certyfikacji jest pusta");
        
        return violatingCert;
      }
      // The starting limit is the path size, so the length alone never triggers a violation until
      // a pathLenConstraint lowers the limit.
      currPathLenConstraint = path.getPath().size();
      Vector certChain = path.getPath();
      
      java.security.cert.X509Certificate currChecked;
      int constraint = -1;
      // The walk goes from the last element to the first. The limit is lowered by each
      // non-self-issued certificate and capped by any smaller pathLenConstraint.
      for (int i = path.getPath().size() - 1; i >= 0; i--)
      {
        currChecked = (java.security.cert.X509Certificate) certChain.elementAt(i);
        
        // Self-issued certificates do not count toward the path length, as the method
        // documentation states.
        if (false == isSelfIssued(currChecked))
          currPathLenConstraint--;

        // The limit may reach -1 without a violation, which allows the last certificate after a CA
        // whose remaining allowance has run out. Example: a three-element path walked from the
        // end. A self-issued certificate with pathLen 0 gives a limit of 3, lowered to 0. The next
        // non-self-issued CA gives -1, still allowed. The next certificate gives -2, which is
        // below -1, so that certificate is reported.
        if (currPathLenConstraint < -1)
        {
          violatingCert = currChecked;
          if (logger.isDebugEnabled())
            logger.debug("Naruszono ograniczenie na długość ścieżki 'pathLenConstraint' w certyfikacie " + CertificateInfoUtil.getSubjectAndSerialNumberString(currChecked));
          break;
        }
        
        // For a non-CA certificate this is -1 and the limit is not changed.
        constraint = currChecked.getBasicConstraints();
        //certyfikat CA z pathLenConstraint mniejszym od bieżącego limitu zaostrza ograniczenie
        if (constraint >= 0 && constraint < currPathLenConstraint)
        {
          currPathLenConstraint = constraint;
        }
      }

      if (null == violatingCert && logger.isDebugEnabled())
        logger.debug("'pathLenConstraint' nienaruszone w ścieżce");
      
      return violatingCert;
    }

    
    /**
     * Metoda sprawdzająca, czy certyfikat jest samowystawiony. Sprawdzenie
     * oparte jest na porównywaniu pól issuer i subject w podanym certyfikacie.
     * @param cert certyfikat podlegający sprawdzeniu
     * @return true jeśli certyfikat jest samowystawiony (i pole issuer nie jest puste)
     */
    private static boolean isSelfIssued(java.security.cert.X509Certificate cert)
    {
        // An empty issuer name is not treated as self-issued, even when the subject is also empty.
        return 
               cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) &&
               !cert.getIssuerX500Principal().getName().equals("");
    }
    
    /**
     * Metoda sprawdza, czy podany keyIdentifier z rozszerzenia AKI pasuje do SKI certyfikatu.
     * Jeżeli certyfikat nie ma SKI, porównanie wykonywane jest z wygenerowanymi wartościami SKI.
     * @param keyIdentifier keyIdentifier z rozszerzenia AKI
     * @param subjectAndAuthorityCert certyfikat wystawcy
     * @return true jeżeli keyIdentifier pasuje do certyfikatu
     */
    private static boolean matchesSubjectKeyIdentifier(byte[] keyIdentifier, X509Certificate subjectAndAuthorityCert) throws PKIException, CertificateException
    {
        if (keyIdentifier == null)
        {
            throw new IllegalArgumentException("'keyIdentifier' mustn't be null");
        }
        
        if (subjectAndAuthorityCert == null)
        {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }
        
        SubjectKeyIdentifier ski = getSubjectKeyIdentifier(subjectAndAuthorityCert);
        boolean result;

        // When the issuer has an SKI, only an exact byte match counts; generated values are tried
        // only when there is no SKI.
        if (null != ski)
            result = Arrays.equals(keyIdentifier, ski.get());
        else
        {
            if (logger.isDebugEnabled())
                logger.debug("W certyfikacie wystawcy brak SKI. Próbuję dopasowac keyIdentifier z AKI do wygenerowanego SKI");
            
            result = matchesGeneratedSki(subjectAndAuthorityCert, keyIdentifier);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("SKI " +
                    (result ? "" : "nie ") +
                    "pasuje do keyIdentifier z AKI " + "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(subjectAndAuthorityCert) + ")");
        }

        return result;
    }
    
    /**
     * Sprawdza czy podany identyfikator AKI.keyIdentifier pasuje
     * do jednej z wartości SKI generowanych dla podanego certyfikatu
     * @param cert certyfikat, dla którego generowane są wartości SKI
     * @param keyIdentifier id AKI.keyIdentifier
     *
     * @return true jeżeli keyIdentifier pasuje do jednej z wygenerowanych wartości
     */
    private static boolean matchesGeneratedSki(X509Certificate cert, byte[] keyIdentifier)
    {
        boolean result = false;
        
        try
        {
            // Two common key identifier derivations are tried in order: first a SHA-1 over the
            // public key encoded as a TLV, then a SHA-1 over the key value. A match on either is
            // enough.
            result = Arrays.equals(keyIdentifier, KIGenerator.generatePkTlvSha1(cert));
            
            if (result)
                return result;
        }
        catch (NoSuchAlgorithmException e)
        {
            // A failure to generate the first value is only logged, so the second form is still
            // tried.
            logger.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: " + 
                CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
        }
        catch (IOException e)
        {
            logger.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: " + 
                CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
        }
        
        try
        {
            result = Arrays.equals(keyIdentifier, KIGenerator.generatePkValueSha1(cert));
            
            if (result)
                return result;
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: " + 
                CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
        }
        catch (IOException e)
        {
            logger.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: " + 
                CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
        }

        // False when neither generated value matches, or when both generations failed.
        return result;
    }

    
    /**
     * Metoda sprawdza, czy podane wartości authorityCertIssuer i authorityCertSerialNumber wskazują na
     * certyfikat subjectCert
     * @param authorityCertIssuer
     * @param authorityCertSerialNumber
     * @param subjectCert
     * @return true jeżeli wartości pasują do certyfikatu
     */
    private static boolean matchesAuthorityCertIssuerAndSerial(GeneralNames authorityCertIssuer, BigInteger authorityCertSerialNumber,
            X509Certificate subjectCert) throws PKIException, CodingException
    {
        if (authorityCertIssuer == null)
        {
            throw new IllegalArgumentException("'authorityCertIssuer' mustn't be null");
        }
        
        if (authorityCertSerialNumber == null)
        {
            throw new IllegalArgumentException("'authorityCertSerial' mustn't be null");
        }

        boolean issuerAndNumberMatched = false;

        // Only directoryName entries are compared; other GeneralName forms in authorityCertIssuer
        // are ignored.
        GeneralName[] names = authorityCertIssuer.getNames(GeneralName.directoryName);
        
        for (GeneralName name : names)
        {
            // The AKI names the issuer of the authority certificate, so it is compared with
            // subjectCert's issuer field, not with its subject.
            if (PrincipalUtils.equals(name.getName().toString(), subjectCert.getIssuerX500Principal().toString()))
            {
                if (authorityCertSerialNumber.equals(subjectCert.getSerialNumber()))
                    issuerAndNumberMatched = true;
                
                // The first matching issuer name settles the result: a serial mismatch there is
                // not retried against later names.
                break;
            }
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("authorityCertIssuer i authorityCertSerialNumber " +
                (issuerAndNumberMatched ? "" : "NIE ") +
                "pasują do certyfikatu " +
                "(cert: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(subjectCert) + 
                "; authorityCertIssuer: " + authorityCertIssuer +
                "; authorityCertSerialNumber: " + authorityCertSerialNumber + ")"
            );
        }

        return issuerAndNumberMatched;
    }
    
    /**
     * Metoda sprawdza czy pola rozszerzenia AuthorityKeyIdentifier (keyIdentifier
     * oraz authorityCertIssuer i authorityCertSerialNumber) pasują do podanego
     * certyfikatu. W razie dopasowania można uznać podany certyfikat za taki,
     * który mógł wystawić certyfikat zawierający aki. 
     * @param aki obiekt reprezentujący rozszerzenie AuthorityKeyIdentifier            
     * @param authorityCert certyfikat potencjalnego wystawcy
     * @return <b>true</b> jeżeli aki dopasowuje się do certyfikatu, <b>false</b> w przeciwnym przypadku
     * @throws CertificateException wyjątek zgłaszany w razie błędu odczytu certyfikatu
     * @throws PKIException wyjątek zgłaszany w razie błędu przy interpretacji rozszerzenia AuthorityKeyIdentifier
     * @throws CodingException wyjątek zgłaszany w razie błędu przy odczycie GeneralName
     */
    public static boolean isAkiMatched(
        AuthorityKeyIdentifier aki,
        java.security.cert.X509Certificate authorityCert)
    throws PKIException, CertificateException, CodingException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sprawdzanie dopasowania AKI do certyfikatu (aki: " + aki +
                "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(authorityCert) + ")");
        }
        
        if (null == aki)
        {
            throw new IllegalArgumentException("'aki' mustn't be null");
        }
        if (null == authorityCert)
        {
            throw new IllegalArgumentException("'authorityCert mustn't be null'");
        }

        boolean effect = false;

        // The AKI must carry keyIdentifier, or both authorityCertIssuer and
        // authorityCertSerialNumber, or all three. Having only one of the issuer and serial fields
        // is rejected below as malformed.
        byte[] keyIdentifier = aki.getKeyIdentifier();
        boolean gotAuthorityKeyId = keyIdentifier != null;
        GeneralNames authorityCertIssuer = aki.getAuthorityCertIssuer();
        BigInteger authorityCertSerialNumber = aki.getAuthorityCertSerialNumber();
        boolean gotAuthorityCertIssuerAndNumber =
            authorityCertIssuer != null && authorityCertSerialNumber != null;
        
        //rozszerzenie musi zawierać keyIdentifier i/lub oba pola authorityCertIssuer i authorityCertSerialNumber
        if((false == gotAuthorityKeyId && false == gotAuthorityCertIssuerAndNumber) || 
                ((authorityCertIssuer == null && authorityCertSerialNumber != null) ||
                (authorityCertIssuer != null && authorityCertSerialNumber == null))
          )
        {
            logger.warn("Nieprawidłowa postać rozszerzenia 'AuthorityKeyIdentifier' - brak pola 'keyIdentifier' i/lub obu pól 'authorityCertIssuer' i 'authorityCertSerialNumber' (AKI: " + aki + ")");
            throw new PKIException(PKIErrorCode.INVALID_EXTENSION_VALUE_AKI,
                                   aki.toString());
        }
        
        X509Certificate subjectAndAuthorityCert = CertificateUtils.convert(authorityCert);

        // Without keyIdentifier, issuer and serial are the only evidence and decide the result
        // alone.
        if(false == gotAuthorityKeyId)
        {
            effect = matchesAuthorityCertIssuerAndSerial(authorityCertIssuer, authorityCertSerialNumber, subjectAndAuthorityCert);
            return effect;
        }
        
        
        // A keyIdentifier mismatch is not final: a matching issuer and serial pair still accepts
        // the certificate.
        if(false == matchesSubjectKeyIdentifier(keyIdentifier, subjectAndAuthorityCert))
        {//keyIdentifier nie pasuje - sprawdzamy jeszcze authorityCertIssuer i authorityCertSerialNumber
            if(true == gotAuthorityCertIssuerAndNumber)
                effect = matchesAuthorityCertIssuerAndSerial(authorityCertIssuer, authorityCertSerialNumber, subjectAndAuthorityCert);
            return effect;
        }
        
        //keyIdentifier pasuje - opcjonalnie wymagane jest także dopasowanie wystawcy i numeru seryjnego
        
        if(  true == isCheckAkiBothKiAndIssuerSerial() && true == gotAuthorityCertIssuerAndNumber)
            effect = matchesAuthorityCertIssuerAndSerial(authorityCertIssuer, authorityCertSerialNumber, subjectAndAuthorityCert);
        else
            effect = true;
        
        return effect;
    }
    
    
    /**
     * Wykonuje sprawdzenie zgodności certyfikatów w ścieżce pod kątem
     * przestrzegania atrybutu 'pathLenConstraint'
     * @param certsPath ścieżka certyfikacji
     * @throws PKIException wyrzucany w razie naruszenia ograniczenia 'pathLenConstraint'
     */
    public static void checkPathLenConstraintObedience(CertificationPath certsPath) throws PKIException
    {
        // Turns the nullable result of verifyPathLenConstraint into an exception that names the
        // offending certificate.
        java.security.cert.X509Certificate violatingCert = verifyPathLenConstraint(certsPath);
        
        if (null != violatingCert)
        	throw new PKIException(PKIErrorCode.PATH_LEN_CONSTRAINT_VIOLATION,
                CertificateInfoUtil.getSubjectAndSerialNumberString(violatingCert));
    }
    
    
    /**
     * Sprawdza, czy dany certyfikat może służyć do weryfikacji certyfikatów,
     * tzn. jest CA, ma w KeyUsage keyCertSign (lub brak KeyUsage) oraz
     * Extended Key Usage nie ogranicza jego użycia.
     * @param cert certyfikat podlegający sprawdzeniu
     * @return true jezeli cert moze poświadczać certyfikaty
     */
    public static boolean canSignCerts(java.security.cert.X509Certificate cert)
            throws CertificateException, PKIException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sprawdzanie czy certyfikat może służyć do walidacji " + 
                        "certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        if (null == cert)
        {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }
        
        // The checks short-circuit in this order: CA flag, then keyCertSign, then EKU. Each one
        // logs its own result.
        boolean result = (isCaCert(cert) && isForKeyCertSign(cert) &&
                            allowsCertSigning(cert));

        if (logger.isDebugEnabled())
        {
            logger.debug("Certyfikat " + (result ? "" : "NIE ") + "może służyć do walidacji certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        return result;
    }
    
    
    /**
     * Sprawdza, czy certyfikat jest dopuszczony do podpisywania certyfikatów
     * na podstawie pola Extended Key Usage. Jeżeli tego pola nie ma, nie jest
     * krytyczne lub zawiera anyExtendedKeyUsage, to pozwala na podpisywanie certyfikatów.
     * @param cert certyfikat podlegający sprawdzeniu
     * @return false jeżeli cert nie pozwala na podpisywanie
     * @throws CertificateException wyjątek zgłaszany w razie błędów przy odczycie certyfikatu
     * @throws PKIException wyjątek w razie błędu dekodowania rozszerzenia EKU
     */
    private static boolean allowsCertSigning(java.security.cert.X509Certificate cert)
            throws CertificateException, PKIException
    {
        if (null == cert)
        {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }
        
        // Only a critical EKU without anyExtendedKeyUsage blocks signing. Its contents are not
        // checked for a certificate-signing purpose, so any such EKU returns false.
        boolean allows = getCriticalExtendedKeyUsages(CertificateUtils.convert(cert)) == null;
 
        if(logger.isDebugEnabled())
        {
            String prefs = allows ? "" : "NIE ";

            logger.debug("Rozszerzenie Extended Key Usage " + prefs + "pozwala na użycie " +
                "certyfikatu do podpisywania innych certyfikatów" + (allows ? " lub może być zignorowane" : "") + " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        return allows;
    }
    
    
    /**
     * Sprawdza, czy certyfikat jest dopuszczony do podpisu cyfrowego
     * (digitalSignature) na podstawie pola Extended Key Usage. Jeżeli tego pola nie ma,
     * nie jest krytyczne lub zawiera anyExtendedKeyUsage, to pozwala na podpis cyfrowy.
     * @param cert certyfikat podlegający sprawdzeniu
     * @return false jeżeli cert nie pozwala na podpis cyfrowy
     * @throws CertificateException wyjątek zgłaszany w razie błędów przy odczycie certyfikatu
     * @throws PKIException wyjątek w razie błędu dekodowania rozszerzenia EKU
     */
    private static boolean allowsDigitalSignature(java.security.cert.X509Certificate cert)
            throws CertificateException, PKIException
    {
        if (null == cert)
        {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }

        // Same rule as allowsCertSigning: any critical, restricting EKU denies use, whatever
        // purposes it lists.
        boolean allows = getCriticalExtendedKeyUsages(CertificateUtils.convert(cert)) == null;

        if(logger.isDebugEnabled())
        {
            String prefs = allows ? "" : "NIE ";

            logger.debug("Rozszerzenie Extended Key Usage " + prefs + "pozwala na użycie certyfikatu do " +
                "podpisu cyfrowego (digitalSignature)" + (allows ? " lub może być zignorowane" : "") + " (cert: " + 
                CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        return allows;
    }


	/**
	 * Sprawdza, czy certyfikat jest dopuszczony do świadczenia usługi
	 * niezaprzeczalności (nonRepudiation) na podstawie pola Extended Key Usage.
	 * Jeżeli tego pola nie ma, nie jest krytyczne lub zawiera anyExtendedKeyUsage,
	 * to pozwala na takie użycie.
	 * @param cert certyfikat podlegający sprawdzeniu
	 * @return false jeżeli cert nie pozwala na takie użycie
     * @throws CertificateException wyjątek zgłaszany w razie błędów przy odczycie certyfikatu
     */
	private static boolean allowsNonRepudiation(java.security.cert.X509Certificate cert) throws CertificateException
	{
		if (null == cert)
			throw new IllegalArgumentException("'cert' mustn't be null");

		// A critical EKU listing any specific purpose, even one related to nonRepudiation, makes
		// this false.
		boolean allows = getCriticalExtendedKeyUsages(CertificateUtils.convert(cert)) == null;

		if (logger.isDebugEnabled())
		{
			String prefs = allows ? "" : "NIE ";

			logger.debug("Rozszerzenie Extended Key Usage " + prefs + "pozwala na użycie certyfikatu tylko do " +
					"usługi niezaprzeczalności (nonRepudation)" + (allows ? " lub może być zignorowane " : "") + "(cert: " +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		return allows;
	}
    
    
    /**
     * Zwraca identyfikatory z rozszerzenia Extended Key Usage, jeśli jest
     * ono zdefiniowane oraz krytyczne
     * @param cert certyfikat X.509
     * @return
     *      - null jeśli cert nie ma rozszerzenia, nie jest ono krytyczne lub zawiera anyExtendedKeyUsage
     *      - w przeciwnym razie identyfikatory z rozszerzenia
     */
    private static ObjectID[] getCriticalExtendedKeyUsages(X509Certificate cert) throws CertificateException
    {
        // Null means "EKU does not restrict use"; callers rely on that instead of on an empty
        // array.
        ObjectID[] extendedKeyUsage = null;
        
        try
        {
            logger.debug("Pobranie rozszerzenia ExtendedKeyUsage certyfikatu");
            ExtendedKeyUsage extKeyUsage = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
            
            if (null != extKeyUsage && extKeyUsage.isCritical())
            {
                extendedKeyUsage = extKeyUsage.getKeyPurposeIDs();
                
                for (ObjectID keyOid : extendedKeyUsage)
                {
                    // anyExtendedKeyUsage anywhere in the list lifts the restriction, even when
                    // specific purposes are listed alongside it.
                    if (keyOid.equals(ExtendedKeyUsage.anyExtendedKeyUsage))
                    {
                        logger.debug("Rozszerzenie ExtendedKeyUsage zawiera identyfikator anyExtendedKeyUsage");
                        logger.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
                        
                        extendedKeyUsage = null;
                        
                        break;
                    }
                }
                logger.debug("Rozszerzenie ExtendedKeyUsage może ograniczac użycie certyfikatu");
            }
            else
            {
                logger.debug("Certyfikat nie zawiera rozszerzenia ExtendedKeyUsage lub nie jest ono krytyczne");
                logger.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
            }
        }
        catch (X509ExtensionInitException e)
        {
            // A malformed extension is rethrown as CertificateException instead of being treated
            // as absent, so restriction checks fail closed.
            throw new CertificateException(e);
        }

        return extendedKeyUsage;
    }
    
    /**
     * Metoda zwraca obiekt rozszerzenia AuthorityKeyIdentifier
     * podanego certyfikatu
     * @param cert certyfikat, z którego ma zostać pobrane rozszerzenie
     * @return obiekt rozszerzenia AKI
     * @throws PKIException wyjątek wyrzucany w przypadku błędu odkodowania rozszerzenia
     * @throws CertificateException wyjątek wyrzucany w przypadku błędu w dekodowaniu certyfikatu
     */
    public static AuthorityKeyIdentifier getAuthorityKeyIdentifier(java.security.cert.X509Certificate cert) 
            throws PKIException, CertificateException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Pobieranie AuthorityKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        if (cert == null)
        {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }
        try
        {
            // Returns null when the certificate has no AKI; callers such as isLegalIssuer rely on
            // that to take the branch without AKI.
            AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) CertificateUtils.convert(cert).
                        getExtension(AuthorityKeyIdentifier.oid);

            if (logger.isDebugEnabled())
            {
                logger.debug("Odczytano AKI. AKI: " + aki + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            
            return aki;
        }
        catch (X509ExtensionInitException e)
        {
            // A decoding failure becomes a PKIException with EXTERNAL_EXCEPTION that keeps the
            // original cause.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "Nie można odczytać rozszerzenia 'AuthorityKeyIdentifier' (cert: " +
            	CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
    }
    
    /**
     * Metoda zwraca obiekt rozszerzenia SubjectKeyIdentifier
     * podanego certyfikatu
     * @param cert certyfikat, z którego ma zostać pobrane rozszerzenie
     * @return obiekt rozszerzenia SKI
     * @throws PKIException wyjątek wyrzucany w przypadku błędu odkodowania rozszerzenia
     * @throws CertificateException wyjątek wyrzucany w przypadku błędu w dekodowaniu certyfikatu
     */
    public static SubjectKeyIdentifier getSubjectKeyIdentifier(java.security.cert.X509Certificate cert)
            throws PKIException, CertificateException
    {
        if (logger.isDebugEnabled())
        {
        	logger.debug("Pobieranie SubjectKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        if (cert == null)
        {
            throw new IllegalArgumentException("'cert' mustn't be null");
        }
        try
        {
            // Returns null when there is no SKI, which makes matchesSubjectKeyIdentifier fall back
            // to generated identifiers.
            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) CertificateUtils.
                    convert(cert).getExtension(SubjectKeyIdentifier.oid);

            if (logger.isDebugEnabled())
            {
            	logger.debug("Odczytano SKI. SKI: " + ski + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            
            return ski;
        }
        catch (X509ExtensionInitException e)
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "Nie można odczytać rozszerzenia 'SubjectKeyIdentifier' (cert: " +
            		CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
    }
    
    
    /**
     * Sprawdza, czy podpis pod certyfikatem cert daje się zweryfikować
     * kluczem publicznym certyfikatu potentialIssuer
     * @param cert certyfikat, którego podpis jest weryfikowany
     * @param potentialIssuer certyfikat, którego klucz publiczny służy do weryfikacji
     * @return true jeżeli podpis jest poprawny, false w przypadku błędu weryfikacji podpisu
     * @throws CertificateException 
     */
    public static boolean isSignedBy(java.security.cert.X509Certificate cert, java.security.cert.X509Certificate potentialIssuer) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException
    {
    	boolean ret = false;
    	try {
        	// Only SignatureException is mapped to false. Key, provider, algorithm and certificate
        	// errors reach the caller.
        	cert.verify(potentialIssuer.getPublicKey());
    	} catch (SignatureException e) {
    		logger.error("Błąd weryfikacji podpisu pod certyfikatem!", e);
    		return false;
    	}
    	ret = true;
    	
    	return ret;
    }

	/**
	 * Sprawdza, czy certyfikat potentialIssuer mógł być wystawcą certyfikatu cert.
	 * Pod uwagę brane są pola issuer i subject, rozszerzenie AuthorityKeyIdentifier,
	 * uprawnienia wystawcy do podpisywania certyfikatów oraz podpis pod certyfikatem.
	 * @param potentialIssuer certyfikat, który może być wystawcą
	 * @param cert certyfikat, którego wystawcą może być potentialIssuer
	 * @return true jeżeli potentialIssuer jest wystawcą cert
	 */
	public static boolean isLegalIssuer(
		java.security.cert.X509Certificate potentialIssuer,
		java.security.cert.X509Certificate cert)
	throws
    PKIException,
	InvalidKeyException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	CertificateException,
	CodingException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Sprawdzanie czy certyfikat jest " +
				"wystawcą drugiego certyfikatu " +
				"(potentialIssuer: " +
				CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer)
					+ "; cert: " +
				CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
        
        if (potentialIssuer == null)
            throw new IllegalArgumentException("'potentialIssuer' mustn't be null");
        else if (cert == null)
            throw new IllegalArgumentException("'cert' mustn't be null");

        boolean result = false;
        
        // The name comparison runs first so that the AKI, permission and signature checks,
        // including signature verification, only run for a candidate with the right name.
        if (PrincipalUtils.equals(
                cert.getIssuerX500Principal(), 
                potentialIssuer.getSubjectX500Principal()
                ))
        {
            // With an AKI, a mismatch stops the check. Without one, the same permission and
            // signature checks run with no key identifier evidence.
            AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
            
            if (aki != null)
            {

            	if (isAkiMatched(aki, potentialIssuer) == true)
            	{
                    // A self-issued CA whose own AKI points elsewhere is refused as an issuer; the
                    // signature is verified only after the cheaper checks pass.
                    if (canSignCerts(potentialIssuer) && (false == isSelfSignedIntermediateCa(potentialIssuer)) && 
                    		isSignedBy(cert, potentialIssuer))
							   result = true;
            	}
            }
            else
            {
            	if (canSignCerts(potentialIssuer) && (false == isSelfSignedIntermediateCa(potentialIssuer)) && isSignedBy(cert, potentialIssuer))
	                    result = true;
            }
        }
		if(logger.isDebugEnabled()) logger.debug("'potentialIssuer' " + (result? "" : "NIE ") + "jest wystawcą 'cert' (" +
				"potentialIssuer: " +
				CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer) +
				"; cert: " +
				CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        return result;
    }
    
    
    /**
     * Sprawdza czy certyfikat jest samowystawionym certyfikatem pośredniego CA,
     * tzn. jest samowystawiony, może podpisywać certyfikaty, a jego AKI nie pasuje
     * do niego samego.
     * @param cert certyfikat
     * @return true jeżeli cert jest samopodpisanym certyfikatem pośredniego CA, false w przeciwnym przypadku
     */
    private static boolean isSelfSignedIntermediateCa(java.security.cert.X509Certificate cert)
    throws CertificateException, PKIException, CodingException
    {
        boolean selfSigned = false;
        
        // canSignCerts runs before the AKI read, so a non-CA self-issued certificate is never
        // classified here.
        if (isSelfIssued(cert) && canSignCerts(cert))
        {
            AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
            
            // A certificate with no AKI is not counted as an intermediate, since nothing shows
            // that another key issued it.
            if (aki != null && !isAkiMatched(aki, cert))
            {
                selfSigned = true;
            }
        }

        if (selfSigned)
        {
        	logger.debug("certyfikat jest samopodpisanym certyfikatem pośredniego CA (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        else
        {
        	logger.debug("certyfikat nie jest samopodpisanym certyfikatem pośredniego CA (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
        
        return selfSigned;
    }

    /**
     * Sprawdza, czy certyfikat pozwala na używanie go do podpisu cyfrowego
     * @param cert certyfikat
     * @return true cert daje to prawo
     * @throws CertificateException wyjątek zgłaszany w razie błędów przy analizie certyfikatu
     * @throws PKIException
     */
    public static boolean isForDigitalSignature(java.security.cert.X509Certificate cert) throws CertificateException, PKIException
    {
        boolean isItForDigSign = false;
        X509Certificate cert2 = CertificateUtils.convert(cert);
        boolean[] keyUsageArray = cert2.getKeyUsage();
        
        //indeks 0 - digitalSignature
        if(BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage")))
        {
        	if(null != keyUsageArray && keyUsageArray[0])
        		return true;
        }
        
        // A missing KeyUsage counts as allowing digitalSignature; the final answer then depends on
        // EKU.
        if (null == keyUsageArray || keyUsageArray[0])
        {
            isItForDigSign = allowsDigitalSignature(cert); 
        }

        return isItForDigSign;
    }
    
    
    /**
     * Sprawdza, czy certyfikat pozwala na używanie go do wystawiania
     * znaczników czasu (TSA). Wymagane jest odpowiednie rozszerzenie
     * extendedKeyUsage, a keyUsage nie może zawierać flag innych niż
     * digitalSignature i nonRepudiation. Dla kwalifikowanego TSA wymagana
     * jest flaga nonRepudiation.
     * @param cert certyfikat
     * @param requireQualified czy certyfikat ma służyć kwalifikowanemu TSA
     * @return true jeżeli certyfikat może służyć do realizacji TSA
     * @throws CertificateException wyjątek zgłaszany w przypadku błędu przy dekodowaniu
     * certyfikatu
     */
    public static boolean isTsa(java.security.cert.X509Certificate cert, boolean requireQualified) throws CertificateException
    {
        boolean isItTSACert = false;

        X509Certificate xCert = CertificateUtils.convert(cert);
        
        //jeśli wyłaczone sprawdzanie to zawsze uznawane, że certyfikat jest OK
        if(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck").trim().equals("true"))
            return true;
        
        // The EKU requirements are checked before KeyUsage; a failure here returns before KeyUsage
        // is read.
        if(false == isForTimeStamping(xCert))
            return false;
        
        KeyUsage keyUsage = null;
        
        try
        {
            keyUsage = (KeyUsage)xCert.getExtension(KeyUsage.oid);
        }
        catch (X509ExtensionInitException e)
        {
            logger.debug("nie można odczytać 'keyUsage'", e);
            isItTSACert = false;
            return isItTSACert;
        }


        
        // Only digitalSignature and nonRepudiation may be set. A missing KeyUsage passes this
        // step.
        if(null != keyUsage &&
            (keyUsage.isSet(KeyUsage.decipherOnly) ||
             keyUsage.isSet(KeyUsage.cRLSign) ||
             keyUsage.isSet(KeyUsage.keyAgreement) ||
             keyUsage.isSet(KeyUsage.dataEncipherment) ||
             keyUsage.isSet(KeyUsage.keyEncipherment) ||
             keyUsage.isSet(KeyUsage.keyCertSign) ||
             keyUsage.isSet(KeyUsage.encipherOnly)))
        {
            logger.info("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla TSA (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
            return false;
        }
        else
        {
            isItTSACert = true;
        }

        // A qualified TSA needs an explicit nonRepudiation bit, so a certificate with no KeyUsage
        // fails only in qualified mode.
        if (requireQualified && (null == keyUsage || !keyUsage.isSet(KeyUsage.nonRepudiation)))
        {
            isItTSACert = false;
            logger.info("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla kwalifikowanego TSA - brak flagi 'nonRepudiation' (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }
		else
			logger.info("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla " + (requireQualified ? "kwalifikowanego " : "niekwalifikowanego ") + "TSA (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

        return isItTSACert;
    }
    
    
    /**
     * Sprawdza, czy certyfikat pozwala na podpisywanie odpowiedzi OCSP
     * @param cert certyfikat
     * @return true jeżeli certyfikat pozwala na podpisywanie odpowiedzi OCSP
     * @throws CertificateException wyjątek wyrzucany w razie błędu dekodowania certyfikatu
     */
    public static boolean isOCSP(java.security.cert.X509Certificate cert) throws CertificateException
    {
        X509Certificate x509Cert = CertificateUtils.convert(cert);

        String prop = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableOcspSigningCertUsageCheck");

        //jeśli wyłaczone sprawdzanie to zawsze uznawane, że certyfikat jest OK
        if(prop != null && prop.trim().equals("true"))
            return true;
        
        if(false == isForOCSPSigning(x509Cert))
        {
            return false;
        }

        KeyUsage keyUsage = null;

        try
        {
            keyUsage = (KeyUsage)x509Cert.getExtension(KeyUsage.oid);
        }
        catch (X509ExtensionInitException e)
        {
            logger.debug("nie można odczytać 'keyUsage'", e);
            return false;
        }
        
        
        // At least one of nonRepudiation or digitalSignature must be set. Other bits are allowed
        // alongside them, and a missing KeyUsage passes.
        if(null != keyUsage && !(keyUsage.isSet(KeyUsage.nonRepudiation) ||
        	keyUsage.isSet(KeyUsage.digitalSignature)))
        {
            logger.info("Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla OCSP (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
            return false;
        }

        logger.info("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla OCSP (cert:" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

        return true;
    }

}
