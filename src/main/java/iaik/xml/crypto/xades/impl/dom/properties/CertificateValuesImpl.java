/*
 * Concrete CertificateValues qualifying property. Holding the certificates and the Id attribute is
 * left to CertificateValuesTypeImpl, and this class only supplies the element's local name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertificateValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implements the CertificateValues Element Qualifying Property based on the base type 
 * (see {@link CertificateValuesTypeImpl}).
 * 
 */
public class CertificateValuesImpl extends CertificateValuesTypeImpl implements CertificateValues {
  
  
  /**
   * Pooled locale name of this element.
   */
  private static final String LOCAL_NAME = "CertificateValues";

  

  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
      return LOCAL_NAME;
  }

  
  
  /**
   * @see CertificateValuesTypeImpl#CertificateValuesTypeImpl(DOMCryptoContext, Node)
   */
  public CertificateValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // Rejects a node whose content yields no certificate values, as enforced by the base
    // constructor.
    super(context, node);
  }



  /**
   * @see CertificateValuesTypeImpl#CertificateValuesTypeImpl(java.util.List, java.lang.String)
   */
  public CertificateValuesImpl(List certificates, String id) {
    super(certificates, id);
  }
}
