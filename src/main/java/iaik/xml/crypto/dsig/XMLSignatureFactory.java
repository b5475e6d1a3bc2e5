/*
 * Provides a DOM-only XMLSignatureFactory that creates this package's implementation classes for
 * every signature part and parses Signature elements from DOM nodes. Parsing hands the node to
 * DOMStructure.getInstance and turns a result of the wrong type into a MarshalException. The
 * creation methods mostly forward their arguments to constructors, casting interface arguments
 * such as SignedInfo, SignatureMethod or DigestMethod to this package's classes. Passing objects
 * made by another factory therefore ends in a ClassCastException. The shorter overloads fill in
 * the missing arguments with null.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {


  /**
   * Reports every feature as unsupported.
   */
  public boolean isFeatureSupported(java.lang.String feature) {
    return false;
  }

  public URIDereferencer getURIDereferencer() {
    // Works only when the factory's provider is an XSecProvider; any other provider makes this
    // cast throw ClassCastException.
    return ((XSecProvider)getProvider()).getURIDereferencer();
  }

  public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
    // Only DOMValidateContext is accepted; any other context type is rejected before the node is
    // read.
    if (!(context instanceof DOMValidateContext)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node node = ((DOMValidateContext)context).getNode();
    try {
      // The validate context is also passed as the parsing context, so its properties, such as the
      // transform limit, apply while the signature is parsed.
      return (XMLSignatureImpl)DOMStructure.getInstance(node, (DOMValidateContext)context);
    } catch (ClassCastException ex) {
      // getInstance can return a structure of another element type; the failed cast is reported as
      // a MarshalException.
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
  }

  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure)
         throws MarshalException
  {
    if (!(xmlStructure instanceof javax.xml.crypto.dom.DOMStructure)) {
      throw new MarshalException("This XMLSignatureFactory supports the DOM mechanism only.");
    }
    Node node = ((javax.xml.crypto.dom.DOMStructure)xmlStructure).getNode();
    try {
      // No caller context exists here, so a new empty context is used and no context properties
      // take effect while parsing.
      return (XMLSignatureImpl)DOMStructure.getInstance(node, new DOMCryptoContext());
    } catch (ClassCastException ex) {
      throw new MarshalException("Node specified in context is not a valid Signature element.");
    }
  }

  public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo keyInfo, List objects, java.lang.String id, java.lang.String signatureValueId)
  {
    // The SignedInfo must be a SignedInfoImpl; the other arguments are passed through unchanged.
    return new XMLSignatureImpl((SignedInfoImpl)signedInfo, keyInfo, objects, id, signatureValueId);
  }

  public XMLSignature newXMLSignature(SignedInfo signedInfo, KeyInfo keyInfo)
  {
    // Builds a signature with no objects, Id or signature value Id.
    return newXMLSignature(signedInfo, keyInfo, null, null, null);
  }

  public XMLObject newXMLObject(List content, String id, String mimetype, String encoding)
  {
    return new XMLObjectImpl(content, id, mimetype, encoding);
  }

  public Transform newTransform(String algorithm, TransformParameterSpec params)
           throws java.security.InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    return new TransformImpl(algorithm, params);
  }

  public Transform newTransform(String algorithm, XMLStructure params)
           throws java.security.InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // Accepts only javax DOM structures as parameters; any other XMLStructure makes the cast throw
    // ClassCastException.
    return new TransformImpl(algorithm, (javax.xml.crypto.dom.DOMStructure)params);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod, List references, java.lang.String id)
  {
    // The canonicalization method is passed as given, while the signature method must be a
    // SignatureMethodImpl.
    return new SignedInfoImpl(canonicalizationMethod, (SignatureMethodImpl)signatureMethod, references, id);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod, List references)
  {
    return newSignedInfo(canonicalizationMethod, signatureMethod, references, null);
  }

  public SignatureProperty newSignatureProperty(List content, String target, String id)
  {
    // The constructor takes the Id before the target, so the two arguments are swapped here on
    // purpose.
    return new SignaturePropertyImpl(content, id, target);
  }

  public SignatureProperties newSignatureProperties(List properties, String id)
  {
    return new SignaturePropertiesImpl(properties, id);
  }

  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec paramSpec)
      throws java.security.InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    return new SignatureMethodImpl(algorithm, paramSpec);
  }

  public Reference newReference(String uri, DigestMethod digestMethod, List transforms, String type, String id, byte[] digest)
  {
    // Supplies a precomputed digest value; the overloads without it leave the digest to be
    // computed later.
    return new ReferenceImpl(uri, (DigestMethodImpl)digestMethod, transforms, type, id, digest);
  }

  public Reference newReference(String uri, DigestMethod digestMethod)
  {
    // Resolves to the five-argument overload with no transforms, type or Id.
    return newReference(uri, digestMethod, null, null, null);
  }


  public Reference newReference(String uri, DigestMethod digestMethod, List transforms, String type, String id)
  {
    return new ReferenceImpl(uri, (DigestMethodImpl)digestMethod, transforms, type, id);
  }

  public Reference newReference(String uri, DigestMethod digestMethod, List transforms, Data data, List appliedTransforms, String type, String id)
  {
    // The applied transforms and data describe work already done on the content; through the
    // two-list path in TransformsType, only the transforms list is run later.
    return new ReferenceImpl(uri, (DigestMethodImpl)digestMethod, transforms, data, appliedTransforms, type, id);
  }

  public Manifest newManifest(List references, String id)
  {
    return new ManifestImpl(references, id);
  }

  public Manifest newManifest(List references)
  {
    // Builds a manifest without an Id.
    return newManifest(references, null);
  }

  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec digestSpec)
         throws java.security.InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    return new DigestMethodImpl(algorithm, digestSpec);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec spec)
         throws java.security.InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    return new CanonicalizationMethodImpl(algorithm, spec);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure spec)
         throws java.security.InvalidAlgorithmParameterException, NoSuchAlgorithmException
  {
    // The XMLStructure parameters must be a javax DOM structure; other kinds make the cast throw
    // ClassCastException.
    return new CanonicalizationMethodImpl(algorithm, (javax.xml.crypto.dom.DOMStructure)spec);
  }
}
