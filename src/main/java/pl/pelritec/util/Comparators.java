/*
 * Orders certificates, given either as X509Certificate or as CertificateEntry wrappers, first by
 * subject friendly name compared with a locale-aware Collator and then by serial number. The
 * static factory returns a comparator using the default locale and PRIMARY strength. The nested
 * class can also be built with an explicit locale and strength, and each instance keeps its own
 * Collator, configured once in the constructor.
 */
package pl.pelritec.util;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class Comparators {
	/**
	 * Zwraca komparator porównujący certyfikaty po polu <poleNazwy>+<numerSeryjny> certyfikatu
	 */
	public static Comparator<Object> getCertificateSubjectFriendlyNameComparator() {
		return new CertificateSubjectFriendlyNameAndSerialComparator();
	}

	
	/**
	 * Typed on Object so one sorted list can mix X509Certificate and CertificateEntry elements.
	 */
	public static class CertificateSubjectFriendlyNameAndSerialComparator implements Comparator<Object> {

		private Collator collator;
		
		public CertificateSubjectFriendlyNameAndSerialComparator() {
			this(Locale.getDefault());
		}
		
		public CertificateSubjectFriendlyNameAndSerialComparator(Locale locale) {
			// PRIMARY strength compares base letters only, so names such as "abc" and "ABC" tie
			// and fall through to the serial comparison.
			this(locale, Collator.PRIMARY);
		}
		
		public CertificateSubjectFriendlyNameAndSerialComparator(Locale locale, int colatorStrength) {
			collator = Collator.getInstance(locale);
			collator.setStrength(colatorStrength);
		}
		
		public int compare(Object o1, Object o2) {
			X509Certificate certificate1 = null;
			X509Certificate certificate2 = null;
			
			// A null argument fails both instanceof checks and raises IllegalArgumentException;
			// the NullPointerException below covers only an entry whose getCertificate returns
			// null.
			if(o1 instanceof X509Certificate) {
				certificate1 = (X509Certificate) o1;
			} else if(o1 instanceof CertificateEntry) {
				CertificateEntry entry = (CertificateEntry) o1;
				certificate1 = entry.getCertificate();
			} else {
				throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			}
			
			if(o2 instanceof X509Certificate) {
				certificate2 = (X509Certificate) o2;
			} else if(o2 instanceof CertificateEntry) {
				CertificateEntry entry = (CertificateEntry) o2;
				certificate2 = entry.getCertificate();
			} else {
				throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			}
		
		
			if(certificate1 == null || certificate2 == null) {
				throw new NullPointerException("Jeden lub oba certyfikaty są null");
			}
			
			String certificate1Name = CertificateInfoUtil.getSubjectFriendlyName(certificate1);
			String certificate2Name = CertificateInfoUtil.getSubjectFriendlyName(certificate2);
			
			int comparenameresult = collator.compare(certificate1Name, certificate2Name);
			if(comparenameresult != 0) {
				return comparenameresult;
			} else {
				// For tied names, serials 5 and 12 give -1; certificates equal in both name and
				// serial compare as 0.
				BigInteger serial1 = certificate1.getSerialNumber();
				BigInteger serial2 = certificate2.getSerialNumber();
				return serial1.compareTo(serial2);
			}
		}

	}
}
