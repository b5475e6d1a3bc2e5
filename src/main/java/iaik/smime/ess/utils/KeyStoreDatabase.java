/*
 * Holds private keys with their certificate chains and standalone certificates in two in-memory
 * hashtables, both keyed by the IssuerAndSerialNumber of an entry's first certificate, and answers
 * lookups by that identifier. Entries arrive through init, which resets both tables and copies
 * every alias of a loaded KeyStore, or through addKey and addCertificate. The PKCS#12 forms of
 * addKey verify, decrypt and sort a container before delegating to the plain addKey. Lookups
 * search the key table before the certificate table. When a TrustVerifier is set, they withhold a
 * key (null) or replace a chain by an empty array unless the chain verifies. store writes both
 * tables back into a newly created KeyStore of the requested type, protecting every key with one
 * password.
 */
package iaik.smime.ess.utils;

import iaik.DebugCMS;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.Utils;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.smime.TrustVerifier;
import iaik.utils.ASN1InputStream;
import iaik.utils.KeyAndCertificate;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <b>A KeyDatabase implementation backed by a Java KeyStore.</b>
 *
 * <p>Key entries (private keys with their certificate chains) and certificate
 * entries are indexed by the issuer and serial number of their certificate.
 * If a <code>TrustVerifier</code> is set, keys and certificate chains are only
 * returned if their certificate chain is trusted.
 * 
 * @see 		TrustVerifier
 * @see     KeyDatabase
 * 
 */
public class KeyStoreDatabase implements KeyDatabase  {

  /**
   * Optional and shared by getKey and getCertificateChain; while it is null, both return whatever
   * entry they find without any chain verification.
   */
  protected TrustVerifier trustVerifier_;
  
  /**
   * Returns a string representation of this KeyStoreDatabase.
   * 
   * @param includeEntries whether to list the identifiers of all entries.
   * 
   * @return the string representation of this KeyStoreDatabase.
   */
  public String toString(boolean includeEntries) {
    StringBuffer sb = new StringBuffer();

    // Counts come straight from the two tables, so a certificate that heads a key chain and also
    // has its own certificate entry shows up in both numbers.
    sb.append("This KeyStoreDatabase contains " + keyBase_.size() + 
              " key and " + certBase_.size() + 
              " certificate entries.");
	
    // The listed values are the hashtable keys, i.e. IssuerAndSerialNumber identifiers, not
    // aliases; an empty table prints 0 instead of a list.
    if (includeEntries) {
	    Enumeration keys;

      sb.append("\nKey Entries: ");
      if (keyBase_.size() != 0) {
        keys = keyBase_.keys();
      	while(keys.hasMoreElements()) {
      		sb.append("\n ");
      	  sb.append(Utils.printIndented(keys.nextElement().toString(), false));
        }
      } else {
        sb.append("0");
      }

      sb.append("\nCertificate Entries:\n");
      if (certBase_.size() != 0) {
        keys = certBase_.keys();
      	while(keys.hasMoreElements()) {
      		sb.append("\n ");
      	  sb.append(Utils.printIndented(keys.nextElement().toString(), false));
        }
      } else {
        sb.append("0");
      }
    }
    sb.append("\n");
          
    return sb.toString();
  }
  
  /**
   * Returns a string representation of this KeyStoreDatabase with only
   * the size of the database.
   * 
   * @return the string representation of this KeyStoreDatabase.
   */
  public String toString() {
    return toString(false);
  }   
  
  
  /**
   * Stores this KeyDatabase into an output stream in a Java keystore format.
   * The key entries are protected with the given <code>password</code>.
   * 
   * @param stream the output stream where to store this KeyDatabase.
   * @param password the password to protect the keys.
   * @param keyStoreType the type of the keystore, e.g., <i>JKS</i>. 
   * @param provider the name of the provider that handles the specified keystore.
   * 
   * @exception IOException if an I/O error occurs.
   * @exception NoSuchAlgorithmException if an algorithm required by the keystore is not available.
   * @exception NoSuchProviderException  if the specified provider is not installed.
   * @exception KeyStoreDatabaseException if this KeyDatabase cannot be stored into a
   * keystore.
   */  
  public void store(OutputStream stream, char[] password, String keyStoreType,
                    String provider) throws IOException, 
                    NoSuchAlgorithmException, NoSuchProviderException, KeyStoreDatabaseException
  {
    try {
      KeyStore keyStore;
      // A null provider lets KeyStore.getInstance choose any installed provider that supports the
      // type; a named provider must both be installed and support it.
      if (provider == null) {
        keyStore = KeyStore.getInstance(keyStoreType);
      } else {
        keyStore = KeyStore.getInstance(keyStoreType, provider);
      }
      // Loading from a null stream creates an empty keystore; without some load call, the later
      // setKeyEntry, setCertificateEntry and store calls would throw KeyStoreException.
      keyStore.load(null, null);
      
      KeyEntry keyEntry;
      PrivateKey key;
      
      
      // Iteration follows Hashtable order, which is unspecified; if two entries carry the same
      // alias, the one written later overwrites the earlier one in the keystore.
      for (Enumeration e = keyBase_.elements(); e.hasMoreElements(); ) {
        keyEntry = (KeyEntry)e.nextElement();
        key = keyEntry.getPrivateKey();
        try {
          // Conversion for the target provider is best effort: on any exception the original key
          // object is kept and written as is, so a failed conversion alone never aborts store.
          key = (PrivateKey)ESSUtil.convertKey(key, provider);
        } catch (Exception ex) {
          if (debugMode) {
            System.out.println("Error converting key:");
            ex.printStackTrace();
          }
        }
        
        X509Certificate[] certs = keyEntry.getCertificateChain();
        try {
          // Same best-effort rule as for the key: if the chain cannot be converted, the
          // unconverted chain is stored.
          certs = ESSUtil.convertCertificateChain(certs, provider);
        } catch (Exception ex) {
          if (debugMode) {
            System.out.println("Error converting certificate chain:");
            ex.printStackTrace();
          }
        }
          
        // The single password passed in protects every key entry and is also used for the keystore
        // itself when it is written.
        keyStore.setKeyEntry(keyEntry.getAlias(), key, password, certs);
      }
      
      iaik.smime.ess.utils.CertificateEntry certificateEntry;
      X509Certificate certificate;
      for (Enumeration e = certBase_.elements(); e.hasMoreElements(); ) {
        certificateEntry = (CertificateEntry)e.nextElement();
        certificate = certificateEntry.getCertificate();
        try {
          // As with keys, a failed conversion leaves the original certificate in place rather than
          // skipping the entry.
          certificate = ESSUtil.convertCertificate(certificate, provider);
        } catch (Exception ex) {
          if (debugMode) {
            System.out.println("Error converting certificate:");
            ex.printStackTrace();
          }
        }

        // If this alias already names a key entry, the keystore rejects the call with
        // KeyStoreException, which ends up as KeyStoreDatabaseException below.
        keyStore.setCertificateEntry(certificateEntry.getAlias(), certificate);
      }
      
      // Nothing is written to the stream until every entry has been added, so a failing
      // setKeyEntry or setCertificateEntry leaves the stream untouched.
      keyStore.store(stream, password);
    } catch (KeyStoreException ex) {
      // Only KeyStoreException and CertificateException are wrapped, keeping just their text;
      // IOException, NoSuchAlgorithmException and NoSuchProviderException reach the caller
      // unchanged.
      throw new KeyStoreDatabaseException(ex.toString());
    } catch (CertificateException ex) {
      throw new KeyStoreDatabaseException(ex.toString());
    }
  }
  
  /**
   * Sets the trust verifier.
   * 
   * @param trustVerifier the <code>TrustVerifier</code> that verifies 
   * certification paths.
   */
  public void setTrustVerifier(TrustVerifier trustVerifier) {
    trustVerifier_ = trustVerifier;
  }

  /**
   * Maps IssuerAndSerialNumber to CertificateEntry; it is created in the constructor, so it is
   * never null once an instance exists.
   */
  protected Hashtable certBase_;
  /**
   * Maps the IssuerAndSerialNumber of a chain's first certificate to its KeyEntry; a second entry
   * with the same identifier replaces the first, whatever its alias.
   */
  protected Hashtable keyBase_ = new Hashtable(20);

  /**
   * Resets the KeyDatabase, i.e., removes any entry.
   */
  public void reset() {
    // Only the entries are dropped; a TrustVerifier set earlier stays in effect.
    keyBase_.clear();
    certBase_.clear();
  }

  /**
   * Initializes this KeyDatabase instance with a given KeyStore object.
   * 
   * @param keyStore the KeyStore object.
   * @param password the password for the private keys in the key store object.
   * 
   * @exception KeyStoreDatabaseException if any error occurs.
   */
  public void init(KeyStore keyStore, char[] password)
                   throws KeyStoreDatabaseException
  {
    // first reset this database
    reset();
    
    // Every alias that is not a key entry is treated as a certificate entry. Because reset already
    // ran, any failure leaves the tables holding only the aliases processed before it.
    try {
      String alias;
      Enumeration e = keyStore.aliases();
      
      while (e.hasMoreElements()) {
        alias = (String)e.nextElement();
        if (keyStore.isKeyEntry(alias)){
          // The one password is used for every private key; a key protected by a different
          // password makes getKey fail and aborts the whole init.
          addKey(keyStore.getKey(alias, password),
                  keyStore.getCertificateChain(alias), alias);
        } else {
          // addCertificate skips a null certificate silently, so such an alias simply adds
          // nothing.
          addCertificate(keyStore.getCertificate(alias), alias);
        }
      }
    } catch (Exception ex) {
      throw new KeyStoreDatabaseException("Error in initializing " + 
                                          "KeyStoreDatabase: " + 
                                          ex.getMessage());
    }        
  }
  
  /**
   * Initializes this KeyDatabase instance with a given input stream.
   * 
   * @param stream the stream to read the KeyStore object from.
   * @param password the password to unlock the KeyStore and for the
   * private keys in the key store object.
   * @param keyStoreType the type of the keystore, e.g., <i>JKS</i>. 
   * @param provider the name of the provider that handles the specified keystore.
   * 
   * @exception KeyStoreDatabaseException if any error occurs.
   * @exception IOException if an I/O error occurs while loading the keystore.
   */
  public void init(InputStream stream, char[] password,
                    String keyStoreType, String provider) 
                    throws KeyStoreDatabaseException, IOException
  {
    // first create the key store
    KeyStore keyStore = null;

    try {
      if (provider == null) {
        keyStore = KeyStore.getInstance(keyStoreType);
      } else {
        keyStore = KeyStore.getInstance(keyStoreType, provider);
      }
      // The same password opens the keystore here and is then reused for each private key in
      // init(KeyStore, char[]).
      keyStore.load(stream, password);
    } catch (IOException ex) {
      // IOException is rethrown as is, so stream or format problems stay distinguishable;
      // everything else, such as an unknown type or provider, becomes KeyStoreDatabaseException.
      throw ex;
    } catch (Exception ex) {
      throw new KeyStoreDatabaseException("Error loading keystore: " +
                                          ex.toString());
    }

    // The previous contents are discarded only after the keystore has loaded successfully, because
    // the reset happens inside this call.
    init(keyStore, password);
  }  
  
  
  /**
   * Returns the TrustVerifier used by this KeyDatabase, if any.
   * 
   * @return the trust verifier this KeyDatabase uses to determine wether 
   * a certification path is trusted, or null if none is set.
   */
  public TrustVerifier getTrustVerifier() {
    return trustVerifier_;
  }

  /**
   * Returns the database size.
   * 
   * @return the database size: key and certificate entries.
   */
  public int getSize() {
    // An identifier present both as a key chain head and as a certificate entry is counted twice,
    // e.g. one key plus its own certificate stored separately gives 2.
    return keyBase_.size() + certBase_.size();
  }

  /**
   * Returns the number of key entries.
   * 
   * @return the number of key entries.
   */
  public int getNumberOfKeyEntries() {
    return keyBase_.size();
  }
  /**
   * Returns the number of certificate entries.
   * 
   * @return the number of certificate entries.
   */
  public int getNumberOfCertificateEntries() {
    return certBase_.size();
  }  

  /**
   * Returns the key with the given KeyIdentifier.
   * If no such key is found in this KeyDatabase, null is returned.
   * 
   * @param keyId the KeyIdentifier object which identifies the private key.
   * 
   * @return the private key for the given <code>KeyIdentifier</code> object.
   * 
   * @exception KeyStoreDatabaseException if the <code>KeyIdentifier</code>
   * object is not of supported type.
   */
  public Key getKey(KeyIdentifier keyId) throws KeyStoreDatabaseException
  {
    // Lookup works only because IssuerAndSerialNumber is the hashtable key type; any other
    // identifier kind is rejected rather than searched for.
    if (!(keyId instanceof IssuerAndSerialNumber)) {
      throw new KeyStoreDatabaseException("Only KeyIdentifiers of type " + 
                                          "IssuerAndSerialNumbers are " + 
                                          "supported!");
    }
    
    // lookup key
    KeyEntry keyEntry = (KeyEntry)keyBase_.get((IssuerAndSerialNumber)keyId);
  
    PrivateKey key = null;   
    // An unknown identifier and an untrusted chain both yield null, so callers cannot tell the two
    // cases apart from this result.
    if (keyEntry != null) {
      // found entry
      // verify the "trust" for the signer
      if (trustVerifier_ == null){
        // no trust verification
        key = keyEntry.getPrivateKey();
      } else {
        // do trust verification
        if (trustVerifier_.verifyChain(keyEntry.getCertificateChain())) {
          // trusted - return key
          key = keyEntry.getPrivateKey();
        }
      }
    }
      
    return key;      
  }
  
  /**
   * Returns a certification path for the given CertificateIdentifier.
   * If no certification path is found in this KeyDatabase, null is returned;
   * if the path found is not trusted, an empty array is returned.
   * 
   * @param certId the CertificateIdentifier to identify the certificate for.
   * 
   * @return the certification path for the given <code>CertificateIdentifier</code>
   * object.
   * 
   * @exception KeyStoreDatabaseException if the <code>CertificateIdentifier</code>
   * object is not of supported type.
   */
  public iaik.x509.X509Certificate[] getCertificateChain(CertificateIdentifier certId)
                                    throws KeyStoreDatabaseException
  {
    // The message mentions KeyIdentifiers, but the check applies to the CertificateIdentifier
    // argument.
    if (!(certId instanceof IssuerAndSerialNumber)) {
      throw new KeyStoreDatabaseException("Only KeyIdentifiers of type " + 
                                          "IssuerAndSerialNumbers are " + 
                                          "supported!");
    }    
    
    iaik.x509.X509Certificate[] certChain = null;
    CertificateEntry certEntry;

    // first lookup key entries for certificate chain
    KeyEntry keyEntry = (KeyEntry)keyBase_.get((IssuerAndSerialNumber)certId);
  
    // Key entries win: if the same identifier also has a certificate entry, the full key chain is
    // returned instead of the single certificate.
    if (keyEntry != null) {
      // found key entry
      // return certificate chain for this key
      certChain = keyEntry.getCertificateChain();
    } else {
      // not a key entry, look up in certificate entries
      certEntry = (CertificateEntry)certBase_.get((IssuerAndSerialNumber)certId);
      if (certEntry != null) {
        // A certificate entry becomes a one-element chain, so the verifier is given only that
        // certificate without any issuers.
        certChain = new iaik.x509.X509Certificate[1];
        certChain[0] = certEntry.getCertificate();
      }
    }      
    
    // finally verify the trust for the signer
    if ((trustVerifier_ != null) && (certChain != null) && 
        (certChain.length > 0)) {
      // An untrusted chain is replaced by an empty array rather than null, so callers can tell
      // found but untrusted (length 0) from not found (null); an empty result skips verification
      // entirely.
      if (!trustVerifier_.verifyChain(certChain)) {
        // not trusted - reset to empty array
        certChain = new iaik.x509.X509Certificate[0];
      }
    }
                                         
    return certChain;
  }
  
  /**
   * Returns the (first) certificate for the given CertificateIdentifier.
   * If no (first) certificate is found in this KeyDatabase, null is returned.
   * 
   * @param certId the CertificateIdentifier to identify the certificate for.
   * 
   * @return the first certificate for the given <code>CertificateIdentifier</code>
   * object.
   * 
   * @exception KeyStoreDatabaseException if the <code>CertificateIdentifier</code>
   * object is not of supported type.
   */  
  public iaik.x509.X509Certificate getCertificate(CertificateIdentifier certId)
                                        throws KeyStoreDatabaseException
  {
    iaik.x509.X509Certificate certificate = null;
    
    // The trust check is inherited: an untrusted chain comes back empty, so this returns null
    // exactly as for an unknown identifier.
    iaik.x509.X509Certificate[] certChain = getCertificateChain(certId);
    
    if ((certChain != null) && (certChain.length > 0)) {
      // For a key entry this is the certificate whose issuer and serial number indexed the entry
      // in addKey.
      certificate = certChain[0];
    }
      
    return certificate;
  }  
  
  /**
   * Returns all the entries of this keystore as objects containing the private keys 
   * and their corresponding certificate chains.
   * 
   * @return an array with all key entries.
   */
  public KeyAndCertificate[] getAllKeys() {
    // The array is sized from the table first and filled in unspecified Hashtable order; unlike
    // getKey, no trust check filters these entries.
    KeyAndCertificate[] keys = new KeyAndCertificate[keyBase_.size()];
    
    int c = 0;
    KeyEntry keyEntry;
    for (Enumeration e = keyBase_.elements(); e.hasMoreElements(); ) {
      keyEntry = (KeyEntry)e.nextElement();
      keys[c++] = keyEntry.getKeyAndCertificate();
    }
      
    return keys;
  }
  
  /**
   * Returns all certificate entries of this KeyDatabase.
   * If no certificates are found in this KeyDatabase, an empty
   * array is returned.
   * 
   * @return an array with all certificates contained in this KeyDatabase.
   */
  public iaik.x509.X509Certificate[] getAllCertificates() {
    // Only certificate entries are returned; certificates that appear solely in key entries'
    // chains are not included.
    int i = 0;
    iaik.x509.X509Certificate[] certificates = 
      new iaik.x509.X509Certificate[certBase_.size()];
      
    CertificateEntry certificateEntry;
    for (Enumeration e = certBase_.elements(); e.hasMoreElements(); ) {
      certificateEntry = (CertificateEntry)e.nextElement();
      certificates[i++] = certificateEntry.getCertificate();
    }           
    
    return certificates;
  }

  /**
   * Adds a key entry to this KeyDatabase.
   * 
   * @param key the key to be added.
   * @param alias the alias for this entry.
   * @param certChain the corresponding certificate chain.
   */
  public void addKey(Key key, Certificate[] certChain, String alias) 
                     throws KeyStoreDatabaseException
  {
    // Only private keys are accepted, because the entry stores a PrivateKey and store writes it
    // back with setKeyEntry.
    if (!(key instanceof PrivateKey)) {
      throw new KeyStoreDatabaseException("Only private keys are supported as " +
                                          "key entries!");
    }                                        
    // The chain is mandatory because its first certificate supplies the lookup identifier.
    if ((certChain == null) || (certChain.length == 0)) {
      throw new KeyStoreDatabaseException("Cannot add key entry. Missing " +
                                          "corresponding certificate!");
    }
    try {
      iaik.x509.X509Certificate[] certs = 
      ESSUtil.convertCertificateChain(certChain);
      // Indexing by certs[0] means the chain must start with the certificate for this key; an
      // existing entry with the same issuer and serial number is silently replaced.
      keyBase_.put(new IssuerAndSerialNumber(certs[0]),
                   new KeyEntry((PrivateKey)key, certs, alias));
    } catch (Exception ex) {
      // Failures from chain conversion or from building the identifier are reported with this
      // message, even though they concern the key entry.
      throw new KeyStoreDatabaseException("Error adding certificate: " + 
                                          ex.toString());
    }
  }
  
  /**
   * Adds a key entry to this KeyDatabase from a PKCS#12 file.
   * 
   * @param in the input stream from where to read the PKCS#12 object.
   * @param password the password of the PKCS#12 object.
   * @param alias the alias of the entry. If it is null, the
   * alias is read from the PKCS#12 object 
   * 
   * @exception KeyStoreDatabaseException in case the given PKCS#12 object
   * cannot be parsed and added to the keystore database.
   * @exception IOException in case there is any IO error.
   */
  public void addKey(InputStream in, char[] password, String alias)
                     throws KeyStoreDatabaseException, IOException
  {
    try {
      // The PKCS#12 structure is parsed from the raw stream before any password is used;
      // verification and decryption happen in the overload called next.
      PKCS12 p12 = new PKCS12(new ASN1InputStream(in));
      // call addKey(PKCS12 p12)
      addKey(p12, password, alias);
    } catch (IOException ex) {
      // IOException passes through unchanged; every other exception is rewrapped with a message
      // naming PKCS#12 parsing.
      throw ex;
    } catch (Exception ex) {
      throw new KeyStoreDatabaseException("Cannot add key. Error parsing " +
                                          "PKCS#12 file: " + 
                                          ex.toString());
    }
  }
  
  /**
   * Adds a key entry to this KeyDatabase from a PKCS#12 object.
   * 
   * @param p12 the PKCS12 object to be added. WARNING: the p12 parameter
   * is decrypted after successful verification.
   * @param password the password of the PKCS#12 object.
   * 
   * @param alias the alias of the entry; if null, the
   * "friendly-name" attribute is used as alias.
   * 
   * @exception KeyStoreDatabaseException in case of an error reading or 
   * decrypting the PKCS#12 object.
   */
  public void addKey(PKCS12 p12, char[] password, String alias) 
                     throws KeyStoreDatabaseException
  {
    PrivateKey key = null;
    iaik.x509.X509Certificate[] certs = null;
    iaik.x509.X509Certificate[] certChain = null;
    KeyBag keyBag = null;
    try {
      // The MAC is checked before decrypting, and a false result aborts before any key or
      // certificate is extracted.
      if (!p12.verify(password)) {
        throw new KeyStoreDatabaseException("Error verifying MAC of PKCS#12 object!");
      }
      
      p12.decrypt(password);
      
      // get alias, key and certificate chain
      keyBag = p12.getKeyBag();
      key = keyBag.getPrivateKey();
      // get certificate chain
      certs = CertificateBag.getCertificates(p12.getCertificateBags());
      
      // A container holding a key but no certificates is refused, since the entry could not be
      // indexed without a certificate.
      if ((certs == null) || (certs.length < 1)) {
        throw new KeyStoreDatabaseException("Missing certificates!");
      }
      
      certChain = ESSUtil.convertCertificateChain(certs);

      // The bag certificates come in no guaranteed order, so they are arranged first; the
      // resulting first element becomes the lookup identifier in addKey. A null result means they
      // could not be arranged.
      certChain = Util.arrangeCertificateChain(certChain, false);
      
      if (certChain == null) {
        throw new KeyStoreDatabaseException("Unable to sort certificates included " +
                                            "in PKCS#12 object!");
      }
    } catch (Exception ex) {
      // Failures inside this block are reported with this prefix followed by the original message.
      throw new KeyStoreDatabaseException("Cannot adding key entry: " + 
                                          ex.getMessage());
    }
    
    // An explicit alias always wins; the key bag's friendly name is used only when the alias is
    // null, e.g. addKey(p12, pw, null) with friendly name "mykey" stores the entry under "mykey".
    String keyAlias = alias;
    
    if (keyAlias == null) {
      keyAlias = keyBag.getFriendlyName();
    }
    
    // Both sources empty is an error, because store needs an alias for setKeyEntry.
    if (keyAlias == null) {
      throw new KeyStoreDatabaseException("Cannot adding key entry: " +
                                          "Missing alias!");
    }
                                            
    // and add the key entry to this KeyStoreDatabase
    addKey(key, certChain, keyAlias);      
  }  
  
 
  /**
   * Adds a certificate entry to this KeyDatabase.
   * 
   * @param certificate the certificate to be added.
   * @param alias the alias for this entry.
   */
  public void addCertificate(Certificate certificate, String alias) 
                             throws KeyStoreDatabaseException
  {
    // A null certificate is ignored without error; an existing certificate entry with the same
    // issuer and serial number is replaced, whatever its alias.
    if (certificate != null) {
      try {
        iaik.x509.X509Certificate cert = 
        ESSUtil.convertCertificate(certificate);
        certBase_.put(new IssuerAndSerialNumber(cert), 
                            new CertificateEntry(cert, alias));
      } catch (Exception ex) {
        throw new KeyStoreDatabaseException("Error adding certificate: " + 
                                            ex.toString());
      }
    }
  }
  
  /**
   * Creates a KeyStoreDatabase with default settings.
   */
  public KeyStoreDatabase() {
    // keyBase_ is created at its declaration and certBase_ here, so both tables exist before any
    // other method runs.
    certBase_ = new Hashtable(20);
  }

  private static boolean debugMode = DebugCMS.getDebugMode() && false;
}
