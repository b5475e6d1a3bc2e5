package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa adaptująca SignaturePolicy (klasa z ETSI) do operowania na niej przy pomocy metod zdefiniowanych
 * w interfejsie PolicyInfo
 */
public class ETSIPolicyInfo implements PolicyInfo {

    /**
     * obiekt z opisem polityki podpisu
     */
    private SignaturePolicy signaturePolicy;

    /**
     * Tworzy obiekt reprezentujący daną politykę
     * @param signaturePolicy Obiekt definiujący politykę podpisu.
     * Nie może być nullem.
     * @throws IllegalArgumentException
     */
    public ETSIPolicyInfo(SignaturePolicy signaturePolicy) {

        // The adapted policy is required and is fixed for the object's lifetime.
        if (signaturePolicy == null)
            throw new IllegalArgumentException("Parameter signaturePolicy is null");

        this.signaturePolicy = signaturePolicy;
    }

    /**
     * Zwraca URL, który identyfikuje daną politykę
     * @return URL danej polityki
     */
    public String getPolicyURL() {
        String res = null;

        // The policy issuer name must be present here; this method does no null check on it.
        Enumeration names = signaturePolicy.getSignPolicyInfo().getPolicyIssuerName().getNames();

        while (names.hasMoreElements()) {

            GeneralName item = (GeneralName) names.nextElement();
            // Takes the first GeneralName of URI type and converts it with toString. Returns null if
            // no name has that type.
            if (item.getType() == GeneralName.uniformResourceIdentifier) {
                res = item.getName().toString();
                break;
            }

        }

        return res;
    }

    /**
     * Identyfikator polityki nie jest tu obsługiwany
     * @return pusty napis
     */
    public String getPolicyId() {
        // Always returns "" for this policy type, regardless of the policy content.
        return "";
    }

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatów wykorzystanych do podpisywania tokenów znacznika czasu
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Wypada jak polityka nie ma opisu getCAEnuRevReqTTS() ETSI
     */
    public int getCAEnuRevReqTTS() throws PKIException {

        // The guard covers the chain only up to TTSRevReq. Past that point, a missing caCerts
        // element would surface as a NullPointerException rather than PKIException.
        if ((signaturePolicy.getSignPolicyInfo() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null)) {

            // The value is the raw int from the policy's enuRevReq, with no range check.
            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq().getCACerts().getEnuRevReq().getEnuRevReq();
        } else {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::caCerts");
        }
    }

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatu końcowego wykorzystanego do podpisywania tokenów znacznika czasu
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Wypada jak polityka nie ma opisu getEndEnuRevReqTTS z ETSI
     */
    public int getEndEnuRevReqTTS() throws PKIException {

        // Same guard as getCAEnuRevReqTTS, but this reads endCertRevReq.
        if ((signaturePolicy.getSignPolicyInfo() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq() != null)) {

            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        } else {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TimestampTrustCondition::ttsRevReq::endCertRevReq");
        }
    }

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatów wykorzystanych do podpisywania formularzy
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Wypada jak polityka nie ma opisu getCAEnuRevReqSigner() z ETSI
     */
    public int getCAEnuRevReqSigner() throws PKIException {

        // Same pattern for the signer: the guard stops at signerRevReq, and a missing parts of the
        // chain raises PKIException.
        if ((signaturePolicy.getSignPolicyInfo() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null)) {

            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq().getCACerts().getEnuRevReq().getEnuRevReq();
        } else {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::signerRevReq::caCerts");
        }
    }

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatu końcowego wykorzystanego do podpisywania formularzy
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Wypada jak polityka nie ma opisu getEndEnuRevReqSigner() z ETSI
     */
    public int getEndEnuRevReqSigner() throws PKIException {

        // Same guard as getCAEnuRevReqSigner, but this reads endCertRevReq.
        if ((signaturePolicy.getSignPolicyInfo() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() != null)
                && (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq() != null)) {

            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerRevReq().getEndCertRevReq().getEnuRevReq().getEnuRevReq();
        } else {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SigningCertTrustCondition::signerRevReq::endCertRevReq");
        }
    }

    /**
     * Metoda wyznacza to czy atrybut ma być obecny w PKCS7
     * @param targetObjectID OID szukanego atrybutu
     * @return <code>true</code> jeśli atrybut ma być wykorzystany w składni PKCS7 i
     * <code>false</code> jeśli atrybut nie powinien znaleźć się w składni PKCS7
     */
    public boolean isSignedPropertyRequired(ObjectID targetObjectID) {

        // The whole chain down to mandatedSignedAttr is assumed present and is not null-checked.
        // Unlike the interface, this method declares no PKIException.
        Enumeration mandatedSigAttrs = this.signaturePolicy.getSignPolicyInfo()
                .getSignatureValidationPolicy()
                .getCommonRules().getSignerAndVerifierRules()
                .getSignerRules().getMandatedSignedAttr().getObjectsIDs().elements();

        while (mandatedSigAttrs.hasMoreElements()) {
            ObjectID elem = (ObjectID) mandatedSigAttrs.nextElement();

            // Stops at the first equal OID, so duplicates in the policy do not matter.
            if (targetObjectID.equals(elem)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Metoda pobiera listę wymaganych atrybutów podpisu
     * @return kolekcja obiektów typu ObjectID identyfikatorów atrybutów podpisu
     */
    @SuppressWarnings("unchecked")
    public Collection<ObjectID> getMandatedSignedAttr() {
        // Returns the policy's own collection, cast without copying here, so callers modifying it
        // would change the policy view.
        return ((Collection<ObjectID>)this.signaturePolicy.getSignPolicyInfo()
                .getSignatureValidationPolicy()
                .getCommonRules().getSignerAndVerifierRules()
                .getSignerRules().getMandatedSignedAttr().getObjectsIDs());
    }

    /**
     * Metoda zwraca listę certyfikatów-korzeni łańcuchów certyfikacji do certyfikatu końcowego
     * <strong>podpisującego dokument</strong>
     * @return lista certyfikatów zaufanych podpisującemu
     * @throws PKIException Jeśli jakaś rzecz była nieobecna
     */
    public Collection<X509Certificate> getSignerTrustPoints() throws PKIException {

        // Every level down to the trust point vector must exist; a signer policy without trust
        // trees is an error, not an empty result.
        if ((signaturePolicy.getSignPolicyInfo() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition().getSignerTrustTrees().getCertificateTrustPoints() == null)) {

            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "signerTrustTrees-CertificateTrustTrees-trustpoint");

        }

        Vector certificateTrustPoints = this.signaturePolicy
                .getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
                .getSigningCertTrustCondition()
                .getSignerTrustTrees().getCertificateTrustPoints();

        ArrayList<X509Certificate> targetCerts = new ArrayList<X509Certificate>(certificateTrustPoints.size());

        for (Object aCertificateTrustPoints : certificateTrustPoints) {
            CertificateTrustPoint certificateTrustPoint = (CertificateTrustPoint) aCertificateTrustPoints;

            // Null entries in the vector are skipped silently. An entry present but holding no
            // certificate fails the whole call.
            if (null != certificateTrustPoint) {

                iaik.x509.X509Certificate trustPoint = certificateTrustPoint.getTrustPoint();
                if (null != trustPoint) {
                    // iaik.x509.X509Certificate is added directly, because the list is typed to
                    // java.security.cert.X509Certificate.
                    targetCerts.add(trustPoint);
                } else {
                    throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "signerTrustTrees-CertificateTrustTrees-trustpoint");
                }
            }
        }

        return targetCerts;
    }

    /**
     * Metoda zwraca listę certyfikatów-korzeni łańcuchów certyfikacji do certyfikatu
     * <strong>znacznika czasu</strong>.
     * @return lista certyfikatów zaufanych znacznika czasu lub <code>null</code> w przypadku gdy
     * polityka nie określa drzew zaufania znacznika czasu.
     * @throws PKIException Jeśli jakaś rzecz była nieobecna
     */
    public Collection<X509Certificate> getTtsTrustPoints() throws PKIException {

        // trustPointy certyfikatów znaczników czasu
        if ((signaturePolicy.getSignPolicyInfo() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null)) {

            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsTrustTrees-CertificateTrustTrees-trustpoint");

        }

        if ((signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getTTSCertifcateTrustTrees().getCertificateTrustPoints() == null)) {

            // null rather than an empty list signals that the policy defines no TSA trust trees,
            // as the interface documents.
            return null;

        }

        Vector certificateTrustPoints = signaturePolicy
                .getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
                .getTimestampTrustCondition()
                .getTTSCertifcateTrustTrees().getCertificateTrustPoints();

        ArrayList<X509Certificate> targetCerts = new ArrayList<X509Certificate>(certificateTrustPoints.size());

        for (Object aCertificateTrustPoints1 : certificateTrustPoints) {
            CertificateTrustPoint certificateTrustPoint = (CertificateTrustPoint) aCertificateTrustPoints1;

            // Same rules as for signer trust points: null entries are skipped, and entries without
            // a certificate throw.
            if (null != certificateTrustPoint) {

                iaik.x509.X509Certificate trustPoint = certificateTrustPoint.getTrustPoint();
                if (null != trustPoint) {
                    targetCerts.add(trustPoint);
                } else {
                    throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsTrustTrees-CertificateTrustTrees-trustpoint");
                }
            }
        }

        return targetCerts;
    }

    /**
     * Opóźnienie uaktualniania listy CRL. Dla tokenów czasowych
     * @return oszacowanie ile czasu powinno się czekać po emisji tokenu, żeby jego status odwołania pochodził z listy CRL, która ma
     * odpowiednik ze statusem odwołania w momencie jego generowania.
     * <code>null</code> oznacza brak opisu opóźnienia w polityce.
     * @throws PKIException Jeśli wystapiły problemy z pobieraniem parametrów
     */
    public DeltaTime getCautionPeriodTTS() throws PKIException {

        // Any missing level yields null, meaning no caution period is defined. This method never
        // throws for absent fields.
        if ((signaturePolicy.getSignPolicyInfo() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition() == null)
                || (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod() == null)) {

            return null;

        } else {

            return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getTimestampTrustCondition().getCautionPeriod();

        }
    }

    /**
     * Metoda sprawdza czy polityka wymaga czegoś od deklaracji
     * @return <code>true</code> jeśli polityka zawiera deklaracje nie pustą listę deklaracji
     * (np. plik z XSD i transformacją)
     */
    public boolean hasNonEmptyCommitmentRules() throws UniETSIException {

        // Sprawdzanie czy deklaracje istnieją
        Vector commitments = PolicyInfoUtil.getCommitmentRules(this.signaturePolicy).getCommitmentRules();

        // A null commitment vector is treated as having no commitments, the same as an empty one.
        boolean hasCommitments = false;

        if (commitments != null ) {
            hasCommitments = !commitments.isEmpty();
        }

        return hasCommitments;
    }

}
