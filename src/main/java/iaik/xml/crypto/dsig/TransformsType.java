/*
 * Builds and runs the ordered chain of Transform objects that a Transforms element holds, and
 * keeps it as two lists: transforms already applied before this structure was built, and
 * transforms still to be applied. The list constructors fill those lists, while the Node
 * constructor leaves them to the unmarshalling path, where putChildStructure adds each parsed
 * TransformImpl. applyTransforms feeds the input Data through each pending transform in turn,
 * converting between node-set and octet-stream data around each step. Both unmarshalling and
 * marshalling enforce an optional limit on the number of transforms, read from the context.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class TransformsType extends DOMStructure {

  
  /**
   * Transforms that applyTransforms runs, in document order; putChildStructure appends to it while
   * unmarshalling.
   */
  protected List /* Transform */ transforms_;

  /**
   * Transforms already applied to the data, set only by the two-list constructor; applyTransforms
   * never runs them, but they are listed and marshalled ahead of transforms_.
   */
  protected List /* Transform */ appliedTransforms_;

  protected TransformsType(List /* Transform */ transforms) {
    // Copies the caller's list and checks its elements against TransformImpl; the flag values
    // differ from the two-list constructor below.
    transforms_ = Utils.copyList(transforms, loadClass("iaik.xml.crypto.dsig.TransformImpl"),
                                 "transforms", false, false);
  }

  protected TransformsType(List /* Transform */ appliedTransforms,
                        List /* Transform */ transforms)
  {
    // The applied list is copied before the pending one, so a bad element in appliedTransforms is
    // reported first.
    appliedTransforms_ = Utils.copyList(appliedTransforms, loadClass("iaik.xml.crypto.dsig.TransformImpl"),
                                        "appliedTransforms", true, true);
    transforms_ = Utils.copyList(transforms, loadClass("iaik.xml.crypto.dsig.TransformImpl"),
                                 "transforms", true, true);
  }

  protected TransformsType(Node node) {
    super(node);
  }

  public String getLocalName() {
    return "Transforms";
  }

  /**
   * Returns a read-only snapshot with applied transforms first, then pending ones; later changes
   * to the internal lists do not show in it.
   */
  public List /* Transform */ getTransforms() {
    List /* Transform */ list = new ArrayList();
    if (appliedTransforms_ != null) {
      list.addAll(appliedTransforms_);
    }
    list.addAll(transforms_);
    return Collections.unmodifiableList(list);
  }

  /**
   * Pending transforms run in list order, each taking the previous result as input; with an empty
   * list the result is only the initial expatiate step on data.
   */
  public Data applyTransforms(XMLCryptoContext context, Data data) throws TransformException {
    
    Data transformResult;

    // debug
    Object debugOSObj = context.getProperty("iaik.xml.crypto.debug.OutputStream");
    // Debug output is on only when the context property holds an OutputStream; any other value, or
    // none, turns it off.
    OutputStream debugOS = (debugOSObj instanceof OutputStream)
        ? (OutputStream)debugOSObj
        : null;
    OutputStreamWriter debugWriter = null;
    if (debugOS != null) {
      debugWriter = new OutputStreamWriter(debugOS);
    }
    int transformNumber = 0;
    TransformImpl transformImpl;

    ListIterator listIterator = transforms_.listIterator();
    // Receives the same iterator the loop below uses, so it is given the input before the first
    // transform and can see the chain's position.
    transformResult = NodeSetData2OctetStreamDataExpatiator.expatiate(this,
        listIterator, data, context);
    while (listIterator.hasNext()) {
      transformImpl = (TransformImpl)listIterator.next();
      if (debugWriter != null) {
        try {
          // Counts only while debugging, so the number printed is the one-based position in
          // transforms_, e.g. the third pending transform prints as Transform 3.
          transformNumber++;
          debugWriter.write("==========================================================================\n");
          debugWriter.write("Transform "+transformNumber+" ("+transformImpl.getAlgorithm()+")\n");
          debugWriter.write(transformImpl.toString()+"\n");
          debugWriter.flush();
        } catch (IOException ex) {
          // Debug write failures are reported on stderr and never stop the transform chain.
          System.err.println("Failed to write to debug output stream. "+ex.getMessage());
        }
      }
      transformResult = transformImpl.transform(transformResult, context);
      if (debugWriter != null) {
        try {
          // Debug.data writes the result to the debug stream and returns the Data to continue
          // with, so its return value replaces transformResult.
          transformResult = Debug.data(transformResult, debugOS);
        } catch (IOException ex) {
          System.err.println("Failed to write to debug output stream. "+ex.getMessage());
        }
      }
      // Runs after every transform with the updated result, applying the same conversion between
      // steps as before the first transform.
      transformResult = NodeSetData2OctetStreamDataExpatiator.expatiate(this,
          listIterator, transformResult, context);
    }

    if (debugWriter != null) {
      try {
        debugWriter.write("==========================================================================\n");
        debugWriter.flush();
      } catch (IOException ex) {
        System.err.println("Failed to write to debug output stream. "+ex.getMessage());
      }
    }

    if (context instanceof XMLSignContext
             && transformResult instanceof NodeSetData2OctetStreamDataExpatiator)
    {
      // OctetStream according to spec, used as input to the digest method
      transformResult = ((NodeSetData2OctetStreamDataExpatiator)transformResult).expatiateNodeSetData2OctetstreamData(context, true);
    }

    return transformResult;
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
   * constructors need not declare it.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  protected void unmarshalStructures(NodeList nodeList, DOMCryptoContext context)
      throws MarshalException
  {
    super.unmarshalStructures(nodeList, context);

    // Limits the number of Transforms contained by the Transforms element
    // (protection against Denial-Of-Service attacks), configured by the
    // context parameter "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms".
    Object maxNumOfTransformsObj = context.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms");
    // The limit is checked only after the children are parsed, and only transforms_ is counted; a
    // property value that is not an Integer makes the cast throw ClassCastException.
    if (maxNumOfTransformsObj != null) {
      int maxNumOfTransforms = ((Integer)maxNumOfTransformsObj).intValue();
      if (transforms_.size() > maxNumOfTransforms) {
        throw new MarshalException(
            "Denial of Service suspected as the Number of Transforms \""
            + transforms_.size() + "\" exceeded maximum number of transforms \""
            + maxNumOfTransforms + "\"");
      }
    }

  }

  protected void putChildStructure(DOMStructure substructure) throws MarshalException {
    
    // Child structures other than TransformImpl are dropped.
    if (substructure instanceof TransformImpl) {
      transforms_.add(substructure);
    } else {
      return;
    }
  }

  protected List /* DOMStructure */ getChildStructures() {
    List components = super.getChildStructures();
    // Applied transforms come before pending ones, after whatever the superclass returns; this is
    // the order the children are marshalled in.
    if (appliedTransforms_ != null) {
      components.addAll(appliedTransforms_);
    }
    components.addAll(transforms_);
    return components;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // Limits the number of Transforms contained by the Transforms element
    // (protection against Denial-Of-Service attacks), configured by the
    // context parameter "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms".
    Object maxNumOfTransformsObj = context.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms");
    if (maxNumOfTransformsObj != null) {
      // Counts applied and pending transforms together, treating a null list as empty; e.g. 2
      // applied plus 2 pending against a limit of 3 gives 4 > 3 and throws.
      int currentNumOfTransforms = (transforms_ == null ? 0 : transforms_.size())
          + (appliedTransforms_ == null ? 0 : appliedTransforms_.size());
      int maxNumOfTransforms = ((Integer)maxNumOfTransformsObj).intValue();
      if (currentNumOfTransforms > maxNumOfTransforms) {
        throw new MarshalException(
            "Denial of Service suspected as the Number of Transforms \""
            + currentNumOfTransforms + "\" exceeded maximum number of transforms \""
            + maxNumOfTransforms + "\"");
      }

    }
    
    // default marshalling will be OK
    return super.marshal(context, parent, nextSibling);
  }

}
