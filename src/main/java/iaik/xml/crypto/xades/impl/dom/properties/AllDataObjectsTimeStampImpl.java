package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * DOM implementation of the {@link AllDataObjectsTimeStamp} interface.
 * 
 * @see iaik.xml.crypto.xades.AllDataObjectsTimeStamp
 */
public class AllDataObjectsTimeStampImpl extends XAdESTimeStampImpl
    implements AllDataObjectsTimeStamp 
{
  /**
   * Shared by both the constructor check and the marshal-time check, so a caller sees the same
   * reason whether includes are rejected early or late.
   */
  private static String implicitOnlyMessage =
      "According to XAdES ETSI TS 101 903 V1.3.2 section 7.2.9 this property uses " +
      "the implicit mechanism only."; 
  
  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#buildIncludesInput(javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  InputStream buildIncludesInput(DOMCryptoContext context) 
      throws XMLSignatureException 
  {
    // An unmarshalled element may carry Include children even though the constructor forbids them,
    // so the check is repeated here before any input is built.
    if (!includes_.isEmpty())
      throw new XMLSignatureException(implicitOnlyMessage);
    // Passing true leaves out references typed SignedProperties, so the time-stamp covers only the
    // signed data objects.
    return buildTimeStampInput(this, true, context);
  }
  
  @Override
  public String getLocalName() {
    return "AllDataObjectsTimeStamp";
  }

  /**
   * Builds and returns the computed input octets of the references of the 
   * target signature of the specified {@link XAdESTimeStampImpl}.
   * If <code>withoutSignedProperties</code> is <code>true</code>, references
   * of type SignedProperties are skipped.
   * 
   * @param timeStamp the {@link XAdESTimeStampImpl} for which to build the computed
   *          input octets. 
   * @param withoutSignedProperties indicates whether the signed properties should be
   *          ignored or not.
   * @param context the XML signature context.
   * 
   * @return the stream of octets where the content of all build data is available.
   * 
   * @throws XMLSignatureException if the creation of the input octets or other
   *           required operations fail. 
   */
  static InputStream buildTimeStampInput(
      XAdESTimeStampImpl timeStamp, boolean withoutSignedProperties,
      DOMCryptoContext context)
    throws XMLSignatureException 
  { 
    // Vector is used because SequenceInputStream takes an Enumeration, which Vector.elements()
    // supplies directly.
    Vector inputs = new Vector();
    List references = timeStamp.getTargetSignature(context).getSignedInfo().getReferences();
    for (Iterator iter = references.iterator(); iter.hasNext();) {
      ReferenceImpl reference = (ReferenceImpl) iter.next();
      // A reference with no Type attribute is always included; only an exact match on the
      // SignedProperties type URI is skipped, and only when withoutSignedProperties is true.
      if (!withoutSignedProperties || reference.getType() == null ||
          !reference.getType().equals("http://uri.etsi.org/01903#SignedProperties"))
      {
        InputStream referenceContent = null;
        try {
          // The digest input kept from an earlier digest computation is reused when present;
          // otherwise the reference is dereferenced and canonicalized anew.
          referenceContent = reference.getDigestInputStream();
          if (referenceContent == null)
            referenceContent = reference.dereferenceAndCanonicalize(context);
          inputs.add(referenceContent);
        } catch (NoSuchAlgorithmException e) {
          throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
        } catch (URIReferenceException e) {
          throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
        } catch (TransformException e) {
          throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
        }
      }
    }
    // The streams are read in SignedInfo reference order, so the resulting octets depend on that
    // order. With no matching references the stream is empty.
    return new SequenceInputStream(inputs.elements());
  }
  
  /**
   * Returns null for a null or empty list so the superclass sees no includes; any non-empty list
   * is rejected.
   */
  private static List checkEmptyList(List list) 
  { 
    if (list == null || list.isEmpty())
      return null;
    throw new IllegalArgumentException(implicitOnlyMessage);
  }
  
  /**
   * Unmarshals an <code>AllDataObjectsTimeStamp</code> element from a specified
   * <code>Node</code>.
   * 
   * @param context the XML signature context.
   * @param node the <code>Node</code> containing the <code>AllDataObjectsTimeStamp</code>
   *          XML element to unmarshal.
   * 
   * @throws MarshalException if an unexpected exception occurs during the 
   *           unmarshalling operation.
   */
  public AllDataObjectsTimeStampImpl(DOMCryptoContext context, Node node) 
    throws MarshalException 
  { 
    // The node is handed to the superclass before the context check, so a null context still fails
    // before unmarshal runs.
    super(node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param includes must be <code>null</code> or empty, since this property
   *          uses the implicit mechanism only. 
   * @param canonicalizationMethod the canonicalization method to compute 
   *          the token validation data. 
   * @param id the ID of the <code>AllDataObjectsTimeStamp</code> element.
   * @param tokenId the Id of the <code>EncapsulatedTimeStamp</code> element,
   *          may be <code>null</code>.
   */
  public AllDataObjectsTimeStampImpl(
      List includes, CanonicalizationMethodImpl canonicalizationMethod, String id, String tokenId) 
  { 
    super(checkEmptyList(includes), canonicalizationMethod, id, tokenId);
  }
}
