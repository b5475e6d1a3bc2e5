package pl.pelritec.procertum.util.certpolicies;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.certpolicies.exceptions.CertPoliciesException;

/**
 * Checks that every certificate on a certification path carries at least one policy from a running
 * allowed set, narrowing that set certificate by certificate from the root down.
 */
public class CertPoliciesProcessor {

    private final static Logger LOG = LoggerFactory.getLogger(CertPoliciesProcessor.class);
    /**
     * Domyślny zbiór (suma sum-) polityk. Jeśli ustawione ("pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet") to zbiór ten jest porównywany z zbiorami polityk w kolejnych certyfikatach ścieżki.
     */
    private static Set<String> defaultUserInitialPolicySet;

    static {
        // Reads the process-wide default once at class load; a read failure is only logged and
        // leaves the default as null, meaning no policy restriction.
        final CommonProperties cp = CommonProperties.getInstance();
        String userInitialPolicySetStr = null;
        String key = "pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet";
        try {
            userInitialPolicySetStr = cp.getProperty(key);
        } catch (Exception e) {
            LOG.warn("Błąd w czasie odczytu '" + key + "' z pliku ustawień");
        }
        if (null == userInitialPolicySetStr || StringUtils.isBlank(userInitialPolicySetStr)) {
            defaultUserInitialPolicySet = null;
        } else {
            Set<String> userInitialPolicySet = new HashSet<String>();
            // Comma-separated OIDs; blank entries are skipped and the rest trimmed, so "1.2.3,
            // ,4.5" yields {1.2.3, 4.5}. If nothing remains the default becomes null rather than
            // an empty set, since an empty set would reject every certificate.
            for (String policyOid : StringUtils.split(userInitialPolicySetStr, ",")) {
                if (StringUtils.isBlank(policyOid)) {
                    continue;
                }
                userInitialPolicySet.add(policyOid.trim());
            }
            if (userInitialPolicySet.isEmpty()) {
                userInitialPolicySet = null;
            }
            defaultUserInitialPolicySet = userInitialPolicySet;
        }
        LOG.info(key + " = " + defaultUserInitialPolicySet);
    }

    /**
     * Suma polityk, z którymi nazwane, suma sum-, są polityki certyfikatu użytkownika.
     * Wszystkie polityki certyfikatów na ścieżce certyfikacji muszą zawierać się w zbiorze userInitialPolicySet
     */
    private Set<String> userInitialPolicySet;

    /**
     * Every new instance shares the static default set by reference, not a copy, so changing the
     * returned set changes the default for later instances too.
     */
    public CertPoliciesProcessor() {
        setUserInitialPolicySet(defaultUserInitialPolicySet);
    }

    /**
     * Zwraca zbiór polityk (OID polityk w postaci Stringów) dla certyfikatu użytkownika. Jeśli null to uznajemy, iż certyfikat użytkownika nie wprowadza ograniczeń z punktu widzenia polityk.
     * @return
     */
    public Set<String> getUserInitialPolicySet() {
        return userInitialPolicySet;
    }

    /**
     * Ustawia zbiór polityk (OID polityk w postaci Stringów) dla certyfikatu użytkownika. Jeśli null to uznajemy, iż certyfikat użytkownika nie wprowadza ograniczeń z punktu widzenia polityk.
     * @param userInitialPolicySet
     */
    public void setUserInitialPolicySet(Set<String> userInitialPolicySet) {
        this.userInitialPolicySet = userInitialPolicySet;
    }

    /**
     * Sprawdza czy polityki certyfikatów na certPath zawierają się w zbiorze {@link #getUserInitialPolicySet()}
     *
     * @param certPath
     * @throws CertPoliciesException
     * @throws CertificateException
     */
    public void checkPoliciesInPath(CertificationPath certPath) throws CertPoliciesException, CertificateException {
        if (null == certPath) {
            throw new IllegalArgumentException("'certPath' mustn't be null");
        }
        Vector<X509Certificate> certificationPathVector = certPath.getPath();
        if (certificationPathVector.isEmpty()) {
            throw new IllegalArgumentException("'certPath' mustn't be empty");
        }

        // Suma sum polityk
        Set<String> policySumOfSums = getUserInitialPolicySet();
        // Walks from the last element down to index 0, because index 0 holds the verified end
        // certificate; the issuer side is checked first and the set only shrinks on the way down.
        for (int i = certificationPathVector.size(); i > 0; i--) { // Lecimy od tyłu, bo certPath zawiera certVerified na pozycji 0
            X509Certificate certificate = certificationPathVector.get(i - 1);

            // Sprawdzamy czy polityki certyfikatu zawierają się w sumie sum:
            checkPoliciesMatch(certificate, policySumOfSums);

            // Obliczamy nową sumę sum:
            policySumOfSums = intersectPolicies(certificate, policySumOfSums);
        }
    }

    /**
     * Zwraca zbiór polityk (OID-y) wchodzące jednocześnie w skład zbioru certifiacte.getPolicies() i zbioru policies
     * @param certificate
     * @param policies
     * @return
     * @throws CertificateException
     */
    private Set<String> intersectPolicies(X509Certificate certificate, Set<String> policies) throws CertificateException {
        // Returns the input set unchanged when it is null, when the certificate has no policies
        // extension, or when it asserts anyPolicy; otherwise returns only the OIDs found in both.
        // The result may be empty, and an empty set makes the next checkPoliciesMatch throw for
        // any certificate without anyPolicy.
        Vector<String> policiesOids = Certs.getPoliciesOID(CertificateUtils.convert(certificate));
        if (null == policiesOids || null == policies || policiesOids.contains(ObjectID.anyPolicy.getID())) {
            // Certyfikat końcowy lub jego wystawca może zawierać nieograniczone polityki (anyPolicy)
            return policies;
        }
        Set<String> result = new HashSet<String>();
        for (String policyOid : policiesOids) {
            if (policies.contains(policyOid)) {
                result.add(policyOid);
            }
        }
        return result;
    }

    /**
     *
     * @param certificate
     * @param policies
     * @throws CertPoliciesException jeśli żadna polityka certyfikatu nie zawiera się, zbiorze policies
     * @throws CertificateException
     */
    private void checkPoliciesMatch(X509Certificate certificate, Set<String> policies) throws CertPoliciesException, CertificateException {

        // A null set means no restriction, so once the running set is null it stays null and the
        // whole path passes.
        if (null == policies) {
            // Jeśli zbiór dozwolonych polityk jest null - zakładamy, że certyfikat użytkownika nie wprowadza ograniczeń z punktu widzenia polityk
            return;
        }

        // Never null in practice, because a missing or empty policy list is replaced by anyPolicy.
        Vector<String> policiesOidsOrAnyPolicy = getPoliciesOidsOrAnyPolicy(CertificateUtils.convert(certificate));
        if (null == policiesOidsOrAnyPolicy) {
            // Certyfikat końcowy lub jego wystawca może zawierać nieograniczone polityki (anyPolicy)
            return;
        }

        for (String policyOid : policiesOidsOrAnyPolicy) {
            // One matching OID is enough. anyPolicy in the certificate always matches, including a
            // certificate with no policies.
            if (policies.contains(policyOid) || policyOid.equals(ObjectID.anyPolicy.getID())) {
                return; // Przynajmniej jedna polityka certyfikatu zawiera sie w zbiorze policies
            }
        }
        throw new CertPoliciesException(PKIErrorCode.CERT_POLICY_DOES_NOT_MATCH_TRUSTED_POLICIES, CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
    }

    /**
     * Zwraca OID-y polityk certyfikatu.
     *
     * Jeśli certyfikat nie zawiera żadnej polityki, zwracany jest wektor zawierający OID anyPolicy.
     * @param certificate
     * @return
     */
    private Vector<String> getPoliciesOidsOrAnyPolicy(iaik.x509.X509Certificate certificate) {
        // A missing or empty policy list is turned into a one-element list holding anyPolicy; a
        // non-empty list is returned as obtained.
        Vector<String> policies = Certs.getPoliciesOID(certificate);
        if (policies == null) {
            policies = new Vector<String>();
        }

        if (policies.isEmpty()) {
            // TODO Czy nie powinniśmy bazować na rozszerzeniu "iaik.asn1.structures.PolicyMappings psuperPolicies;" ??? Tylko policies.getInhibitAnyPolicy();
            // TODO Nie wiemy czy trzeba sprawdzać czy jest anyPolicy, bo moze jest dla niego mapowanie, albo np. nie ma w ogule kwalifikatora !!!

            policies.add(ObjectID.anyPolicy.getID()); // Certyfikat końcowy może zawierać nieograniczone polityki certyfikacji
        }
        return policies;
    }
}
