/*
 * Carries the HMACOutputLength truncation value, in bits. Parsing reads the element's text into an
 * Integer, and marshalling appends that integer's decimal text to the element that the base class
 * creates. Both constructors leave outputLength_ non-null, because the parsing one rejects an
 * element that yielded no value.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the <code>AlgorithmParameterSpec</code> object used with
 * the "HMAC" algorithm. It allows to specify the truncation of the
 * MAC-Value.
 */
public class HMACParameterImpl extends AlgorithmParameterImpl {

	/**
	 * Number of bits to use from the MAC-value.
	 */
	protected Integer outputLength_;

	/**
	 * Unmarshals the element from the XML document.
	 * 
	 * @param context -
	 *            the context of the current signing operation.
	 * @param e -
	 *            the element to retrieve the informations from.
	 */
	protected void unmarshalElement(DOMCryptoContext context, Element e)
			throws MarshalException {

		// perform default unmarshalling
		super.unmarshalElement(context, e);

		// unmarshal element
		String value = DOMUtils.getAllTextFromChildren(e);

		// A NumberFormatException is rewrapped so that callers only deal with MarshalException,
		// and the offending text is included in the message.
		try {
			// The Integer(String) constructor does not trim. Text such as " 128" or "128\n" throws
			// and becomes a MarshalException. Signed values such as "-8" parse without error.
			outputLength_ = new Integer(value);
		} catch (NumberFormatException ex) {
			throw new MarshalException("Failed to parse HMACOutputLength value '"
					+ value + "'.", ex);
		}
	}

	protected Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		// perform default marshalling
		Element target = super.marshalElement(context, parent, nextSibling);

		// marshall the used parameters
		DOMUtils.addTextToElement(target, outputLength_.toString());

		// The returned element is the one the base class created and inserted; only its text
		// content is added here.
		return target;
	}

	/**
	 * @return The number of bits.
	 */
	public int getOutputLength() {
		// Unboxing is safe because both constructors guarantee a non-null value.
		return outputLength_.intValue();
	}

	public String getNamespace() {
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	public String getLocalName() {
		return "HMACOutputLength";
	}

	/**
	 * Constructor used for unmarshalling this structure.
	 * 
	 * @param ctx -
	 *            the context of the current signing operation.
	 * @param n -
	 *            the node to be parsed.
	 */
	public HMACParameterImpl(DOMCryptoContext ctx, Node n)
			throws MarshalException {
		super(n);

		if (ctx == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		// unmarshal from node

		unmarshal(ctx);

		// Catches an element for which the unmarshal hook never set a value.
		if (outputLength_ == null) {
			throw new MarshalException("The content of element '" + n
					+ "' is not complete.");
		}

	}

	/**
	 * Constructor used by the application itself.
	 * 
	 * @param outputLength
	 *            The number of bits of the MAC-value to use.
	 */
	public HMACParameterImpl(int outputLength) {
		super();

		// Any int is accepted, including zero or negative values; no range check is made here.
		this.outputLength_ = new Integer(outputLength);
	}

}
