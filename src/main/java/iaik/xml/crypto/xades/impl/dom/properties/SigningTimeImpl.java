/*
 * Represents the SigningTime signed signature property, an xsd:dateTime. When parsed, the text
 * content is read in unmarshalElement; when created, the date is given to the constructor and
 * written as text after the element has been created. Dates are written with second precision
 * and the local zone offset.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.text.ParseException;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of the SigningTime XAdES property.
 *
 * @see SigningTime
 */
public class SigningTimeImpl extends XadesDOMStructure implements SigningTime {

  /** The signing time. */
  private Date date_;

  protected void unmarshalElement(DOMCryptoContext context, Element element)
      throws MarshalException {
    super.unmarshalElement(context, element);
    try {
      date_ = DOMUtils.getDateTimeFromElementChildren(element);
    } catch (ParseException e) {
      throw new MarshalException("Invalid SigningTime '" + DOMUtils.getAllTextFromChildren(element)
          + "'. " + e.getMessage(), e);
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // the text is written only when the element is created, not when an existing one is reused
    boolean created = state_ < STATE_MARSHALED || getNode() == null
        || parent.getOwnerDocument() != getNode().getOwnerDocument();
    Node node = super.marshal(context, parent, nextSibling);
    if (created) {
      DOMUtils.addDateTimeToElement((Element) node, date_);
    }
    return node;
  }

  /**
   * @see iaik.xml.crypto.xades.SigningTime#getDate()
   */
  public Date getDate() {
    return date_ != null ? new Date(date_.getTime()) : null;
  }

  /**
   * Returns the element name.
   *
   * @return <code>SigningTime</code>
   */
  public String getLocalName() {
    return "SigningTime";
  }

  /**
   * Creates a <code>SigningTime</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the content is not a valid xsd:dateTime
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SigningTimeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (date_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a <code>SigningTime</code>.
   *
   * @param signingTime the signing time; must not be <code>null</code>
   */
  public SigningTimeImpl(Date signingTime) {
    if (signingTime == null) {
      throw new NullPointerException("Argument 'signingTime' must not be null");
    }
    date_ = new Date(signingTime.getTime());
  }
}
