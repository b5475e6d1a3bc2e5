package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Static helpers of the ESS classes: certificate and key conversion, mail address handling and
 * security label lookup.
 */
public class ESSUtil {

  private ESSUtil() {
  }

  /**
   * Converts the given private key into a key of the given provider (through its PKCS#8
   * encoding). If provider is null, the key is returned as it is.
   *
   * @exception GeneralSecurityException if the provider cannot handle the key
   */
  public static Key convertKey(PrivateKey key, String provider) throws GeneralSecurityException {
    if (provider == null || key == null) {
      return key;
    }
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new GeneralSecurityException("Key " + key.getAlgorithm() + " has no PKCS#8 encoding!");
    }
    KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(), provider);
    return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
  }

  /**
   * Converts the given certificate into an iaik.x509.X509Certificate.
   *
   * @exception CertificateException if the certificate cannot be encoded or parsed
   */
  public static iaik.x509.X509Certificate convertCertificate(Certificate cert)
      throws CertificateException {
    if (cert == null || cert instanceof iaik.x509.X509Certificate) {
      return (iaik.x509.X509Certificate) cert;
    }
    return new iaik.x509.X509Certificate(cert.getEncoded());
  }

  /**
   * Converts the given certificates into iaik.x509.X509Certificates.
   *
   * @exception CertificateException if a certificate cannot be encoded or parsed
   */
  public static iaik.x509.X509Certificate[] convertCertificateChain(Certificate[] certs)
      throws CertificateException {
    if (certs == null) {
      return null;
    }
    iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      result[i] = convertCertificate(certs[i]);
    }
    return result;
  }

  /**
   * Converts the given certificate into a certificate of the given provider. If provider is
   * null, the certificate is returned as it is.
   *
   * @exception GeneralSecurityException if the provider cannot parse the certificate
   */
  public static X509Certificate convertCertificate(X509Certificate cert, String provider)
      throws GeneralSecurityException {
    if (provider == null || cert == null) {
      return cert;
    }
    CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
    return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
  }

  /**
   * Converts the given certificates into certificates of the given provider. If provider is
   * null, the certificates are returned as they are.
   *
   * @exception GeneralSecurityException if the provider cannot parse a certificate
   */
  public static X509Certificate[] convertCertificateChain(X509Certificate[] certs, String provider)
      throws GeneralSecurityException {
    if (provider == null || certs == null) {
      return certs;
    }
    X509Certificate[] result = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      result[i] = convertCertificate(certs[i], provider);
    }
    return result;
  }

  /**
   * Returns the plain address of a mail address given in RFC 822 form, e.g.
   * "john@example.com" for "John Doe &lt;john@example.com&gt;".
   */
  public static String parseAddress(String address) {
    if (address == null) {
      return null;
    }
    try {
      String plain = new InternetAddress(address, false).getAddress();
      if (plain != null) {
        return plain.trim();
      }
    } catch (AddressException ex) {
      // fall back to a plain look for angle brackets below
    }
    int start = address.lastIndexOf('<');
    int end = address.lastIndexOf('>');
    if (start >= 0 && end > start) {
      return address.substring(start + 1, end).trim();
    }
    return address.trim();
  }

  /**
   * Creates GeneralNames holding the given mail address as rfc822Name.
   */
  public static GeneralNames createGeneralNames(String rfc822Address) {
    if (rfc822Address == null) {
      throw new NullPointerException("Address must not be null!");
    }
    return new GeneralNames(new GeneralName(GeneralName.rfc822Name, parseAddress(rfc822Address)));
  }

  /**
   * Returns the ESSSecurityLabel of the given signer infos. RFC 2634 (section 3.1.1) requires
   * that all signer infos carry the same label, or none does.
   *
   * @return the label, or null if no signer info carries one
   * @exception CodingException if a label cannot be decoded
   * @exception ESSException if the signer infos do not carry the same label
   */
  public static ESSSecurityLabel getESSSecurityLabel(SignerInfo[] signerInfos)
      throws CodingException, ESSException {
    ESSSecurityLabel result = null;
    if (signerInfos == null) {
      return null;
    }
    for (int i = 0; i < signerInfos.length; i++) {
      ESSSecurityLabel label = null;
      Attribute attribute = signerInfos[i].getSignedAttribute(ESSSecurityLabel.oid);
      if (attribute != null) {
        if (attribute.getValue().length != 1) {
          throw new CodingException("ESSSecurityLabel attribute must have exactly one value!");
        }
        label = new ESSSecurityLabel(attribute.getValue()[0]);
      }
      if (i == 0) {
        result = label;
      } else if (result == null ? label != null : !result.equals(label)) {
        throw new ESSException("Not all SignerInfos contain the same ESSSecurityLabel!");
      }
    }
    return result;
  }
}
