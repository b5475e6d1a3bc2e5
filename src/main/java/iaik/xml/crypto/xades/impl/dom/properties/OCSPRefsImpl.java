/*
 * Collects the OCSPRefImpl children of an OCSPRefs element in document order and writes them back
 * in that order after any children the superclass lists. Read access goes through an unmodifiable
 * view of the internal list.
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
 * This class represents the "OCSPRefs" element.
 */
public class OCSPRefsImpl extends XadesDOMStructure
{
	private List ocspRefs = new ArrayList();

	protected void putChildStructure (iaik.xml.crypto.dom.DOMStructure newChild) throws MarshalException
	{
		super.putChildStructure(newChild);
		if (newChild instanceof OCSPRefImpl)
		{
			// Only OCSPRefImpl children are kept here; other structures are handled by the
			// superclass alone.
			ocspRefs.add(newChild);
		}
	}

	public List getOCSPRefs()
	{
		return Collections.unmodifiableList(ocspRefs);
	}

	public String getLocalName()
	{
		return "OCSPRefs";
	}

	protected List getChildStructures ()
	{
		List children = super.getChildStructures();
		// Reference order is preserved, so the output lists them exactly as added or read.
		children.addAll(ocspRefs);
		return children;
	}

	/**
	 * Creates a {@link OCSPRefsImpl} from a given XML structure.
	 * 
	 * @param context
	 *            the context for unmarshalling
	 * @param ocspRefsNode
	 *            the XML structure
	 * @throws MarshalException
	 *             if an error occurs during unmarshalling
	 */
	public OCSPRefsImpl (DOMCryptoContext context, Node ocspRefsNode) throws MarshalException
	{
    super(ocspRefsNode);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
	}

	/**
	 * Creates a {@link OCSPRefsImpl} from a given Java <code>List</code>.
	 * 
	 * @param ocspRefs
	 *            the <code>List</code> of {@link OCSPRef}s
	 */
	public OCSPRefsImpl (List ocspRefs)
	{
		if (ocspRefs == null)
		{
			throw new NullPointerException("Argument 'ocspRefs' must not be null");
		}
    if (ocspRefs.isEmpty())
		{
			throw new IllegalArgumentException("Argument 'ocspRefs' must not be empty");
		}
		// The list is kept without copying or checking element types, so later changes to it
		// change what is marshalled.
		this.ocspRefs = ocspRefs;
	}
}
