package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to represent a set of certificates (X.509 PKC and AC, "other" certificates) as used in SignedData.
 */
public class CertificateSet {

  /** The set of certificates.
   */
  private Vector certificates = new Vector();

  /** Debug mode switch.
   */
  private static boolean debug =  DebugCMS.getDebugMode() && CertificateSet.debug;

  //--------------------------------------------
  // Methods
  //--------------------------------------------

  /**
   * Returns a string representation of this class.
   * @return a string representation of this class.
   */
  public String toString() {
    // Counts are worked out on every call; for example 3 entries with one attribute certificate
    // and none of the other kind prints "Certificates: 3 -- 1 attribute certificate(s), 0 other
    // certificate(s)".
    StringBuffer buffy = new StringBuffer();
    buffy.append(new StringBuffer("Certificates: ").append(certificates.size()).toString());
    buffy.append(new StringBuffer(" -- ").append(countAttributeCertificates()).append(" attribute certificate(s), ").toString());
    buffy.append(new StringBuffer(String.valueOf(countOtherCertificates())).append(" other certificate(s)\n").toString());
    return buffy.toString();
  }

  /**
   * Encodes certificate set to an ASN.1 SET object.
   *
   * @return The ASN.1 object representation of this Certificate set.
   * @exception CodingException If problems when encoding occur.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Components are added in insertion order; a SET is used as the container.
    ConstructedType asn1 = new SET();

    Certificate cert;
    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = (Certificate)en.nextElement();

      // X.509 certificates are encoded untagged, which is how decode() tells them apart from the
      // tagged choices.
      if(cert instanceof iaik.x509.X509Certificate){
        asn1.addComponent(((iaik.x509.X509Certificate)cert).toASN1Object());
      }else if(cert instanceof AttributeCertificate){
        // Attribute certificates default to implicit tag [2]; only version 1 gets tag [1].
        // decode() accepts both tags.
        int choice = 2;

        if(((AttributeCertificate)cert).getVersion() == 1) {
          choice = 1;
        }

        asn1.addComponent(new CON_SPEC(choice, ((AttributeCertificate)cert).toASN1Object(), true));

      }else if(cert instanceof OtherCertificate){
        // Other certificates go under implicit tag [3] as a SEQUENCE of format OID and content,
        // the same layout decode() reads back.
        int tag = 3;
        OtherCertificate other = (OtherCertificate)cert;

        ConstructedType seq = new SEQUENCE();
        seq.addComponent(other.getOtherCertFormat());
        seq.addComponent(other.toASN1Object());

        asn1.addComponent(new CON_SPEC(tag, seq, true));
      }
      else{
        // Cannot be reached for entries added through addCertificate(), which checks the type
        // first.
        throw new CodingException("Unknown certificate type: "+cert.getType()+"!");
      }
    }

    return asn1;
  }

  /**
   * Removes all certificates in this class and adds the specified certificates.
   *
   * @param certificates The array of Certificate certificates to set.
   */
  public void setCertificates(Certificate[] certificates)  {
    this.certificates.removeAllElements();
    // A null array throws NullPointerException in addCertificates() after the set has already been
    // cleared.
    addCertificates(certificates);
  }

  /**
   * Removes all certificates in this class.
   */
  public void removeAllCertificates() {
    certificates.removeAllElements();
  }

  /**
   * Checks whether this CertificateSet is empty or not.
   *
   * @return true, when the set contains no certificates.
   */
  public boolean isEmpty() {
    return certificates.isEmpty();
  }

  /**
   * Looks for and returns all X509 certificates in this class.
   *
   * @return All X509 certificates in this class.
   */
  public X509Certificate[] getX509Certificates(){

    Vector v = new Vector();
    Object cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = en.nextElement();

      if(cert instanceof X509Certificate){
        v.addElement(cert);
      }
    }

    // Keeps the insertion order; returns an empty array when no X.509 certificate is present.
    X509Certificate[] x509 = new X509Certificate[v.size()];
    v.copyInto(x509);
    return x509;
  }

  /**
   * Returns the X509 certificate identified by the specified CertificateIdentifier.
   *
   * @param ci The CertificateIdentifier.
   * @return The certificate, null if not found.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier ci){
    Certificate cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = (Certificate)en.nextElement();

      // Matches on the type string rather than the class, so any entry reporting "X.509" is cast
      // to iaik X509Certificate; a null ci throws only once such an entry is found.
      if(cert.getType().equalsIgnoreCase("X.509")) {
        if(ci.identifiesCert((X509Certificate)cert)) {
          // Returns the first match in insertion order.
          return (X509Certificate)cert;
        }
      }
    }
    return null;
  }

  /**
   * Returns all certificates.
   *
   * @return All certificates as an array.
   */
  public Certificate[] getCertificates() {
    // A fresh array; changing it does not change the set.
    Certificate[] certs = new Certificate[certificates.size()];
    certificates.copyInto(certs);
    return certs;
  }

  /**
   * Returns all X.509 Attribute certificates.
   *
   * @return All attribute certificates as an array of iaik.x509.attr.AttributeCertificates.
   */
  public AttributeCertificate[] getAttributeCertificates(){

    Vector v = new Vector();
    Object cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = en.nextElement();

      if (cert instanceof AttributeCertificate) {
        v.addElement(cert);
      }
    }

    AttributeCertificate[] attCert = new AttributeCertificate[v.size()];
    v.copyInto(attCert);
    return attCert;
  }

  /**
   * Computes the attribute certificate type.
   *
   * @return 2 if this set contains an attribute certificate of version 2,
   *  1 if it contains only other attribute certificates, or 0 if it
   *  contains no attribute certificate at all.
   */
  public int getAttributeCertificateType(){

    // Returns 2 as soon as a version 2 certificate is seen; otherwise 1 if any attribute
    // certificate exists, else 0.
    int type = 0;
    Object cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = en.nextElement();

      if(cert instanceof AttributeCertificate) {
        if(((AttributeCertificate)cert).getVersion() == 2) {
          return 2;
        }
        else {
          type = 1;
        }
      }
    }
    return type;
  }

  /**
   * Updates this container of certificates with certificates from the specified stream. PKCS#6 extended certificates
   * are not supported.
   *
   * @param in The input stream containing SET of certficates.
   *
   * @exception CMSParsingException If parsing problems occur such as a PKCS#6 extended certificate.
   * @exception IOException If problems with the input stream occur.
   */
  public void decode(InputStream in) throws CMSParsingException,IOException {

    // An existing DerInputStream is reused, so its read position carries on from where the caller
    // left it.
    if(!(in instanceof DerInputStream)){
      in = new DerInputStream(in);
    }

    DerInputStream ds = ((DerInputStream)in).readSet();
    int tag = -1;
    DerInputStream cin = null;
    ObjectID oid = null;

    try{
      // nextTag() returns a negative value at the end of the SET, which ends the loop; an empty
      // SET adds nothing.
      while((tag = ds.nextTag()) > -1){
        if(ds.nextIsContextSpecific()){
          // implicitly tagged, universal SEQUENCE tag
          tag = ds.readContextSpecific(ASN.SEQUENCE.getTag());

          // Tags 1 and 2 are both parsed as AttributeCertificate, matching the two tags
          // toASN1Object() writes.
          switch(tag){
            case 0: throw new CMSParsingException("PKCS#6 extended certificates are obsolete and therefore not supported!");
            case 1:
            case 2: certificates.addElement(new AttributeCertificate(ds)); break;
            // Reads the format OID before the content, the reverse of nothing: the same order
            // toASN1Object() writes them.
            case 3: cin = ds.readSequence();
                    oid = cin.readObjectID();
                    try{
                      certificates.addElement(new OtherCertificate(oid, cin));
                    }
                    catch(CodingException ex){
                      throw new CMSParsingException("Error parsing other cert: "+ex.getMessage());
                    }
                    break;
            default: throw new CMSParsingException("Invalid implicit tag "+tag+" for CertificateChoices!");
          }

        }
        else{
          // Untagged entries are always taken to be X.509 public-key certificates.
          certificates.addElement(new X509Certificate(ds));
        }
      }
    }
    catch(CertificateException ex){throw new CMSParsingException(ex.getMessage());}
  }

  /**
   * Counts all "other certificates".
   */
  private int countOtherCertificates() {
    int ret = 0;
    Object cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = en.nextElement();

      if(cert instanceof OtherCertificate) {
        ret++;
      }
    }
    return ret;
  }

  /**
   * Counts the X.509 AC certficates in this set.
   */
  private int countAttributeCertificates() {
    int ret = 0;
    Object cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = en.nextElement();

      if(cert instanceof AttributeCertificate) {
        ret++;
      }
    }
    return ret;
  }

  /**
   * Checks whether this class contains any "other certificates".
   * @return true if this class contains some.
   */
  public boolean containsOtherCertificates(){
    Object cert = null;

    for (Enumeration en = certificates.elements(); en.hasMoreElements();) {
      cert = en.nextElement();

      if(cert instanceof OtherCertificate) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds certificates in the specified Certificate array to this CertificateSet.
   *
   * @param certs The certificates to add.
   */
  public void addCertificates(Certificate[] certs) {
    for(int i=0; i < certs.length; i++) {
      addCertificate(certs[i]);
    }
  }

  /**
   * Adds a certificate to this CertficateSet.
   *
   * @param cert an X.509 certificate, attribute certificate or other certificate.
   */
  public void addCertificate(Certificate cert) {
    // Restricts entries to the three types toASN1Object() can encode; null is rejected here with
    // the exception below.
    if(
        (cert instanceof X509Certificate) ||
        (cert instanceof AttributeCertificate) ||
        (cert instanceof OtherCertificate)
      ){
        certificates.addElement(cert);
      }
      else{
        throw new IllegalArgumentException("Only iaik.x509.X509Certificates or iaik.x509.attr.AttributeCertificates " +
                "or iaik.cms.OtherCertificates are allowed!");
      }
  }

  /**
   * Creates a new CertificateSet and initializes the internal structure
   * from the given input stream.
   *
   * @param in the InputStream to read the DER encoded representation from.
   * @exception IOException if an IO operation fails.
   * @exception CMSParsingException if parsing the ASN.1 encoding fails.
   */
  public CertificateSet(InputStream in) throws IOException, CMSParsingException {
    // Appends to the freshly created empty set.
    this();
    decode(in);
  }

  /**
   * Creates a new empty certificate set
   */
  public CertificateSet() {
  }

}
