/*
 * Registers which implementation class handles each element of the XML Encryption namespace, by
 * calling the inherited putImplClass with namespace, local name and class name in a static
 * initializer that runs once when the class is loaded. Concrete encryption structures extend this
 * class and report the same namespace from getNamespace. Every name is registered unconditionally
 * except DHKeyValue, which is added only when optional class loading is enabled and a probe class
 * can be loaded.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * The base class of all encryption related JAXP classes. It registers the
 * implementation classes of the XML encryption elements.
 * 
 * @see DOMStructure
 */
public abstract class XencDOMStructure extends DOMStructure {

  /**
   * Used by subclasses that do not start from an existing DOM node.
   */
  protected XencDOMStructure() {
  }

  /**
   * Hands the node to DOMStructure, whose MarshalException propagates unchanged.
   */
  protected XencDOMStructure(final Node node) throws MarshalException {
    super(node);
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
   */
  public String getNamespace() {
    // Must stay identical to XENC_NS in the static block, since both name the namespace the
    // registered local names belong to.
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  static {
    final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
    final String ENC_PACKAGE = "iaik.xml.crypto.enc.";
    final String KEYINFO_PACKAGE = "iaik.xml.crypto.enc.keyinfo.";
    final String SPEC_PACKAGE = "iaik.xml.crypto.enc.spec.";

    putImplClass(XENC_NS, "EncryptedData", ENC_PACKAGE + "EncryptedDataImpl");
    putImplClass(XENC_NS, "EncryptedKey", ENC_PACKAGE + "EncryptedKeyImpl");
    putImplClass(XENC_NS, "EncryptionMethod", ENC_PACKAGE
      + "EncryptionMethodImpl");
    putImplClass(XENC_NS, "CipherData", ENC_PACKAGE + "CipherDataImpl");
    putImplClass(XENC_NS, "CipherValue", ENC_PACKAGE + "CipherValueImpl");
    putImplClass(XENC_NS, "CipherReference", ENC_PACKAGE
      + "CipherReferenceImpl");
    putImplClass(XENC_NS, "EncryptionProperties", ENC_PACKAGE
      + "EncryptionPropertiesImpl");
    putImplClass(XENC_NS, "EncryptionProperty", ENC_PACKAGE
      + "EncryptionPropertyImpl");
    putImplClass(XENC_NS, "EncryptedType", ENC_PACKAGE
      + "EncryptedTypeImpl");
    putImplClass(XENC_NS, "DataReference", ENC_PACKAGE
      + "DataReferenceImpl");
    putImplClass(XENC_NS, "KeyReference", ENC_PACKAGE + "KeyReferenceImpl");
    putImplClass(XENC_NS, "DataReference", ENC_PACKAGE + "DataReferenceImpl");
    putImplClass(XENC_NS, "KeySize", ENC_PACKAGE + "KeySizeImpl");
    putImplClass(XENC_NS, "ReferenceList", ENC_PACKAGE + "ReferenceListImpl");
    putImplClass(XENC_NS, "ReferenceType", ENC_PACKAGE + "ReferenceTypeImpl");
    putImplClass(XENC_NS, "Transforms", ENC_PACKAGE + "TransformsImpl");
    putImplClass(XENC_NS, "CarriedKeyName", ENC_PACKAGE
      + "CarriedKeyNameImpl");
    // Key agreement elements map into the keyinfo subpackage, while OriginatorKeyInfo and
    // RecipientKeyInfo reuse the signature KeyInfoImpl, so one class serves element names in two
    // namespaces.
    putImplClass(XENC_NS, "AgreementMethod", KEYINFO_PACKAGE
      + "AgreementMethodImpl");
    putImplClass(XENC_NS, "KA-Nonce", KEYINFO_PACKAGE + "KANonceImpl");
    putImplClass(XENC_NS, "OriginatorKeyInfo", "iaik.xml.crypto.dsig.keyinfo."
      + "KeyInfoImpl");
    putImplClass(XENC_NS, "RecipientKeyInfo", "iaik.xml.crypto.dsig.keyinfo."
      + "KeyInfoImpl");

    putImplClass(XENC_NS, "OAEPparams", SPEC_PACKAGE + "OAEPParamsImpl");

    /*
     * optionally register the DH key value class
     */
    if (XSecProvider.optionalClassLoading()) {
      try {
        // The loaded class is only a probe and is discarded; a ClassNotFoundException skips the
        // registration silently, leaving DHKeyValue with no mapping from this class.
        Class.forName("iaik.security.dh.ESDHPublicKey");
        putImplClass(XENC_NS, "DHKeyValue", KEYINFO_PACKAGE + "DHKeyValueImpl");
      } catch (ClassNotFoundException e) {
        // ignore
      }
    }
  }
}
