package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The revocation information of a SignedData or OriginatorInfo: X.509 CRLs and other
 * revocation info formats.
 * <pre>
 * RevocationInfoChoices ::= SET OF RevocationInfoChoice
 * RevocationInfoChoice ::= CHOICE {
 *   crl CertificateList,
 *   other [1] IMPLICIT OtherRevocationInfoFormat }
 * </pre>
 */
public class RevocationInfoChoices {

  /** the X509CRLs and OtherRevocationInfos, in order */
  private Vector revocationInfos_ = new Vector();

  /**
   * Creates an empty RevocationInfoChoices.
   */
  public RevocationInfoChoices() {
  }

  /**
   * Parses a RevocationInfoChoices (SET OF RevocationInfoChoice) from the given stream.
   *
   * @param in the stream to read from; the next element must be a SET (e.g. an implicitly tagged
   *          one whose tag has been replaced by SET)
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid
   */
  public RevocationInfoChoices(InputStream in) throws IOException, CMSParsingException {
    decode(in);
  }

  /**
   * Parses a RevocationInfoChoices from the given stream.
   *
   * @param in the stream to read from
   * @exception IOException if reading fails
   * @exception CMSParsingException if the encoding is invalid
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    ASN1Object set;
    try {
      set = DerCoder.decode(in);
    } catch (CodingException e) {
      throw new CMSParsingException("Error parsing RevocationInfoChoices: " + e.getMessage());
    }
    decode(set);
  }

  /**
   * Reads the revocation infos from the given SET.
   *
   * @param set the RevocationInfoChoices as ASN.1 SET
   * @exception CMSParsingException if the structure is invalid
   */
  public void decode(ASN1Object set) throws CMSParsingException {
    if (!set.isA(ASN.SET)) {
      throw new CMSParsingException("Invalid RevocationInfoChoices: SET expected!");
    }
    revocationInfos_.removeAllElements();
    for (int i = 0; i < set.countComponents(); i++) {
      try {
        ASN1Object choice = set.getComponentAt(i);
        if (choice.isA(ASN.SEQUENCE)) {
          revocationInfos_.addElement(new X509CRL(choice));
        } else if (choice.isA(ASN.CON_SPEC) && choice.getAsnType().getTag() == 1) {
          ASN1Object other = ((CON_SPEC) choice).forceImplicitlyTagged(ASN.SEQUENCE);
          if (other.countComponents() != 2 || !(other.getComponentAt(0) instanceof ObjectID)) {
            throw new CMSParsingException("Invalid OtherRevocationInfoFormat!");
          }
          ObjectID format = (ObjectID) other.getComponentAt(0);
          revocationInfos_.addElement(new OtherRevocationInfo(format,
              new ByteArrayInputStream(DerCoder.encode(other.getComponentAt(1)))));
        } else {
          throw new CMSParsingException("Invalid RevocationInfoChoice: " + choice.getAsnType());
        }
      } catch (CRLException e) {
        throw new CMSParsingException("Error parsing CRL: " + e.getMessage());
      } catch (CodingException e) {
        throw new CMSParsingException("Error parsing revocation info: " + e.getMessage());
      }
    }
  }

  /**
   * Returns the revocation infos as ASN.1 SET OF RevocationInfoChoice.
   *
   * @exception CodingException if a revocation info cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    SET set = new SET(true);
    for (Enumeration e = revocationInfos_.elements(); e.hasMoreElements();) {
      Object info = e.nextElement();
      if (info instanceof X509CRL) {
        set.addComponent(((X509CRL) info).toASN1Object());
      } else if (info instanceof OtherRevocationInfo) {
        OtherRevocationInfo other = (OtherRevocationInfo) info;
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(other.getOtherRevInfoFormat());
        seq.addComponent(other.toASN1Object());
        set.addComponent(new CON_SPEC(1, seq, true));
      } else {
        throw new CodingException("Unknown revocation info type: " + info.getClass().getName());
      }
    }
    return set;
  }

  /**
   * Replaces the revocation infos by the given CRLs.
   */
  public void setRevocationInfos(CRL[] crls) {
    revocationInfos_.removeAllElements();
    addRevocationInfos(crls);
  }

  /**
   * Adds the given CRLs (X509CRLs or OtherRevocationInfos).
   */
  public void addRevocationInfos(CRL[] crls) {
    if (crls != null) {
      for (int i = 0; i < crls.length; i++) {
        addRevocationInfo(crls[i]);
      }
    }
  }

  /**
   * Adds a CRL (an iaik X509CRL, another X.509 CRL, which is converted, or an
   * OtherRevocationInfo).
   */
  public void addRevocationInfo(CRL crl) {
    if ((crl instanceof X509CRL) || (crl instanceof OtherRevocationInfo)) {
      revocationInfos_.addElement(crl);
    } else if (crl instanceof java.security.cert.X509CRL) {
      try {
        revocationInfos_.addElement(new X509CRL(((java.security.cert.X509CRL) crl).getEncoded()));
      } catch (CRLException e) {
        throw new IllegalArgumentException("Cannot convert CRL: " + e.getMessage());
      }
    } else {
      throw new IllegalArgumentException("Only X.509 CRLs or OtherRevocationInfos are allowed!");
    }
  }

  /**
   * Removes all revocation infos.
   */
  public void removeAllRevocationInfos() {
    revocationInfos_.removeAllElements();
  }

  /**
   * Returns all revocation infos.
   */
  public CRL[] getRevocationInfos() {
    CRL[] result = new CRL[revocationInfos_.size()];
    revocationInfos_.copyInto(result);
    return result;
  }

  /**
   * Returns the X.509 CRLs; an empty array if there are none.
   */
  public X509CRL[] getX509CRLs() {
    Vector v = new Vector();
    for (Enumeration e = revocationInfos_.elements(); e.hasMoreElements();) {
      Object info = e.nextElement();
      if (info instanceof X509CRL) {
        v.addElement(info);
      }
    }
    X509CRL[] result = new X509CRL[v.size()];
    v.copyInto(result);
    return result;
  }

  /**
   * Returns the revocation infos of other format.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    Vector v = new Vector();
    for (Enumeration e = revocationInfos_.elements(); e.hasMoreElements();) {
      Object info = e.nextElement();
      if (info instanceof OtherRevocationInfo) {
        v.addElement(info);
      }
    }
    OtherRevocationInfo[] result = new OtherRevocationInfo[v.size()];
    v.copyInto(result);
    return result;
  }

  /**
   * Returns true if revocation infos of other format are included.
   */
  public boolean containsOtherRevocationInfos() {
    for (Enumeration e = revocationInfos_.elements(); e.hasMoreElements();) {
      if (e.nextElement() instanceof OtherRevocationInfo) {
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return revocationInfos_.isEmpty();
  }

  public String toString() {
    return "RevocationInfos: " + revocationInfos_.size() + " -- " + getOtherRevocationInfos().length
        + " other revocation info(s)\n";
  }
}
