/*
 * Converts RSA-OAEP parameters between three forms: XML bytes that hold DigestMethod and
 * OAEPparams elements, an RSAOAEPParameterSpec, and the fields digestMethod_ and oaepParams_.
 * Either engineInit fills those two fields, and engineGetParameterSpec and engineGetEncoded read
 * them back. Each initialiser sets only the fields it finds data for, so a field already set keeps
 * its value when the input lacks that part. The two static Class fields are loaded by name on
 * first use and then reused.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.enc.spec.OAEPParamsImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RSAOAEPAlgorithmParameter extends AlgorithmParametersSpi {

  /**
   * Filled on first use by loadClass and then reused by every instance, so each name is resolved
   * through Class.forName only once.
   */
  static Class encryptionMethodParameterSpecClass;
  static Class rsaOaepParameterSpecClass;


  /**
   * Stays null until an initialiser supplies a digest; engineGetParameterSpec then falls back to
   * SHA-1, while engineGetEncoded leaves it out.
   */
  protected DigestMethodImpl digestMethod_;
  /**
   * Holds the raw OAEPparams bytes, or null when none were given.
   */
  protected OAEPParamsImpl oaepParams_;
  

  protected String engineToString() {
    return super.toString();
  }
  
  /**
   * Accepts only the format name "XML" in any letter case; any other name, null included, ends in
   * an IOException that quotes the name.
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    if ("XML".equalsIgnoreCase(format)) {
      engineInit(params);
    } else {
      throw new IOException(new StringBuffer("Encoding format '")
        .append(format)
        .append("' is not supported.")
        .toString());
    }
  }

  /**
   * Parses the bytes as an XML document and wraps every parser, SAX or I/O failure in an
   * IOException, so callers see only the exception type that AlgorithmParametersSpi declares.
   */
  protected void engineInit(byte[] params) throws IOException {
    WrapInputStream in = new WrapInputStream(new ByteArrayInputStream(params), null);
    Document doc;
    try {
      doc = iaik.xml.crypto.utils.DOMUtils.parse(in, new Boolean(true), 
        new Boolean(true), new Boolean(false), null, null);
    } catch (ParserConfigurationException e) {
      throw new IOException(new StringBuffer("Failed to parse RSAOAEP parameter. ")
        .append(e.getMessage()).toString());
    } catch (SAXException e) {
      throw new IOException(new StringBuffer("Failed to parse RSAOAEP parameter. ")
        .append(e.getMessage()).toString());
    } catch (IOException e) {
      throw new IOException(new StringBuffer("Failed to parse RSAOAEP parameter. ")
        .append(e.getMessage()).toString());
    }

    try {
      // pick up a single DigestMethod and a single OAEPparams element, if present
      DOMCryptoContext context = new DOMCryptoContext();
      NodeList nl = doc.getElementsByTagNameNS(
        "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
      // A field is taken only when exactly one matching element exists anywhere in the document;
      // with none or several, the field keeps its earlier value.
      if (nl.getLength() == 1) {
        Node node = nl.item(0);
        digestMethod_ = (DigestMethodImpl)DOMStructure.getInstance(node, context);
      }
      nl = doc.getElementsByTagNameNS(
        "http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
      if (nl.getLength() == 1) {
        Node node = nl.item(0);
        oaepParams_ = (OAEPParamsImpl)DOMStructure.getInstance(node, context);
      }
    } catch (MarshalException e) {
      throw new IOException(new StringBuffer("Failed to unmarshal RSAOAEP parameters. ")
        .append(e.getMessage()).toString());
    }
  }

  /**
   * The digest is always replaced, even by null, but OAEPparams are replaced only when the spec
   * carries them, so a null leaves any earlier oaepParams_ in place.
   */
  protected void engineInit(AlgorithmParameterSpec params) throws InvalidParameterSpecException {
    if (params instanceof RSAOAEPParameterSpec) {
      digestMethod_ = (DigestMethodImpl)((RSAOAEPParameterSpec)params).getDigestMethod();
      byte options[] = ((RSAOAEPParameterSpec)params).getOAEPParams();
      // oaep params
      if (options != null) {
        oaepParams_ = new OAEPParamsImpl(options);
      }
    } else {
      // Builds the message from the RSAOAEPParameterSpec class name, loading that class on first
      // use.
      throw new InvalidParameterSpecException(new StringBuffer(( rsaOaepParameterSpecClass != null ? 
        rsaOaepParameterSpecClass : 
        (rsaOaepParameterSpecClass = loadClass("javax.xml.crypto.enc.spec.RSAOAEPParameterSpec"))).getName())
        .append(" expected.")
        .toString());
    }
  }
  
  protected AlgorithmParameterSpec engineGetParameterSpec(Class clazz) 
    throws InvalidParameterSpecException {
      // The check passes only when the requested class is RSAOAEPParameterSpec itself or
      // one of its supertypes, for example AlgorithmParameterSpec.class.
      if (clazz.isAssignableFrom(
            rsaOaepParameterSpecClass != null ? 
              rsaOaepParameterSpecClass : 
              (rsaOaepParameterSpecClass = 
                loadClass("javax.xml.crypto.enc.spec.RSAOAEPParameterSpec")))) {
        DigestMethodImpl digestMethod = null;
        // provide SHA1 if nothing is defined
        try {
          // With no digest set, a SHA-1 DigestMethodImpl is built, so the returned spec always
          // names a digest.
          digestMethod = digestMethod_ != null ?
            digestMethod_ :
            new DigestMethodImpl("http://www.w3.org/2000/09/xmldsig#sha1", null);
        } catch (NoSuchAlgorithmException e) {
          throw new InvalidParameterSpecException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
          throw new InvalidParameterSpecException(e.getMessage());
        }
        // Chooses the constructor by whether OAEPparams exist, so an absent value stays absent and
        // never becomes an empty array.
        if (oaepParams_ == null) {
          return new RSAOAEPParameterSpec(digestMethod);
        } else { 
          return new RSAOAEPParameterSpec(digestMethod, oaepParams_.getParams());
        }
      }
      // Any other requested class gets an exception with no message.
      throw new InvalidParameterSpecException();
  }
  
  protected byte[] engineGetEncoded(String format) throws IOException {
    if ("XML".equalsIgnoreCase(format)) {
      return engineGetEncoded();
    } else {
      throw new IOException(new StringBuffer("Encoding format '")
        .append(format)
        .append("' is not supported.")
        .toString());
    }
  }

  protected byte[] engineGetEncoded() throws IOException {
    // With neither part set, there is nothing to encode, so null is returned in place of bytes.
    if (digestMethod_ == null && oaepParams_ == null) {
      return null;
    }
    
    try {
      Document doc = iaik.xml.crypto.utils.DOMUtils.newDocument(Boolean.TRUE, null, null);
      DOMCryptoContext context = new DOMCryptoContext();
      // we define a dummy element we add everything to
      Element fake = doc.createElementNS("","Dummy");
      Node node;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      // The XML declaration is left out because each part is written to the same stream in turn;
      // the output is OAEPparams first, then DigestMethod.
      xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (oaepParams_ != null) {
        node = oaepParams_.marshal(context, fake, null);
        DOMSource source = new DOMSource(node);
        xformer.transform(new DOMSource(node), new StreamResult(out));
      }
      if (digestMethod_ != null) {
        node = digestMethod_.marshal(context, fake, null);
        DOMSource source = new DOMSource(node);
        xformer.transform(new DOMSource(node), new StreamResult(out));
      }
      return out.toByteArray();
    } catch (Exception e) {
       throw new IOException(new StringBuffer("Failed to marshal RSAOAEP parameters.")
          .append(e.getMessage())
          .toString());
    }
  }
  
  
  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the callers need no
   * checked exception for it.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
