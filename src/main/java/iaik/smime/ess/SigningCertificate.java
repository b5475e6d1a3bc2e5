package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * This class implements the ESS SigningCertificate attribute (RFC 2634, section 5.4).
 *
 * <pre>
 * SigningCertificate ::=  SEQUENCE {
 *   certs        SEQUENCE OF ESSCertID,
 *   policies     SEQUENCE OF PolicyInformation OPTIONAL }
 * </pre>
 * The first ESSCertID identifies the signer certificate; further ones may identify the
 * certificates of its chain.
 */
public class SigningCertificate extends ESSAttributeValue {

  static Class selfClass;

  /**
   * The ObjectID of this attribute: id-aa-signingCertificate.
   */
  public static final ObjectID oid = ObjectID.signingCertificate;

  static {
    Attribute.register(oid, selfClass != null ? selfClass
                                             : (selfClass = classForName("iaik.smime.ess.SigningCertificate")));
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ESSCertID[] certIDs;
  PolicyInformation[] policies;

  /**
   * Creates the cert ID of the version this attribute uses for the given certificate.
   */
  ESSCertID createCertID(Certificate cert, boolean includeIssuerSerial)
      throws CertificateException, NoSuchAlgorithmException {
    return new ESSCertID(cert, includeIssuerSerial);
  }

  /**
   * Decodes a cert ID of the version this attribute uses.
   */
  ESSCertID decodeCertID(ASN1Object obj) throws CodingException {
    return new ESSCertID(obj);
  }

  /**
   * Returns the cert IDs; the first identifies the signer certificate.
   */
  public ESSCertID[] getESSCertIDs() {
    return certIDs;
  }

  /**
   * Tells whether the given certificate is the one identified by the first cert ID, i.e. the
   * signer certificate.
   *
   * @exception NoSuchAlgorithmException if the hash algorithm of the cert ID is not supported
   */
  public boolean isSignerCertificate(X509Certificate cert) throws NoSuchAlgorithmException {
    if (cert == null || certIDs == null || certIDs.length == 0) {
      return false;
    }
    return certIDs[0].identifiesCert(cert);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public boolean multipleAllowed() {
    return false;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 2) {
      throw new CodingException("Invalid " + getClass().getName() + " encoding!");
    }
    ASN1Object certs = obj.getComponentAt(0);
    if (!certs.isA(ASN.SEQUENCE)) {
      throw new CodingException("Invalid certs encoding!");
    }
    ESSCertID[] ids = new ESSCertID[certs.countComponents()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = decodeCertID(certs.getComponentAt(i));
    }
    PolicyInformation[] pols = null;
    if (obj.countComponents() == 2) {
      ASN1Object policySeq = obj.getComponentAt(1);
      pols = new PolicyInformation[policySeq.countComponents()];
      for (int i = 0; i < pols.length; i++) {
        pols[i] = new PolicyInformation(policySeq.getComponentAt(i));
      }
    }
    certIDs = ids;
    policies = pols;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    SEQUENCE certs = new SEQUENCE();
    for (int i = 0; i < certIDs.length; i++) {
      certs.addComponent(certIDs[i].toASN1Object());
    }
    seq.addComponent(certs);
    if (policies != null && policies.length > 0) {
      SEQUENCE pols = new SEQUENCE();
      for (int i = 0; i < policies.length; i++) {
        pols.addComponent(policies[i].toASN1Object());
      }
      seq.addComponent(pols);
    }
    return seq;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    SigningCertificate other = (SigningCertificate) obj;
    return java.util.Arrays.equals(certIDs, other.certIDs);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (certIDs != null) {
      for (int i = 0; i < certIDs.length; i++) {
        sb.append("ESSCertID ").append(i + 1).append(":\n").append(certIDs[i]);
      }
    }
    if (policies != null) {
      for (int i = 0; i < policies.length; i++) {
        sb.append("Policy: ").append(policies[i]).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Creates a SigningCertificate identifying the given certificates, the signer certificate
   * first.
   *
   * @param certs the certificates, the signer certificate first
   * @param includeIssuerSerial whether to include the IssuerSerial in the cert IDs
   * @exception CertificateException if a certificate cannot be encoded
   * @exception NoSuchAlgorithmException if the hash algorithm is not supported
   */
  public SigningCertificate(Certificate[] certs, boolean includeIssuerSerial)
      throws CertificateException, NoSuchAlgorithmException {
    if (certs == null || certs.length == 0) {
      throw new IllegalArgumentException("At least the signer certificate is required!");
    }
    certIDs = new ESSCertID[certs.length];
    for (int i = 0; i < certs.length; i++) {
      certIDs[i] = createCertID(certs[i], includeIssuerSerial);
    }
  }

  /**
   * Creates a SigningCertificate from its ASN.1 encoding.
   */
  public SigningCertificate(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates an empty SigningCertificate, to be filled by decode.
   */
  public SigningCertificate() {
  }
}
