/*
 * Holds the raw content of an OAEPparams element in the XML Encryption namespace. The superclass
 * handles the element itself. This class only reads the element's bytes into params_ when
 * unmarshalling and writes params_ back into the element when marshalling.
 */
package iaik.xml.crypto.enc.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * OAEPparamsImpl - encapsulates the value of the element <OAEPparams>.
 **/ 
public class OAEPParamsImpl extends AlgorithmParameterImpl {

    /**
     * OAEP algorithm-specific initialization parameters. 
     **/ 
    protected byte[] params_;



    /**
     * Unmarshal algorithm-specific initialization parameters.
     **/
    protected void unmarshalElement(DOMCryptoContext context, Element paramsElem) throws MarshalException {
    super.unmarshalElement(context, paramsElem);

    // The content is stored as bytes without further decoding and replaces whatever the
    // constructor set.
    params_ =  DOMStructure.getBytesFromElement(paramsElem);
    }

   

  /**
   * Marshal algorithm-specific initialization parameters.
   */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
   
    Element paramsElement = super.marshalElement(context, parent, nextSibling);
    DOMStructure.addBytesToElement(paramsElement, params_, context);
   
    return paramsElement;
    }

    
   
   /**
    * Return the value of <OAEPparams>.
    **/ 
    public byte[] getParams() {        
    // Returns a copy, so callers cannot change the stored parameters through the returned array.
    return params_.clone();
    }



    /** 
     * Return the namespace of the element.
     * 
     * @return The namespace URI.
     */ 
    public String getNamespace() {
       return "http://www.w3.org/2001/04/xmlenc#";
    }



    /**
     * @return the name of <code>OAEPparams</code> element.
     **/
    public java.lang.String getLocalName() {
	    return "OAEPparams";
    }
  


    /**
     * 
     * @param params - the initialization parameters 
     **/ 
    public OAEPParamsImpl(byte[] params) {
       
      // Null is rejected up front so that marshalling and getParams have bytes to work on. The
      // array is kept by reference, so later changes made by the caller show through.
      if (params == null) 
         throw new NullPointerException("The argument 'oaepParams' must not be null.");
      
    this.params_ = params;
    }

}
