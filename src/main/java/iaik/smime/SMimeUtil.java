package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.utils.LineInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * S/MIME utility class.
 *
 * @see iaik.smime.SMimeSigned
 */
public class SMimeUtil {
  
  /**
   * Parses a MIME message from the given stream.
   *
   * @param in the stream containing the MIME message.
   * @return the parsed MIME message.
   */
  static MimeMessage parseMimeMessage(InputStream in) throws IOException {
    try {
      return (new MimeMessage(null, in));
    } catch (MessagingException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Reads lines from the stream until a line equal to '--' followed by the
   * boundary is found (trailing spaces and tabs are ignored).
   *
   * @param lis the input stream to skip.
   * @param boundary the boundary to skip to.
   */
  static void skipToBoundary(LineInputStream lis, String boundary)
    throws IOException {
    String endBoundary = "--"+trimTrailingWhitespace(boundary);

    String boundaryFound = null;
    do {
      boundaryFound = trimTrailingWhitespace(lis.readLine());
      if (boundaryFound == null) {
        throw new IOException("End of stream reached before boundary "+endBoundary);
      }
    } while(! boundaryFound.equals(endBoundary));
  }
    
/** Copy all headers of the given source INTO the target MIME PART. Any old
  * headers with the same names are removed from the target part.
  * @param target the target MIME part.
  * @param source the source headers.
  * @param saveChanges if <code>true</code>, <code>saveChanges()</code> is called
  * on the target MimeMessage.
  */
  static void copyHeaders(MimePart target,
			  InternetHeaders source,
			  boolean saveChanges)
    throws MessagingException {
    if (target == null || source == null) return;
    // remove old headers
    Enumeration enu = source.getAllHeaders();
    if (! enu.hasMoreElements()) return;
    else {
      while (enu.hasMoreElements()) {
	target.removeHeader(((Header)enu.nextElement()).getName());
      }
      enu = source.getAllHeaders();
      while (enu.hasMoreElements()) {
	Header h = (Header)enu.nextElement();
	target.addHeader(h.getName(), h.getValue());
      }
      if (saveChanges && target instanceof MimeMessage) {
	((MimeMessage)target).saveChanges();
      }
    }
  }

  /**
   * Cuts all trailing spaces and tabs from the string.
   *
   * @param str The string whose trailing whitespace to remove.
   * @return The trimmed string (the same object if there is no trailing
   * whitespace).
   */
  static String trimTrailingWhitespace(String str) {
    if (str == null) return str;
    int index = str.length();
    while (index > 0) {
      char c = str.charAt(--index);
      if (c != ' ' && c != '\t') {
        index++;
	break;
      }
    }
    if (index == str.length()) return str;
    return str.substring(0, index);
  }


  /**
   * Creates the standard signed attributes: content type, signing time,
   * S/MIME capabilities and, if a certificate identifier is given, an
   * encryption key preference.
   */
  public static Attributes makeStandardAttributes(CertificateIdentifier enPrefCert,
						  boolean addMSOEAttribute,
						  ObjectID smimeContentType)
    throws SMimeException {
    Attributes attrs = new Attributes();

    try {
      // add content type
      attrs.addAttribute(new Attribute(new CMSContentType(smimeContentType)));
      // add signing time attribute
      attrs.addAttribute(new Attribute(new SigningTime()));

      // add smime capabilities
      attrs.addAttribute(new Attribute(
				 SMimeUtil.makeSMIMECapabilitiesAttribute()));
      // add encryption key preference
      if (enPrefCert != null) {
        attrs.addAttribute(new Attribute
				  (new SMIMEEncryptionKeyPreference(enPrefCert)));
	// key id type 0: issuer and serial number
	if (addMSOEAttribute &&
	    enPrefCert.getKeyIdType()==0) {
	  attrs.addAttribute(new Attribute
			     (new MSOEEncryptionKeyPreference((IssuerAndSerialNumber)enPrefCert)));
	}
      } 
      return attrs;
    } catch (Exception ex) {
      throw new SMimeException("Error adding attribute: "+ex.toString());
    }
  }

  /** Standard signed attributes for content type data. */
  public static Attributes makeStandardAttributes(CertificateIdentifier enPrefCert,
						  boolean addMSOEAttribute)
    throws SMimeException {
    return makeStandardAttributes(enPrefCert, addMSOEAttribute,
				  ObjectID.cms_data);
  }
  /**
   * Creates the standard signed attributes for content type data without
   * encryption key preference.
   * @return the standard attributes.
   */
  public static Attributes makeStandardAttributes() throws SMimeException {
    return makeStandardAttributes(null, false, ObjectID.cms_data);
  }
  /**
   * Creates an S/MIME capabilities attribute listing 3DES, RC2 (128 and 64
   * bit), DES and RC2 (40 bit).
   * @return a S/MIME capabilities attribute.
   */
  public static SMIMECapabilities makeSMIMECapabilitiesAttribute() {
    
    SMIMECapability[] capabilities = new SMIMECapability[5];
    
    capabilities[0] =
      new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());
	
    capabilities[1] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    capabilities[1].setParameters(new INTEGER(128));
    
    capabilities[2] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    capabilities[2].setParameters(new INTEGER(64));
    
    capabilities[3] = new SMIMECapability(AlgorithmID.des_CBC.getAlgorithm());
	
    capabilities[4] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
    capabilities[4].setParameters(new INTEGER(40));
    
    return new SMIMECapabilities(capabilities);    
  }

  /**
   * Buffers the contents of the given stream into a shared stream. If the
   * content fits into the maximum buffer size, it is kept in memory;
   * otherwise it is written to a temp file that is deleted on finalization.
   *
   * @param in the input stream whose contents to buffer.
   * @return a shared input stream over the buffered content.
   */
  static InputStream bufferStream(InputStream in) throws java.io.IOException {
    byte[] buffer = new byte[SMimeParameters.getMaxBufSize()+1];
    int readNum=0, pos=0;
    boolean eofReached = false;
    // fill the buffer until it is full or the stream ends
    while (!eofReached && pos < buffer.length) {        
      readNum = in.read(buffer, pos, buffer.length-pos);
      if (readNum > 0) pos += readNum;
      eofReached = (readNum == -1);
    } 

    if (eofReached) {
      return new SharedByteArrayInputStream(buffer, 0, pos);
    } else {
      // create a temp file
      File tmpFile = SMimeParameters.createTempFile();
      if (debugMode) System.out.println("Write signed content to temp file: "+
					tmpFile.getPath());

      OutputStream out = null;
      try {
	// move content to the temp file
	out = new BufferedOutputStream(new FileOutputStream(tmpFile));
	// first write buffer
	out.write(buffer);
	// then copy remaining content
	Util.copyStream(in, out, buffer);
	out.flush();

	SharedFileInputStream sfis = new SharedFileInputStream(tmpFile);
	// delete content on disposal
	sfis.setDeleteOnFinalize(true);
	return sfis;
      } catch (IOException ex) {
	if (out != null) {
	  try {
	    out.close();
	  } catch (IOException e) {}
	}
	tmpFile.delete();
	throw new IOException("Error writing to tmp file "+
			      tmpFile.getName()+": "+ex.getMessage());
      } finally {
	if (out != null) {
	  try {
	    out.close();
	  } catch (IOException ex) {}
	}
      }
    }
  }

  /**
   * Extracts the email addresses from the given certificate. Each
   * <code>EMAILADDRESS</code> relative distinghuished name of the
   * subject and each RFC-822 name of the <code>SubjectAltName</code> extension
   * is converted to lower-case and stored in the return array, the ones
   * from the subject first.
   *
   * @param cert the certificate from which to extract the email addresses.
   * @return the email addresses.
   */
  public static String[] getEmailAddresses(X509Certificate cert) {
    Vector emailAddresses = new Vector();
    
    // first add email addresses from distinguished name
    Name subject = (Name)cert.getSubjectDN();
    if (subject != null) {
      String[] tmp = subject.getRDNs(ObjectID.emailAddress);
      if (tmp != null) {
	for (int i=0; i<tmp.length; i++) {
	  if (tmp[i] != null && tmp[i].length() > 0) {
	    emailAddresses.addElement(tmp[i].toLowerCase());
	  }
	}
      } 
    }
    
    // then fetch from subjectAltName extension, if present
    try {
      SubjectAltName altName=
	(SubjectAltName)cert.getExtension(SubjectAltName.oid);
      if (altName != null) {
	Enumeration it = altName.getGeneralNames().getNames();
	while (it.hasMoreElements()) {
	  GeneralName name = (GeneralName)it.nextElement();
	  if (name.getType() == GeneralName.rfc822Name) {
	    String tmp = (String)name.getName();
	    if (tmp != null && tmp.length() > 0) {
	      emailAddresses.addElement(tmp.toLowerCase());
	    }
	  }
	}
      }
    } catch (Exception ignore) {}

    // paste vector to string array
    String[] addresses = new String[emailAddresses.size()];
    emailAddresses.copyInto(addresses);

    return addresses;
  }



  /**
   * Shorthand for <code>makeStandardAttributes(enPrefCert,
   * addMSOEAttribute, smimeContentType).toArray()</code>.
   *
   * @param enPrefCert the certificate identifier that
   * is added as S/MIME encryption preference attribute.
   * @param addMSOEAttribute whether to add the Microsoft Outlook Express
   * specific attribute.
   * @param smimeContentType the content type.
   *
   * @see iaik.smime.SMimeUtil#makeStandardAttributes(CertificateIdentifier, boolean, ObjectID)
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier enPrefCert,
						     boolean addMSOEAttribute,
						     ObjectID smimeContentType)
    throws SMimeException {
    return makeStandardAttributes(enPrefCert, addMSOEAttribute,
				  smimeContentType).toArray();
  }

  /**
   * Shorthand for <code>createStandardAttributes(enPrefCert,
   * addMSOEAttribute, ObjectID.cms_data)</code>.
   *
   * @param enPrefCert the certificate identifier that
   * is added as S/MIME encryption preference attribute.
   * @param addMSOEAttribute whether to add the Microsoft Outlook Express
   * specific attribute.
   *
   * @see iaik.smime.SMimeUtil#makeStandardAttributes(CertificateIdentifier, boolean)
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier enPrefCert,
						     boolean addMSOEAttribute)
    throws SMimeException {
    return createStandardAttributes(enPrefCert, addMSOEAttribute,
				    ObjectID.cms_data);
  }

  /**
   * Shorthand for <code>createStandardAttributes(null, false,
   * ObjectID.cms_data)</code>.
   *
   * @see iaik.smime.SMimeUtil#makeStandardAttributes()
   */
  public static Attribute[] createStandardAttributes()
    throws SMimeException {
    return createStandardAttributes(null, false,
				    ObjectID.cms_data);
  }


  /**
   * Tab char.
   */
  private static final char tab = '\t';

  /**
   * Space char.
   */
  private static final char space = 0x20;

  /**
   * Debug setting based on debug settings and local individual setting. 
   */
  private static boolean debugMode =
    DebugCMS.getDebugMode() && SMimeUtil.debugMode;

  /**
   * Private constructor as class cannot be instantiated.
   */
  private SMimeUtil() {}
}
