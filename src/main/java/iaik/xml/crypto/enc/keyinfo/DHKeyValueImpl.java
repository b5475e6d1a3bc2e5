/*
 * Converts a Diffie-Hellman public key to and from a DHKeyValue element whose children are in the
 * XML Encryption namespace. Unmarshalling walks the child nodes and decodes each recognised
 * element's content into a field. It then passes all fields to the IAIK ESDH key factory to
 * rebuild publicKey_. Marshalling works the other way: it takes the group parameters and public
 * value from publicKey_ and appends one child element per available component beneath the node
 * created by the superclass. The fields below are filled only by unmarshalling; marshalling always
 * reads from the key itself.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.utils.Util;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyValueType;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DHKeyValueImpl extends KeyValueType {

  /**
   * Optional group values. When the matching child element is absent they stay null (or zero for
   * the counter) and are passed unchanged into the key spec.
   */
  protected BigInteger primeQ_; 
  protected byte[] seed_;
  protected int pGenCounter_;

  /**
   * The prime, generator and public value decoded from the P, Generator and Public children.
   */
  protected BigInteger primeP_;
  protected BigInteger generator_;
  protected BigInteger publicValue_;


    /**
     * Reads the DH key components from the given nodes and builds the public key.
     **/ 
    protected void unmarshalStructures(NodeList structures, DOMCryptoContext context) throws MarshalException 
    {
        // A null list returns at once and leaves publicKey_ as it was, instead of building a key
        // from empty fields.
        if (structures == null) {
            return;
        }

        for (int i = 0; i < structures.getLength(); i++) {
            Node node = structures.item(i);

            // Text, comment and whitespace nodes between the elements are skipped, so only element
            // nodes reach the cast to Element below.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (!"http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI()))
                continue; 

            // new BigInteger(1, bytes) reads the content as an unsigned big-endian number. For
            // example, the single byte 0x80 yields 128 rather than -128.
            if (node.getLocalName().equals("P"))
                primeP_ = new BigInteger(1, iaik.xml.crypto.dom.DOMStructure.getBytesFromElement((Element)node));
            else if (node.getLocalName().equals("Q"))
                primeQ_ = new BigInteger(1, iaik.xml.crypto.dom.DOMStructure.getBytesFromElement((Element)node));
            else if (node.getLocalName().equals("Public"))
                publicValue_ = new BigInteger(1, iaik.xml.crypto.dom.DOMStructure.getBytesFromElement((Element)node));
            else if (node.getLocalName().equals("Generator"))
                generator_ = new BigInteger(1, iaik.xml.crypto.dom.DOMStructure.getBytesFromElement((Element)node));
            else if (node.getLocalName().equals("seed"))
              seed_ = iaik.xml.crypto.dom.DOMStructure.getBytesFromElement((Element)node);
            else if (node.getLocalName().equals("pgenCounter"))
              pGenCounter_ = ((new BigInteger(1, iaik.xml.crypto.dom.DOMStructure.getBytesFromElement((Element)node))).intValue());
        }

      // The spec is built only after the whole list has been scanned, so the order of the children
      // does not matter. Any child that was not found contributes its current field value.
      ESDHPublicKeySpec esdhPKS = new ESDHPublicKeySpec
        (publicValue_, primeP_, primeQ_, generator_, seed_,pGenCounter_);

      try {
        // The provider name is fixed. A missing algorithm or provider, or a spec the factory
        // rejects, is reported as a MarshalException, and the cause is not attached.
        KeyFactory kf = KeyFactory.getInstance("ESDH", "IAIK");

        publicKey_ = (ESDHPublicKey)kf.generatePublic(esdhPKS);

      } 
      catch (NoSuchAlgorithmException exc) {
        throw new MarshalException("Failed to create DH Public key");
      } catch (InvalidKeySpecException exc) {
        throw new MarshalException("Failed to create DH Public key");
      } catch (NoSuchProviderException exc) {
        throw new MarshalException("Failed to create DH Public key");
      }
    }



    /** 
     * Marshal
     **/ 
    public Node marshal(DOMCryptoContext context, 
                        Node parent, 
                        Node nextSibling) throws MarshalException 
    {
       // The superclass creates the key value node. The components are appended to it in the order
       // P, Q, Generator, Public, seed, pgenCounter, which becomes their order in the document.
       Node node = super.marshal(context, parent, nextSibling);

     Document document = DOMUtils.getOwnerDocument(parent);
        String prefix = context.getNamespacePrefix("http://www.w3.org/2001/04/xmlenc#", context.getDefaultNamespacePrefix());
     
     // Marshal components.
     if (!(publicKey_ instanceof ESDHPublicKey)) {
       throw new MarshalException("PublicKey must be of instance \"iaik.security.dh.DHPublicKey\"");
     }

        ESDHPublicKey dhPublicKey = ((ESDHPublicKey)publicKey_);
     ESDHParameterSpec params = ((ESDHParameterSpec)dhPublicKey.getParams());
     BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger g = params.getG();

    BigInteger y = dhPublicKey.getY();
        
        byte[] seed = params.getSeed();
        // The counter is written as a big-endian number, in the same way as the other components.
        Integer pgc = new Integer(params.getPGenCounter());
        byte[] pgcBytes = (pgc.intValue() > 0)
            ? DOMUtils.bigInteger2byteArray(BigInteger.valueOf(pgc.intValue()))
            : new byte[] { 0 };
     
         // Append P
        if (p != null && p != null) {
        Element pValue = document.createElementNS("http://www.w3.org/2001/04/xmlenc#", DOMStructure.getQualifiedName(prefix, "P"));
         
            DOMStructure.addBytesToElement(pValue, DOMUtils.bigInteger2byteArray(p), context);
        node.appendChild(pValue);
        }
     
        // append Q
        if (q != null) {
            Element qValue = document.createElementNS("http://www.w3.org/2001/04/xmlenc#", DOMStructure.getQualifiedName(prefix, "Q"));
         
            DOMStructure.addBytesToElement(qValue, DOMUtils.bigInteger2byteArray(q), context);
            node.appendChild(qValue);
        }

       // Append G
        if (g != null) {
            Element gValue = document.createElementNS("http://www.w3.org/2001/04/xmlenc#", DOMStructure.getQualifiedName(prefix, "Generator"));
         
            DOMStructure.addBytesToElement(gValue, DOMUtils.bigInteger2byteArray(g), context);
            node.appendChild(gValue);
        }

       //Append Y
        if (y != null) {
        Element y2value = null;
     y2value = document.createElementNS("http://www.w3.org/2001/04/xmlenc#", DOMStructure.getQualifiedName(prefix, "Public"));
     
      DOMStructure.addBytesToElement(y2value, DOMUtils.bigInteger2byteArray(y), context);
      node.appendChild(y2value);
      } else {
        throw new MarshalException("Value \"Public\" must not be null");
      }

      //Append Seed
      if (seed != null) {
      Element pseedValue = null;
      pseedValue = document.createElementNS("http://www.w3.org/2001/04/xmlenc#", DOMStructure.getQualifiedName(prefix, "seed"));
      // The seed is written as its raw bytes, with no BigInteger conversion.
      DOMStructure.addBytesToElement(pseedValue, seed, context);
      node.appendChild(pseedValue);
      }

     // Append PGenCounter
     if (pgc != null) {
      Element pgcValue = null;
      pgcValue = document.createElementNS("http://www.w3.org/2001/04/xmlenc#", DOMStructure.getQualifiedName(prefix, "pgenCounter"));
      DOMStructure.addBytesToElement(pgcValue, pgcBytes, context);
      node.appendChild(pgcValue);
      }

       return node;
    }


    /**
     * Local name of the element this class produces.
     */
    public String getLocalName() {
       return "DHKeyValue";
    }


    /**
     * The key is handed to the superclass. The optional component fields start empty and are
     * filled only by a later unmarshalling.
     */
    public DHKeyValueImpl(DHPublicKey key) 
    {
        super(key);
        primeQ_ = null;
        publicValue_ = null;
        generator_ = null;
        seed_ = null;
      pGenCounter_ = 0; 
    }



}
