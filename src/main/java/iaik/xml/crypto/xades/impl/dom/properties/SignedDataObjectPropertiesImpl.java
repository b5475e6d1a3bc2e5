/*
 * Represents the SignedDataObjectProperties element. It holds four lists, in schema order:
 * DataObjectFormat, CommitmentTypeIndication, AllDataObjectsTimeStamp and
 * IndividualDataObjectsTimeStamp. Parsed children are sorted into the lists by type; the list
 * constructor copies and type-checks the caller's lists (null stands for an empty list).
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the SignedDataObjectProperties XAdES Data Type.
 *
 * @see SignedDataObjectProperties
 */
public class SignedDataObjectPropertiesImpl extends XadesDOMStructure implements
    SignedDataObjectProperties {

  /** XML:ID. */
  private String id;

  private List dataObjectFormats;

  private List commitmentTypeIndications;

  private List allDataObjectsTimeStamps;

  private List individualDataObjectsTimeStamps;

  protected void unmarshalAttributes(NamedNodeMap namedNodeMap, DOMCryptoContext context)
      throws MarshalException {
    id = unmarshalIDAttribute(namedNodeMap, context, "Id");
    super.unmarshalAttributes(namedNodeMap, context);
  }

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    super.putChildStructure(domStructure);
    if (domStructure instanceof DataObjectFormatImpl) {
      dataObjectFormats.add(domStructure);
    } else if (domStructure instanceof CommitmentTypeIndicationImpl) {
      commitmentTypeIndications.add(domStructure);
    } else if (domStructure instanceof AllDataObjectsTimeStampImpl) {
      allDataObjectsTimeStamps.add(domStructure);
    } else if (domStructure instanceof IndividualDataObjectsTimeStampImpl) {
      individualDataObjectsTimeStamps.add(domStructure);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id != null) {
      Attr idAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttribute.setValue(id);
      return idAttribute;
    }
    return null;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.addAll(dataObjectFormats);
    children.addAll(commitmentTypeIndications);
    children.addAll(allDataObjectsTimeStamps);
    children.addAll(individualDataObjectsTimeStamps);
    return children;
  }

  public String getId() {
    return id;
  }

  public List getDataObjectFormats() {
    return Collections.unmodifiableList(dataObjectFormats);
  }

  public List getCommitmentTypeIndications() {
    return Collections.unmodifiableList(commitmentTypeIndications);
  }

  public List getAllDataObjectsTimeStamps() {
    return Collections.unmodifiableList(allDataObjectsTimeStamps);
  }

  public List getIndividualDataObjectsTimeStamps() {
    return Collections.unmodifiableList(individualDataObjectsTimeStamps);
  }

  /**
   * Returns the element name.
   *
   * @return <code>SignedDataObjectProperties</code>
   */
  public String getLocalName() {
    return "SignedDataObjectProperties";
  }

  /**
   * Creates a <code>SignedDataObjectProperties</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if an error occurs during unmarshalling
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SignedDataObjectPropertiesImpl(DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    dataObjectFormats = new ArrayList();
    commitmentTypeIndications = new ArrayList();
    allDataObjectsTimeStamps = new ArrayList();
    individualDataObjectsTimeStamps = new ArrayList();
    unmarshal(context);
  }

  /**
   * Creates a <code>SignedDataObjectProperties</code>. Every list may be <code>null</code>.
   *
   * @param dataObjectFormats <code>DataObjectFormatImpl</code> objects
   * @param commitmentTypeIndications <code>CommitmentTypeIndicationImpl</code> objects
   * @param allDataObjectsTimeStamps <code>AllDataObjectsTimeStampImpl</code> objects
   * @param individualDataObjectsTimeStamps <code>IndividualDataObjectsTimeStampImpl</code> objects
   * @param id the Id attribute, may be <code>null</code>
   */
  public SignedDataObjectPropertiesImpl(List dataObjectFormats, List commitmentTypeIndications,
      List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id) {
    this.dataObjectFormats = Utils.copyList(dataObjectFormats, DataObjectFormatImpl.class,
        "dataObjectFormats", true, true);
    this.commitmentTypeIndications = Utils.copyList(commitmentTypeIndications,
        CommitmentTypeIndicationImpl.class, "commitmentTypeIndications", true, true);
    this.allDataObjectsTimeStamps = Utils.copyList(allDataObjectsTimeStamps,
        AllDataObjectsTimeStampImpl.class, "allDataObjectsTimeStamps", true, true);
    this.individualDataObjectsTimeStamps = Utils.copyList(individualDataObjectsTimeStamps,
        IndividualDataObjectsTimeStampImpl.class, "individualDataObjectsTimeStamps", true, true);
    this.id = id;
  }
}
