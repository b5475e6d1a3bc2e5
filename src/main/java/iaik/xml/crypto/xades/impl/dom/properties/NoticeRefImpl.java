/*
 * Maps a NoticeRef element to an organization string and a list of Integer notice numbers, in both
 * directions. Unmarshalling walks the element's XAdES-namespace children, taking the Organization
 * text and each int under NoticeNumbers. Marshalling builds the same children under the node that
 * the superclass marshal returns. It refuses to write a reference that lacks either part.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NoticeRefImpl extends XadesDOMStructure implements NoticeRef 
{  
  private String organization;
  /**
   * Starts as an empty list so unmarshalling can append to it; the value constructor replaces it
   * with the caller's list, whose contents are only checked in marshal.
   */
  private List noticeNumbers = new ArrayList();

  /**
   * Children are read in document order and only XAdES-namespace elements count, so a repeated
   * Organization keeps the last value. Entries from several NoticeNumbers blocks are merged into
   * one list.
   */
  protected void unmarshalStructures (NodeList structureNodes, DOMCryptoContext context) throws MarshalException
  {
    if (structureNodes == null)
    {
      return;
    }
    for (int i = 0; i < structureNodes.getLength(); i++)
    {
      Node childNode = structureNodes.item(i);
      if (childNode.getNodeType() != Node.ELEMENT_NODE)
      {
        // ignore
        continue;
      }      
      if (!"http://uri.etsi.org/01903/v1.3.2#".equals(childNode.getNamespaceURI()))
      {
        // ignore
        continue;
      }
      if (childNode.getLocalName().equals("Organization"))
      {
        organization = iaik.xml.crypto.utils.DOMUtils.getAllTextFromChildren((Element)childNode);
      }
      if (childNode.getLocalName().equals("NoticeNumbers"))
      {
        NodeList nl = ((Element)childNode).getChildNodes();
        int l = nl.getLength();
        for (int j=0; j < l; j++)
        {
          Node n = nl.item(j);
          if (n.getNodeType() != Node.ELEMENT_NODE)
          {
            continue;
          }
          if (n.getLocalName().equals("int"))
          {
            // Text such as 42 becomes Integer 42, while text like abc makes the Integer
            // constructor throw NumberFormatException, which is wrapped in a MarshalException.
            try
            {
              Integer tmp = new Integer(iaik.xml.crypto.utils.DOMUtils.getAllTextFromChildren((Element)n));
              noticeNumbers.add(tmp);
            }
            catch (NumberFormatException e)
            {
              throw new MarshalException("Invalid entry in 'NoticeNumbers'", e);
            }
          }          
        }
      }      
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {    
    Node propertyNode = super.marshal(context, parent, nextSibling);    
    
    Document document = propertyNode.getOwnerDocument();
    // Uses the prefix the context maps to the XAdES namespace, falling back to the context's
    // default prefix when none is mapped.
    String xadesPrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
        context.getDefaultNamespacePrefix());
    if (organization != null)
    {
      Element orgNode = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          iaik.xml.crypto.dom.DOMStructure.getQualifiedName(xadesPrefix, "Organization"));
      iaik.xml.crypto.utils.DOMUtils.addTextToElement(orgNode, organization);
      propertyNode.appendChild(orgNode);
    }
    else
    {
      throw new MarshalException("'Organization' must not be null");
    }    
    // Example: a list [1, 7] yields a NoticeNumbers element with int children holding 1 and 7, in
    // list order. A non-Integer entry aborts before the NoticeNumbers node is attached.
    if (noticeNumbers != null && !noticeNumbers.isEmpty())
    {
      Node noticeNumbersNode = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          iaik.xml.crypto.dom.DOMStructure.getQualifiedName(xadesPrefix, "NoticeNumbers"));          
      Iterator it = noticeNumbers.iterator();
      while (it.hasNext())
      {
        Object n = it.next();
        if (n instanceof Integer)
        {
          Element intNode = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
              iaik.xml.crypto.dom.DOMStructure.getQualifiedName(xadesPrefix, "int"));
          iaik.xml.crypto.utils.DOMUtils.addTextToElement(intNode, ((Integer)n).toString());
          noticeNumbersNode.appendChild(intNode);
        }
        else
        {
          throw new MarshalException("Wrong entries supplied in 'NoticeNumbers'");
        }
      }
      propertyNode.appendChild(noticeNumbersNode);  
    }
    else 
    {
      throw new MarshalException("'NoticeNumbers' must not be null or empty!");
    }
    
    return propertyNode;
  }  

  public NoticeRefImpl (DOMCryptoContext context, Node xadesProperty) throws MarshalException
  {
    super(xadesProperty);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);    
  }

  /**
   * Both arguments are stored unchecked and uncopied, so later changes to the list show through
   * getNoticeNumbers and marshal; nulls are rejected only when marshalling.
   */
  public NoticeRefImpl (String organization, List noticeNumbers) 
  {
    this.organization = organization;
    this.noticeNumbers = noticeNumbers;
  }

  public String getOrganization()
  {
    return this.organization;
  }
  
  public List getNoticeNumbers()
  {
    return this.noticeNumbers;
  }
  
  public String getLocalName() 
  {
    return "NoticeRef";
  }
}
