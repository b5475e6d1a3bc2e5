package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TrustVerifier {
	
	protected PrintWriter debugWriter_;
	
	/**
	  * Hashtable containing the certificates to verify with according to subject.
	  */
	private Hashtable certsBySubject;

	/**
	  * Hashtable containing the certificates to verify with according to email.
	  */
	private Hashtable certsByEmail;

	/**
	  * Hashtable containing the trusted certificates.
	  */
	protected Hashtable trustedCerts_ = new Hashtable(20);

     /**
       *verify a certificate chain.
       *@param certificateChain array of X509Certificates to check for.
       *@param email an email address used in the debug output.
       *@return true if the chain is trusted, false otherwise.
       */
     public boolean verifyChain(X509Certificate[] certificateChain, String email) {
	try {
	  verifyCertificateChain(certificateChain, email);
	  return true;
	}
	catch(CertificateException ex) { return false; }
    }

     /**
       *verify a certificate chain.
       *@param certificateChain array of X509Certificates to check for.
       *@return true if the chain is trusted, false otherwise.
       */
     public boolean verifyChain(X509Certificate[] certificateChain) {
	return verifyChain(certificateChain, null);
      }
    
    /**
      * Verifies the signing certificate.
      * First it is checked if the certificate is a trusted certificate,
      * then if one of its issuers is trusted, then the cert is considered to be trusted.
      * If no trusted certificates are registered at all, the chain is accepted.
      * 
      * @param certificateChain the certificate chain as received from the signer.
      * @param email the email address of the signer.
      * 
      * @exception java.security.cert.CertificateException if the certificate is not trusted.
      */
    public void verifyCertificateChain(X509Certificate[] certificateChain, String email) throws CertificateException {
	if(certificateChain == null)
	  throw new NullPointerException("Cannot verify null cert chain!");
	String logPrefix = "";
	if(email != null) {
	  logPrefix = "("+email+") ";
	}  
	try {
	  int length = certificateChain.length;
	  if(length > 1) {
	    for(int j = 0; j < length-1; j++) {
	      if(verifyCertificate(certificateChain[j], certificateChain[j+1], email)) {
		logDebug(logPrefix+"Found a trusted certificate, ok!");
		return;
	      }  
	    }
	  }	
	  
	  X509Certificate cert = certificateChain[length-1];
	  if(cert.getSubjectDN().equals(cert.getIssuerDN())) {
	    if(verifyCertificate(cert, cert, email)) {
	      logDebug(logPrefix+"Found a trusted certificate, ok!");
	      return;
	    } 
	  }  
	  else {
	    X509Certificate[] issuers = getTrustedIssuerCerts(cert);
	    if(issuers.length > 0) {
	      logDebug(logPrefix+"Found issuers.");
	    }
	      
	    for (int j = 0; j < issuers.length; j++) {
  	      logDebug(logPrefix+"Checking against issuer cert "+issuers[j].getSubjectDN()+"...");
	      try {	
		if(verifyCertificate(cert, issuers[j], email)) {
		  logDebug(logPrefix+"Found a trusted certificate, ok!");
		  return;
		}  
		if((issuers[j] != null)&&(isTrustedCertificate(issuers[j]))) {
		  logDebug(logPrefix+"Found a trusted certificate, ok!");
		  return;
		}
	      }  
	      catch(Exception ex) {
		logDebug(logPrefix+"Verification failed for issuer cert "+issuers[j].getSubjectDN()+ex.toString());
		if(j == issuers.length-1)
		  throw ex;
	      }	  
	    }  
	  } 
	
	}
	catch(Exception ex) {
	  String message = "Error verifying certificate chain: " + ex;
	  logDebug(logPrefix+message);
	  throw new CertificateException(message); 
	}
	if(size() == 0) {
	  logDebug(logPrefix+"No trusted certificate found, OK anyway.");
	  return;
	}  
	String message = "No trusted certificate found, rejected.";
	logDebug(logPrefix+message);
	throw new CertificateException(message);
    }
    
     /**
       * Verifies the signing certificate.
       * First it is checked if the certificate is a trusted certificate,
       * then if one of its issuers is trusted, then the cert is considered to be trusted.
       * 
       * @param certificateChain the certificate chain as received from the signer.
       * 
       * @exception java.security.cert.CertificateException if the certificate is not trusted.
       */
    public void verifyCertificateChain(X509Certificate[] certificateChain) throws CertificateException {
	  verifyCertificateChain(certificateChain, null);
    }
    
     /**
       * Returns true if the certificate is a trusted certificate.
       * Otherwise its validity and, if an issuer is given, its signature are checked
       * and false is returned.
       * 
       * @exception Exception if the certificate is not valid or its signature does not verify.
       */
    private boolean verifyCertificate(X509Certificate cert, X509Certificate issuer, String email) throws Exception {
	String logPrefix = "";
	if(email != null) {
	  logPrefix = "("+email+") ";
	}  
	logDebug(logPrefix+"Verifying "+cert.getSubjectDN());
	if(isTrustedCertificate(cert)) {
	  logDebug(logPrefix+" Cert is trusted, done.");
	  return true;
	}  
	cert.checkValidity();
	if(issuer != null) 
	  cert.verify(issuer.getPublicKey());
	return false;
    }
    
    private boolean verifyCertificatePair(X509Certificate cert, X509Certificate issuer) throws Exception {
	return verifyCertificatePair(cert, null);
    }
    
     /**
       *get the number of trusted certificates.
       */
    public int size() {
      return trustedCerts_.size();
    }
    
    /**
      * set the stream for debug messages.
      */
    public void setDebugStream(OutputStream out) {
      if(out == null)
	debugWriter_ = null;
      else
	debugWriter_ = new PrintWriter(out, true);	
    }
    
    private static Object[] copyArray(Object[] array, int length) {
      Object[] ca = (Object[])Array.newInstance(array.getClass().getComponentType(), length);
      System.arraycopy(array, 0, ca, 0, Math.min(length, array.length));
      return ca;
    }
    
    /**
      * remove the the trusted Certificate.
      */
    public boolean removeTrustedCertificate(X509Certificate cert) {
      if(cert == null)
	return false;
      try {	
	IssuerAndSerialNumber key = new IssuerAndSerialNumber(cert);
	Object obj = trustedCerts_.remove(key);
	boolean result = (obj != null);
	if(result) {
	  removeFromTable(cert, cert.getSubjectDN(), certsBySubject);
	  Enumeration addresses = getEmailAddresses(cert);
	  while(addresses.hasMoreElements()) {
	    removeFromTable(cert, ESSUtil.parseAddress((String)addresses.nextElement()), certsByEmail);
	  }  
	}
	return result;
      }  
      catch(Exception ex) {
	return false;
      }	
    }	
    
    private static void removeFromTable(X509Certificate cert, Object key, Hashtable table) {
      X509Certificate[] certArray = (X509Certificate[])table.get(key);
      if((certArray != null)&&(certArray.length > 0)) {
	int length = certArray.length;	
	if(length == 1) {
	  if(certArray[0].equals(cert))
	    table.remove(key);
	}  
	else { // length > 1
	  for(int j = 0; j < length; j++) {
	    if(certArray[j].equals(cert)) {
	      certArray[j] = null;
	      X509Certificate[] newArray = new X509Certificate[length-1];
	      int count = 0;
	      for(int k = 0; k < length; k++) {
		if(certArray[k] != null) 
		  newArray[count++] = certArray[k];
	      }
	      table.put(key, newArray);		
	      return; // done
	    }	
	  }  
	}
      }  
    }

    /**
      * if this is a trusted Certificate.
      */
   public boolean isTrustedCertificate(X509Certificate cert) {
     if(cert == null)
       throw new NullPointerException("Cannot check null certificate!");
     IssuerAndSerialNumber key = new IssuerAndSerialNumber(cert);
     Certificate tc = (X509Certificate)trustedCerts_.get(key);
     if((tc != null)&&(tc.equals(cert))) 
       return true;
     return false;
   }

  
  private static boolean isCaCertificate(X509Certificate cert) {
    try {
      BasicConstraints bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
      if(bc != null) {
	if(bc.ca()) // it is a CA certificate
	  return true;
      } 
    }
    catch(X509ExtensionInitException ex) {}
    // otherwise a self-signed certificate whose signature verifies counts as CA certificate
    if(cert.getSubjectDN().equals(cert.getIssuerDN())) {
      try {
	cert.verify();
	return true;
      }
      catch(Exception ex) {}	
    }  
    return false; 
  }
    
    /**
      * get the trusted CA certificates for the specified certificate.
      *
      *@param cert the certificate for which it should be verified if its certificates chain up to a trusted certificate.
      *@return the trusted CA certificates.
      */
    public X509Certificate[] getTrustedIssuerCerts(X509Certificate cert) {
      X509Certificate[] certs = null;
      if(cert != null) {
	certs = (X509Certificate[])certsBySubject.get(cert.getIssuerDN());
      }
      if(certs == null) 
	certs = new X509Certificate[0];
      return certs;
    }
    
    
    /**
      * get the trusted CA certificate for the specified certificate.
      *
      *@param cert the certificate for which it should be verified if its certificates chain up to a trusted certificate.
      *@return the trusted CA certificate or null if none was found.
      */
    public X509Certificate getTrustedIssuerCert(X509Certificate cert) {
      if(cert == null)
	return null;
      X509Certificate[] certs = (X509Certificate[])certsBySubject.get(cert.getIssuerDN());
      if((certs != null)&&(certs.length > 0)) {
	if(certs.length == 1)
	  return certs[0];
	for(int i = 0; i < certs.length; i++) {
	  try {
	    X509Certificate t = certs[i];
	    t.checkValidity();
	    cert.verify(t.getPublicKey());
	    return t;
	  }
	  catch(Exception ex) {}
	}  
      }
      return null;
    }
    
   
   
   /**
     * get a Enumeration of the trusted Certificates.
     */
   public Enumeration getTrustedCertificates() {
     return trustedCerts_.elements();
   }
  
   /**
     *get all the email addresses (subject or subject alternative name extension).
     */
   public static Enumeration getEmailAddresses(X509Certificate tc) {
     Vector addresses = new Vector();
     String[] values = ((Name)tc.getSubjectDN()).getRDNs(ObjectID.emailAddress);
     if(values != null) {
       for(int i = 0; i < values.length; i++) 
	addresses.addElement(values[i].toLowerCase());
     }
     try {
       SubjectAltName san = (SubjectAltName)tc.getExtension(SubjectAltName.oid);
       if(san != null) {
         GeneralNames gns = san.getGeneralNames();
         if(gns != null) {
	  Enumeration names = gns.getNames();
	  while(names.hasMoreElements()) { 
	    GeneralName gn = (GeneralName)names.nextElement();
	    if(gn.getType() == GeneralName.rfc822Name) {
	      addresses.addElement(((String)gn.getName()).toLowerCase()); 
	    }
	  }
        }
      }
    }
    catch(Exception ex) {}
    return addresses.elements();
   }

   /**
     *get the trusted certificates for the specified X.500 name.
     */
   public X509Certificate[] getCertificates(Principal subject) {
     X509Certificate[] certs = null;
     if(subject != null)
       certs = (X509Certificate[])certsBySubject.get(subject);
     if(certs == null)
       certs = new X509Certificate[0];
     return certs;
   }

   /**
     *get the trusted certificate for the specified email address.
     */
   public X509Certificate[] getCertificates(String email) {
     X509Certificate[] certs = null;
     if(email != null) {
       certs = (X509Certificate[])certsByEmail.get(ESSUtil.parseAddress(email).toLowerCase());
     }
     if(certs == null)
       certs = new X509Certificate[0];
     return certs;
   }

   
   private void logDebug(String message) {
     if(debugWriter_ != null) {
       debugWriter_.println("TrustVerifier: "+ message);
     }
   }  
  
  /**
    * checks if the certificate contains the given email address
    * (subject or subject alternative name extension). CA certificates without
    * an email address are accepted.
    */
  public boolean checkEMail(String email, X509Certificate cert) {
    email = ESSUtil.parseAddress(email);
    Name name = (Name)cert.getSubjectDN();
    String addr = name.getRDN(ObjectID.emailAddress);
    if(addr != null) {
      if(email.equalsIgnoreCase(addr)) {
	logDebug("Email addresses correct!");
	return true;
      }  
      logDebug("Email addresses do not match!");
      return false;
    }  
    SubjectAltName san;	      
    try {
      san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
    }
    catch(Exception ex) {
      san = null;
    }
    if(san != null) {
      GeneralNames altNames = san.getGeneralNames();
      if(altNames != null) {
	for(Enumeration en = altNames.getNames(); en.hasMoreElements();) {
	  GeneralName gn = (GeneralName)en.nextElement();
	  if(gn.getType() == GeneralName.rfc822Name) {
	    addr = (String)gn.getName();
	    if(email.equalsIgnoreCase(addr)) {
	      logDebug("Email addresses correct!");
	      return true;
	    }  
	  }
	}	  
      }
    }  
    
    if(addr == null) {
      if(isCaCertificate(cert)) {
	logDebug("Ca cert must not contain an email!");
	return true;
      }
      else {
	logDebug("Missing email in certificate!");
	return false;
      }  
    }
    logDebug("Email addresses do not match!");
    return false;
  }
    
    
   /**
     *check if the certificate array contains the certificate.
     */
   private static boolean containsCertificate(X509Certificate[] certs, X509Certificate cert) {
     for(int i = 0; i < certs.length; i++) {
       if(certs[i].equals(cert)) 
	return true;
     }
     return false;
   }
  
  
   /**
    *insert a X509Certificate to the list of trusted certificates.
    */
  public void addTrustedCertificate(X509Certificate cert) {
    if(cert == null) {
      throw new NullPointerException("Cannot add a null certificate!");
    }
    IssuerAndSerialNumber key = new IssuerAndSerialNumber(cert);
    trustedCerts_.put(key, cert);
    addToTable(cert, cert.getSubjectDN(), certsBySubject);
    Enumeration addresses = getEmailAddresses(cert);
    while(addresses.hasMoreElements()) {
      addToTable(cert, ESSUtil.parseAddress((String)addresses.nextElement()), certsByEmail);
    }
  }
  
  private static void addToTable(X509Certificate cert, Object key, Hashtable table){
    if(key != null) {
      X509Certificate[] tc = (X509Certificate[])table.get(key);
      X509Certificate[] tca;
      if((tc == null)||(tc.length <= 0)) {
	tca = new X509Certificate[1];
	tca[0] = cert;
      }
      else {
	if(containsCertificate(tc, cert))
	  return; // already in table, nothing to do
	tca = (X509Certificate[])copyArray(tc, tc.length+1);
	tca[tca.length-1] = cert;
      }
      table.put(key, tca);
    }
  }  
    
  /**
    *constructor
    */
  public TrustVerifier() {
    certsBySubject = new Hashtable(20);
    certsByEmail = new Hashtable(20);
    
    if(debugMode) {
      setDebugStream(System.out);
    }  
  }

  private static boolean debugMode = false; 

  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  
}
