/*
 * Collects the EncapsulatedOCSPValueImpl children of an OCSPValues element and writes them back in
 * list order after the superclass's children. Unlike OCSPRefsImpl, an empty or missing list is
 * allowed.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class represents the "OCSPValues" element.
 */
public class OCSPValuesImpl extends XadesDOMStructure
{
	private List ocspValues = new ArrayList();

	protected void putChildStructure (iaik.xml.crypto.dom.DOMStructure newChild) throws MarshalException
	{
		super.putChildStructure(newChild);
		if (newChild instanceof EncapsulatedOCSPValueImpl)
		{
			// Other child types are ignored here, so getOCSPValues returns only encapsulated OCSP
			// values.
			ocspValues.add(newChild);
		}
	}

	public List getOCSPValues()
	{
		// Callers get a read-only view, but the list behind it still changes through
		// putChildStructure or the caller's list.
		return Collections.unmodifiableList(ocspValues);
	}

	public String getLocalName()
	{
		return "OCSPValues";
	}

	protected List getChildStructures ()
	{
		List children = super.getChildStructures();
		children.addAll(ocspValues);
		return children;
	}

	/**
	 * Creates a {@link OCSPValuesImpl} from a given XML structure.
	 * 
	 * @param context
	 *            the context for unmarshalling
	 * @param ocspValuesNode
	 *            the XML structure
	 * @throws MarshalException
	 *             if an error occurs during unmarshalling
	 */
	public OCSPValuesImpl (DOMCryptoContext context, Node ocspValuesNode) throws MarshalException
	{
		super(ocspValuesNode);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
	}

  /**
   * Creates a {@link OCSPValuesImpl} from a given Java
   * <code>List</code>. Use this constructor if you just want to pass one
   * {@link EncapsulatedOCSPValue} or e.g. if you want to pass in
   * previously created {@link EncapsulatedOCSPValue}s.
   * 
   * @param ocspValues the <code>List</code> of {@link EncapsulatedOCSPValue}s
   */
  public OCSPValuesImpl (List ocspValues)
  {
    // A null argument keeps the initial empty list, so no value children are marshalled.
    if (ocspValues != null)
    {
      this.ocspValues = ocspValues;
    }
  }	
}
