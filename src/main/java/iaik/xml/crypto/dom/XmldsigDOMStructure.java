/*
 * Registers which implementation class handles each XML Signature element, keyed by namespace and
 * local name through the inherited putImplClass, in a static initializer that runs once at class
 * load. Most entries use the core signature namespace, but entries in the exclusive
 * canonicalization, XPath filter 2 and XSLT namespaces map parameter elements to classes in the
 * spec package. As a result the local name XPath resolves to different classes depending on its
 * namespace. Concrete signature structures extend this class and report the core namespace from
 * getNamespace. The ECDSA key value mapping is added only when optional class loading is on and an
 * elliptic-curve parameter class can be loaded.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * The base class of all signature related JAXP classes. It registers the
 * implementation classes of the XML signature elements.
 * 
 * @see DOMStructure
 */
public abstract class XmldsigDOMStructure

extends DOMStructure {

  /**
   * Used by subclasses that do not start from an existing DOM node.
   */
  protected XmldsigDOMStructure() {
  }

  /**
   * Hands the node to DOMStructure, whose MarshalException propagates unchanged.
   */
  protected XmldsigDOMStructure(final Node node) throws MarshalException {
    super(node);
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
   */
  public String getNamespace() {
    // Equals NS in the static block; the two have to change together.
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  static {

    /*
                       *
                       * REGISTER THIS STUFF
                       *
                       */

    final String NS = "http://www.w3.org/2000/09/xmldsig#";
    // These namespaces hold algorithm parameter elements rather than core signature elements; each
    // is mapped to a parameter class in the spec package.
    final String EXC_C14N_NS = "http://www.w3.org/2001/10/xml-exc-c14n#";
    final String DSIG_XPATH_2 = "http://www.w3.org/2002/06/xmldsig-filter2";
    final String XSLT_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";
    final String DSIG_PACKAGE = "iaik.xml.crypto.dsig.";
    final String DSIG_KEYINFO_PACKAGE = "iaik.xml.crypto.dsig.keyinfo.";
    final String DSIG_SPEC_PACKAGE = "iaik.xml.crypto.dsig.spec.";

    final String DSIG_MORE_NS = "http://www.w3.org/2001/04/xmldsig-more#";

    putImplClass(NS, "SignedInfo", DSIG_PACKAGE + "SignedInfoImpl");
    putImplClass(NS, "Reference", DSIG_PACKAGE + "ReferenceImpl");
    putImplClass(NS, "SignatureMethod", DSIG_PACKAGE + "SignatureMethodImpl");
    // HMACOutputLength maps to a parameter class in the spec package rather than a structure class
    // in the dsig package.
    putImplClass(NS, "HMACOutputLength", DSIG_SPEC_PACKAGE
      + "HMACParameterImpl");
    putImplClass(NS, "DigestMethod", DSIG_PACKAGE + "DigestMethodImpl");
    putImplClass(NS, "DigestValue", DSIG_PACKAGE + "DigestValueImpl");
    putImplClass(NS, "CanonicalizationMethod",
      DSIG_PACKAGE + "CanonicalizationMethodImpl");

    putImplClass(EXC_C14N_NS, "InclusiveNamespaces",
      DSIG_SPEC_PACKAGE + "ExcC14NParameterImpl");
    putImplClass(NS, "Transforms", DSIG_PACKAGE + "TransformsImpl");
    putImplClass(NS, "Transform", DSIG_PACKAGE + "TransformImpl");
    putImplClass(NS, "XPath", DSIG_SPEC_PACKAGE + "XPathParameterImpl");
    // Shares the local name XPath with the previous entry; only the filter 2 namespace selects the
    // XPath2 parameter class instead of the plain XPath one.
    putImplClass(DSIG_XPATH_2, "XPath", DSIG_SPEC_PACKAGE
      + "XPath2ParameterImpl");
    // The element names Object and Signature map to XMLObjectImpl and XMLSignatureImpl, so class
    // names do not always mirror the element name.
    putImplClass(NS, "Object", DSIG_PACKAGE + "XMLObjectImpl");
    putImplClass(NS, "Signature", DSIG_PACKAGE + "XMLSignatureImpl");
    putImplClass(NS, "KeyInfo", DSIG_KEYINFO_PACKAGE + "KeyInfoImpl");
    putImplClass(NS, "KeyName", DSIG_KEYINFO_PACKAGE + "KeyNameImpl");
    putImplClass(NS, "KeyValue", DSIG_KEYINFO_PACKAGE + "KeyValueImpl");
    putImplClass(NS, "RetrievalMethod", DSIG_KEYINFO_PACKAGE
      + "RetrievalMethodImpl");

    putImplClass(NS, "RSAKeyValue", DSIG_KEYINFO_PACKAGE
      + "RSAKeyValueImpl");
    putImplClass(NS, "DSAKeyValue", DSIG_KEYINFO_PACKAGE
      + "DSAKeyValueImpl");

    putImplClass(NS, "X509Data", DSIG_KEYINFO_PACKAGE + "X509DataImpl");

    putImplClass(NS, "X509IssuerSerial", DSIG_KEYINFO_PACKAGE
      + "X509IssuerSerialImpl");

    putImplClass(NS, "SignatureProperties", DSIG_PACKAGE
      + "SignaturePropertiesImpl");
    putImplClass(NS, "SignatureProperty", DSIG_PACKAGE
      + "SignaturePropertyImpl");
    putImplClass(NS, "Manifest", DSIG_PACKAGE + "ManifestImpl");

    // stylesheet parameter of the XSLT transform
    putImplClass(XSLT_NAMESPACE, "stylesheet",
      DSIG_SPEC_PACKAGE + "XSLTTransformParameterImpl");

    /*
                       *
                       * optionally register the ECDSA key value class
                       *
                       */
    if (XSecProvider.optionalClassLoading()) {
      try {
        // Only a probe whose result is unused; a ClassNotFoundException leaves ECDSAKeyValue,
        // keyed under the xmldsig-more namespace, unregistered.
        Class.forName("iaik.security.ecc.spec.ECCParameterSpec");
        putImplClass(DSIG_MORE_NS, "ECDSAKeyValue", DSIG_KEYINFO_PACKAGE
          + "ECDSAKeyValueImpl");
      } catch (ClassNotFoundException e) {
        // ignore
      }
    }
  }

}
