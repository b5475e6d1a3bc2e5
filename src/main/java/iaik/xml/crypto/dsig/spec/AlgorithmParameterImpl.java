/*
 * Base for the DSig algorithm parameter structures below, which hold both the parsing constructor
 * and the application constructor and pass the node or nothing on to DOMStructure. The
 * parent-setting override only delegates to the inherited implementation.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Base class for the implementations of the {@link AlgorithmParameterSpec}
 * interface.
 * 
 * The basic task is to give support for setting the parent node of the node
 * represented through the inherited object.
 */
public abstract class AlgorithmParameterImpl extends DOMStructure {

	/**
	 * Constructor used by the marshalling process. Parses the given node.
	 * 
	 * @param node -
	 *            the node to be parsed.
	 */
	protected AlgorithmParameterImpl(Node node) {
		// The subclasses call this first and then run their own unmarshal against the same node.
		super(node);
	}

	/**
	 * Constructor used by the application itself.
	 */
	protected AlgorithmParameterImpl() {
		// Used when parameters are built from Java values; there is no node to parse until
		// marshalling.
		super();
	}

	/**
	 * Sets the parent of this structure to the specified parameter. This method
	 * is used after a structure is unmarshalled to set its parent structure.
	 * This method should only be invoked once.
	 * 
	 * @param parent -
	 *            the parent of this structure
	 */
	public void setParentStructure(DOMStructure parent)
			throws MarshalException {

		// The behaviour is fully inherited.
		super.setParentStructure(parent);
	}

}
