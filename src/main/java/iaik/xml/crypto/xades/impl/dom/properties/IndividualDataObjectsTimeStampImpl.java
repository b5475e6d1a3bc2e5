/*
 * Implements the XAdES IndividualDataObjectsTimeStamp property, which time-stamps selected signed
 * data objects named only through Include elements. The building constructor validates the
 * includes with checkIncludes before handing them to XAdESTimeStampImpl. buildIncludesInput
 * produces the time-stamp input by joining, in list order, the digest inputs each IncludeImpl
 * resolves from its target ds:Reference. The includes_ list inherited from the superclass is the
 * shared state. Unmarshalled objects are not checked until buildIncludesInput runs.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.Include;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;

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
 * This class represents the XML Advanced Electronic Signatures (XAdES)
 * <code>IndividualDataObjectsTimeStamp</code> element.
 * <br><br>
 * This property uses the explicit include mechanism only: it must contain at
 * least one <code>Include</code>, and the "referencedData" attribute of each
 * <code>Include</code> must be "true". The time-stamp input is the
 * concatenation of the digest inputs of the included ds:Reference elements.
 */
public class IndividualDataObjectsTimeStampImpl extends XAdESTimeStampImpl
		implements IndividualDataObjectsTimeStamp {

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#buildIncludesInput(javax.xml.crypto.dom.DOMCryptoContext)
	 */
	@Override
	InputStream buildIncludesInput(DOMCryptoContext context) throws XMLSignatureException {

		// An empty include list is rejected when the input is built. This also covers unmarshalled
		// elements, which never pass through checkIncludes.
		if (this.includes_.isEmpty()) {
			throw new XMLSignatureException(IndividualDataObjectsTimeStampImpl.explicitIncludeMessage);
		}

		Iterator iterator = this.includes_.iterator();
		Vector streams = new Vector();
		InputStream currentStream = null;

		while (iterator.hasNext()) {
			try {
				// Each element must be an IncludeImpl, because getDigestInput is package-level on
				// that class. An include whose referencedData is not true returns null and is left
				// out.
				currentStream = ((IncludeImpl) iterator.next()).getDigestInput(context);

				if (currentStream != null) {
					streams.add(currentStream);
				}
			} catch (NoSuchAlgorithmException e) {
				// The three checked failure types from resolving an include are each wrapped as
				// XMLSignatureException with the cause kept.
				throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
			} catch (URIReferenceException e) {
				throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
			} catch (TransformException e) {
				throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
			}
		}

		// The digest inputs are read back to back in include order. For example, inputs of 100 and
		// 50 bytes give one 150-byte stream, first A then B. If every include yields null, the
		// stream is empty.
		return new SequenceInputStream(streams.elements());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	@Override
	public String getLocalName() {
		return "IndividualDataObjectsTimeStamp";
	}

	/**
	 * This method is static because it runs inside the super(...) argument list, before the object
	 * exists. It returns the list unchanged so the call can pass straight through.
	 */
	private static List checkIncludes(List includes) {

		if (includes == null || includes.isEmpty()) {
			throw new IllegalArgumentException(
					IndividualDataObjectsTimeStampImpl.explicitIncludeMessage);
		} else {

			Iterator iterator = includes.iterator();

			while (iterator.hasNext()) {
				// A null element raises NullPointerException, and a non-Include element raises
				// ClassCastException, as the constructor's documentation states.
				if (!((Include) iterator.next()).referencedData()) {
					throw new IllegalArgumentException(
							"Value of \"referencedData\" attribute must be \"true\" in Includes of IndividualDataObjectsTimeStamp.");
				}
			}
		}

		return includes;
	}

	/**
	 * Creates a new <code>IndividualDataObjectsTimeStampImpl</code> from an existing
	 * <code>IndividualDataObjectsTimeStamp</code> element.
	 * 
	 * @param context
	 *            the XML-Signature validation context. Must not be <code>null</code>.
	 * @param nodeToUnmarshal
	 *            The <code>Node</code> that must be unmarshalled. Must not be
	 *            <code>null</code>.
	 * 
	 * @throws MarshalException
	 *             If any errors occur while unmarshalling the specified node and
	 *             creating the <code>IndividualDataObjectsTimeStampImpl</code>.
	 * @throws NullPointerException
	 *             If <code>context</code> is <code>null</code>.
	 */
	public IndividualDataObjectsTimeStampImpl(DOMCryptoContext context, Node nodeToUnmarshal)
			throws MarshalException {
		super(nodeToUnmarshal);

		// Check for valid arguments.
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		// Unmarshal node.
		this.unmarshal(context);
	}

	/**
	 * Creates a new <code>IndividualDataObjectsTimeStampImpl</code>.
	 * 
	 * @param includes
	 *            A <code>List</code> containing the includes. Must not be <code>null</code>.
	 *            It must contain at least one Include. The value of the
	 *            <code>referencedData</code> attribute of each <code>Include</code>
	 *            must be <code>true</code>.
	 * @param canonicalizationMethod
	 *            The <code>ds:CanonicalizationMethod</code>.
	 * @param id
	 *            The Id of the <code>IndividualDataObjectsTimeStamp</code> element
	 *            (Id is of type xsd:ID). May be <code>null</code>.
	 * @param tokenId
	 *            the Id of the <code>EncapsulatedTimeStamp</code> element. May be <code>null</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             If <code>includes</code> is <code>null</code> or empty, or if
	 *             the <code>referencedData</code> attribute of any include is
	 *             not <code>true</code>.
	 * @throws ClassCastException
	 *             If this <code>List</code> contains elements of any type other
	 *             than <code>Include</code>.
	 * @throws NullPointerException
	 *             If <code>includes</code> contains <code>null</code> elements.
	 */
	 public IndividualDataObjectsTimeStampImpl(List includes, CanonicalizationMethodImpl canonicalizationMethod, String id,
		String tokenId) {
		// Validation happens before the superclass sees the list, so an invalid list never reaches
		// XAdESTimeStampImpl.
		super(IndividualDataObjectsTimeStampImpl.checkIncludes(includes), canonicalizationMethod, id, tokenId);
	}

	/**
	 * Shared by the empty-list checks in checkIncludes and buildIncludesInput, so both paths
	 * report the same reason.
	 */
	private static String explicitIncludeMessage = 
		"According to XAdES ETSI TS 101 903 V1.3.2 section 7.2.10 this property uses the explicit/include mechanism only.";
}
