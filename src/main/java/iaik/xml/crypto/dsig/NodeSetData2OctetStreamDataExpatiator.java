/*
 * Wraps the node-set input of a reference's transform chain during signing so that, when an octet
 * stream is needed, a canonicalization step can be run and, if configured, recorded in the
 * reference's transform list. The static expatiate method returns a wrapper only for a signing
 * context with node-set input, and otherwise hands the input back untouched. The wrapper acts as
 * the original node set through iterator, while expatiateNodeSetData2OctetstreamData does the
 * conversion: it picks the canonicalization, optionally inserts it into the shared ListIterator
 * and marshals it under the parent structure, runs it on the input, and can echo both the
 * transform and its output to a debug stream taken from the context.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * NodeSetData to OctetStreamData transformer.
 * This class inserts a C14N transform into the list of reference transforms
 * in order to transform the signature reference's input <code>NodeSet</code>
 * into an <code>OctetStreamData</code> object.
 * The requested canonicalization algorithm is extracted from the
 * property of the <code>XMLCryptoContext</code> with name
 * <code>"iaik.xml.crypto#NodeSetData2OctetStreamData"</code>.
 * If this property is not set, the inclusive C14N 1.0 is used.
 */
public class NodeSetData2OctetStreamDataExpatiator implements NodeSetData {

  // *******************************************************
  // *                Private Data
  // *******************************************************

  private DOMStructure parentStruct_;

  /**
   * Kept so the conversion can confirm that it runs with the same context the wrapper was created
   * for.
   */
  private XMLCryptoContext context_;

  /**
   * The List of Transforms belonging to the currently transformed Reference.
   */
  private ListIterator trans_;

  /**
   * The input data of the transform chain to be transformed into <code>OctetData</code>.
   */
  private NodeSetData input_;


  // *******************************************************
  // *                 NodeSetData
  // *******************************************************

  public Iterator iterator() {
    // Delegates to the input, so consumers that only need the nodes see the original node set
    // unchanged.
    return input_.iterator();
  }

  // *******************************************************
  // *               Public Method
  // *******************************************************

  public OctetStreamData expatiateNodeSetData2OctetstreamData(XMLCryptoContext xc, boolean extendedList) throws TransformException {
      // An identity comparison: a wrapper created for one context refuses to run with any other.
      if (xc != context_) { //  assertion
          throw new TransformException("Internal Error");
      }

      // Step 1) obtain the canonicalization algorithm that should be appended (must be controlled
      // externally to determine all default-algorithms that we are going to add)
      String canonicalizationAlgo = (String) xc.getProperty("iaik.xml.crypto#NodeSetData2OctetStreamData");
      // If the property has not been set explicitly, inclusive C14N 1.0 is used.
      TransformImpl canonicalization;
      Node nextSibling = null;

      // Step 2) add the Canonicalization Transform
      try {
          // There are two paths. With the property set and a context that is not validating, the
          // named algorithm becomes a transform tied to parentStruct_, which is inserted into the
          // list and marshalled into the document so the signature records it. Otherwise an
          // inclusive canonicalization transform is created only to produce the octets here, and
          // neither the list nor the document is touched.
          if (canonicalizationAlgo != null &&
              !(xc instanceof XMLValidateContext)) { // the transform is only added to the list when not validating
            // Created without parameters and with parentStruct_ as its parent, so its marshalled
            // form has the parent's namespace context.
            canonicalization = new TransformParentHelperImpl(canonicalizationAlgo, null, parentStruct_);

              // add the canonicalization transform
              if (!extendedList) {
                  // We have to undo the current list-position, become the
                  // canonicalization-transform at first and then re-create
                  // the same position again.
                  // Note, this implementation is necessary because this
                  // method can be invoked recursively and we have to ensure
                  // that the order of subsequent transformation is not
                  // destroyed.
                  trans_.previous();
                  // After previous() the cursor sits just before the transform that was last
                  // returned, call it T, and add inserts the canonicalization at that point; the
                  // list goes from [..., T, ...] to [..., C, T, ...], with the cursor now between
                  // C and T.
                  trans_.add(canonicalization);
                  // next() steps over T again, putting the cursor back where the caller left it,
                  // and T's node is passed to marshal as the sibling for the new transform.
                  nextSibling = ((DOMStructure) trans_.next()).getNode();
              } else {
                  // Here the transform is inserted at the current cursor, after the transforms
                  // already consumed, and marshal receives a null sibling; in both branches the
                  // namespace declarations from DOMUtils.distributeNSDeclarations are then added
                  // to a List that the context must already store under itself as key.
                  trans_.add(canonicalization);
              }
              // add name space declaration needed by the new c14n transformation
              List inheritedNSdecl = (List) xc.get(xc);
              // add the namespace declarations of the exceptions for later restoration
              inheritedNSdecl.addAll(DOMUtils.distributeNSDeclarations((Element) canonicalization.marshal((DOMCryptoContext) xc, parentStruct_.getNode(), nextSibling)));
          }
          else { // explicitly canonicalize the result to produce an octet stream
              // Used when no algorithm is configured or when validating; the transform is not
              // added to the list, so the signature does not record this step.
              canonicalization = new TransformImpl("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (TransformParameterSpec) null);
          }
      }
      catch (GeneralSecurityException gse) {
          // Creation failures and marshalling failures alike surface as TransformException
          // carrying the configured algorithm name and the original cause.
          throw new TransformException("Error expatiating canonicalization step " + canonicalizationAlgo, gse);
      }
      catch (MarshalException mex) {
          throw new TransformException("Error expatiating canonicalization step " + canonicalizationAlgo, mex);
      }

      // Handle output stream for debugging.
      Object debug = xc.getProperty("iaik.xml.crypto.debug.OutputStream");
      // Any other value of the debug property, or no value at all, turns debug output off.
      OutputStream os = (debug instanceof OutputStream) ? (OutputStream) debug : null;
      // The writer uses the platform default charset; write errors are only printed to standard
      // error and never stop the conversion.
      OutputStreamWriter osw = (os != null) ? new OutputStreamWriter(os) : null;

      if (osw != null) {
          try {
              osw.write("==========================================================================\n");
              osw.write("Expatiated Transform (" + canonicalization.getAlgorithm() + ")" + "\n");
              osw.write(canonicalization.toString() + "\n");
              osw.flush();
          }
          catch (IOException ioe) {
              // A debug failure is reported and ignored, so signing continues.
              System.err.println("Failed to write to debug output stream. " + ioe.getMessage());
          }
      }

      // explicitly canonicalize the result to produce an octet stream
      OctetStreamData transformedOctetNodeSet = (OctetStreamData) canonicalization.transform(input_, xc);

      // When debugging, Debug.data receives the canonical output and the stream, and the data it
      // returns replaces the result.
      if (osw != null) {
          try {
              transformedOctetNodeSet = (OctetStreamData) Debug.data(transformedOctetNodeSet, os);
          }
          catch (IOException ioe) {
              System.err.println("Failed to write to debug output stream. " + ioe.getMessage());
          }
      }

      return transformedOctetNodeSet;
  }

  // *******************************************************
  // *                 Utility Method
  // *******************************************************

  /**
   * Wraps node-set input into a <code>NodeSetData2OctetStreamDataExpatiator</code> when
   * signing, so that the necessary canonicalization can later be inserted into the
   * list of transforms. Otherwise the input is returned unchanged.
   *
   * @param parentStruct a <code>DOMStructure</code> node for context purposes (used for namespace declarations)
   * @param transformDataList the list of transforms belonging to the currently transformed <code>Reference</code>
   * @param input the input <code>NodeSetData</code> to be transformed into <code>OctetData</code>
   * @param xc the current <code>XMLCryptoContext</code>
   * @return the wrapping expatiator, or the unchanged input.
   */
  static Data expatiate(DOMStructure parentStruct, ListIterator transformDataList,
                        Data input, XMLCryptoContext xc) {
      // Only signing with node-set input is wrapped; validation and octet-stream input pass
      // through unchanged, so no canonicalization is inserted for them.
      if ((xc instanceof XMLSignContext) && (input instanceof NodeSetData)) {
        return new NodeSetData2OctetStreamDataExpatiator(parentStruct, (NodeSetData) input, transformDataList, xc);
      } else { // nothing to do if we do not sign or do not have node-set input
        return input;
      }
  }

  // *******************************************************
  // *                Private Constructor
  // *******************************************************

  /**
   * Constructs the <code>NodeSetData2OctetStreamDataExpatiator</code>.
   * @param parentStruct the parent structure used for namespace declarations.
   * @param input the input data of the transform chain to be transformed into <code>OctetData</code>.
   * @param trans the List of Transforms belonging to the currently transformed Reference.
   * @param xc the current <code>XMLCryptoContext</code>.
   */
  private NodeSetData2OctetStreamDataExpatiator(DOMStructure parentStruct, NodeSetData input, ListIterator trans,
                                                XMLCryptoContext xc) {
    // The iterator is shared with the caller; because every inserted transform lands behind the
    // cursor, the caller's later next() calls never return it.
    input_ = input;
    trans_ = trans;
    parentStruct_ = parentStruct;
    // context is checked against the one passed when expatiating
    context_ = xc;

  }
  /**
   * Transform parent helper implementation.
   * A <code>TransformImpl</code> that sets the given parent structure on construction.
   */
  private static class TransformParentHelperImpl extends TransformImpl {

    /**
     * Constructor.
     *
     * @param type the algorithm URI of the transform
     * @param params the parameters to be used for this <code>Transform</code>
     *               (may be <code>null</code>)
     * @param parent the parent structure to guide the right namespaces
     * @throws MarshalException if an error occurs while creating the transform.
     * @throws InvalidAlgorithmParameterException if the given
     *                                            transform parameters are not valid
     * @throws NoSuchAlgorithmException if the specified transform type is
     *                                  not available
     */
    public TransformParentHelperImpl(String type, TransformParameterSpec params,
                                     DOMStructure parent)
        throws MarshalException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // The superclass constructor must run first; the parent is then set so the transform has
        // its parent structure when marshalled, and the cast requires the given structure to be
        // this library's DOMStructure.
        super(type, params);
        // set the parent structure of this transform for later marshalling
        setParentStructure((iaik.xml.crypto.dom.DOMStructure) parent);
    }
  } // class TransformParentHelperImpl

}
