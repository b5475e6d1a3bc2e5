package pl.pelritec.procertum.util;

import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Klasa pomocnicza zawierająca szereg operacji pociągających za sobą manipulacje obiektami
 * reprezentującymi XML w postaci struktur drzewiastych DOM.
 *
 */
public abstract class DOMUtil {

    private static final Logger logger = LoggerFactory.getLogger(DOMUtil.class);


	/**
	 *
	 *  Internal class used to resolve namespaces from a prefix to URI map.
	 *
	 */
	private static class NamespaceMapContext implements NamespaceContext 
	{

		private HashMap<String,String> namespaces = null;

		public NamespaceMapContext(HashMap<String,String> namespaces){
			this.namespaces = namespaces;
		}

		public String getNamespaceURI(String prefix) {
			System.out.println("getURI");
			if (null == prefix) {
				throw new IllegalArgumentException("Parameter prefix is null");
			}
			String result = "";
			// check for default namespace
			if ("".equals(prefix)) {
				return "";
			}
			// check fo w3c namespaces
			if ("xml".equals(prefix))
				return XMLConstants.XML_NS_URI;
			if ("xmlns".equals(prefix))
				return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			result = namespaces.get(prefix);
			if (null == result) {
				result = "";
			}
			return result;
		}

		public String getPrefix(String namespaceURI) 
		{
			if (null == namespaceURI) {
				throw new IllegalArgumentException("Parameter namespaceURI is null");
			}
			String result = null;
			// check fo w3c namespaces
			if (XMLConstants.XML_NS_URI.equals(namespaceURI))
				return "xml";
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
				return "xmlns";
			for (String prefix : namespaces.keySet()) 
			{
				// is this the one ?
				if (namespaceURI.equals(namespaces.get(prefix))) 
				{
					result = prefix;
					break;
				}
			}
			if (null == result) 
			{
				return null;
			}
			return result;
		}

		public Iterator<String> getPrefixes(String namespaceURI) 
		{
			List<String> result = new ArrayList<String>();
			if (null == namespaceURI) {
				throw new IllegalArgumentException("Parameter namespaceURI is null");
			}
			// chek for w3c namespaces
			if (XMLConstants.XML_NS_URI.equals(namespaceURI))
				result.add("xml");
			else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI))
				result.add("xmlns");
			else {
				for (String prefix : namespaces.keySet()) 
				{
					// add all prefixes
					if (namespaceURI.equals(namespaces.get(prefix))) 
					{
						result.add(prefix);
					}
				}
			}
			return result.iterator();
		}

	}


	/**
	 * Method getNameSpaceMap.
	 * Collects prefix to namespace URI mappings of the element and all its
	 * descendant elements; an element without prefix is stored under "DefaultPrefix".
	 * @param element
	 * @return HashMap&lt;String,String&gt;
	 */
	public static HashMap<String,String> getNameSpaceMap(Element element) {

		HashMap<String,String> result = new HashMap<String,String>();
		if (null != element.getNamespaceURI()) {
			String prefix = element.getPrefix();
			if (null == prefix) {
				prefix = "DefaultPrefix";
			}
			result.put(prefix, element.getNamespaceURI());
		}
		NodeList nodes = element.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				// process children
				result.putAll(getNameSpaceMap((Element)nodes.item(i)));
			}
		}
		return result;

	}


	public static HashMap<String,String> getNameSpaceMap(Document doc) {

		return getNameSpaceMap(doc.getDocumentElement());

	}

	public static NamespaceContext getNamespaceContext(Document xmlDoc) {

		return new NamespaceMapContext(getNameSpaceMap(xmlDoc));

	}

	public static Element getElementById(Element parent, String Id) {
		NodeList nodes = parent.getChildNodes();
		for (int i=0;i<nodes.getLength();i++) {
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element)nodes.item(i);
			if (child.hasAttributeNS(null, "Id") && child.getAttributeNS(null, "Id").equals(Id)) {
				return child;
			}
			child = DOMUtil.getElementById(child, Id);
			if (null != child) {
				return child;
			}
		}
		return null;
	}

	public static Element getElementById(Document xmlDoc, String Id) {
		return DOMUtil.getElementById(xmlDoc.getDocumentElement(), Id);
	}


	/* Returns a list of elements matching given attributes.
	 * If parameter is set to null it means, that any value of it will match.
	 **/
	public static List<Element> getElement(Element parent, String namespace, String tagName, String Id) {
		List<Element> result = new ArrayList<Element>();
		boolean match = true;
		// check namespace
		if (null != namespace && null != parent.getNamespaceURI()) {
			if (!parent.getNamespaceURI().equals(namespace)) {
				match = false;
			}
		}
		// check tag name
		// Do not compare tag names directly
		if (null != tagName && match) {
			if (!parent.getNodeName().equals(tagName) && !parent.getNodeName().endsWith(":"+tagName)) match = false;
		}
		// check Id
		if (null != Id && match) {
			if (!parent.getAttribute("Id").equals(Id)) match = false;
		}
		// all attributes match ?
		if (match) {
			result.add(parent);
		} else {
			// iterate over children
			NodeList nodes = parent.getChildNodes();
			if (null != nodes) {
				for (int i=0; i<nodes.getLength(); i++) {
					if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
						List<Element> children = getElement((Element)nodes.item(i), namespace, tagName, Id);
						for (Element e: children) {
							result.add(e);
						}
					}
				}
			}
		}
		return result;

	}


	/**
	 * Method getChildElements.
	 *
	 * Return a list of child elements with given
	 * namespace and tag name of specified parent.
	 *
	 * @param parent	parent element
	 * @param namespace	namespace of the tag to search for
	 * @param tagName	tag name to search for
	 *
	 * @return List<Element>
	 */
	public static List<Element> getChildElements(Element parent, String namespace, String tagName) {

		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE &&
					tagName.equals(child.getLocalName()) &&
					namespace.equals(child.getNamespaceURI())) {
				result.add((Element)child);
			}
		}
		return result;

	}


	/* Returns first child element of given parent
	 *  matching boundaries
	 * */
	public static Element getChildElement(
			Element parent, String namespace, String tagName) {
		NodeList nodes = parent.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE &&
					tagName.equals(child.getLocalName()) &&
					namespace.equals(child.getNamespaceURI())) {
				return (Element)child;
			}
		}
		return null;
	}

	/**
	 * Return list of all descendant nodes together with their attributes.
	 * @param parent	parent DOM node
	 * @return			list of all descendant nodes and their attributes
	 */
	public static List<Node> getAllChildNodes(Node parent)
	{
		List<Node> result = new ArrayList<Node>();
		NodeList nodes = parent.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			result.add(nodes.item(i));
			//Retrieve the attributes of a node:
			NamedNodeMap nodeMap = nodes.item(i).getAttributes();
			if (null != nodeMap) {
				for (int j=0; j<nodeMap.getLength(); j++) {
					Node attr = nodeMap.item(j);
					result.add(attr);
				}
			}
			result.addAll(getAllChildNodes(nodes.item(i)));
		}
		return result;
	}


	/**
	 * Method serializeNodeToStream.
	 *
	 * @param node			root node to serilize
	 * @param os			output stream
	 *
	 * @param omitXmlDeclaration - whether to omit XML declaration
	 * @throws TransformerException if the serialization fails
	 */
	public static void serializeNodeToStream(Node node, OutputStream os, boolean omitXmlDeclaration)
	throws TransformerException
	{

		if(node == null)
			throw new IllegalArgumentException("node is null");
		if(os == null)
			throw new IllegalArgumentException("os is null");


		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, BooleanUtils.toStringYesNo(omitXmlDeclaration));
		if(node.getNodeType() == Node.DOCUMENT_NODE) {
			String encoding = ((Document)node).getXmlEncoding();
			if(org.apache.commons.lang.StringUtils.isNotBlank(encoding)) {
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding.toLowerCase());
			}
		}

		StreamResult result = new StreamResult(os);
		DOMSource source = new DOMSource(node);
		transformer.transform(source, result);

	}


	public static void serializeNodeToStream(Node node, OutputStream os)
	throws TransformerException {
		DOMUtil.serializeNodeToStream(node, os, false);
	}

	/**
	 * Method serializeNodeListToStream.
	 * @param nodes
	 * @param os
	 * @throws TransformerException
	 */
	public static void serializeNodeListToStream(NodeList nodes, OutputStream os)
	throws TransformerException {

		try {
			byte[] decl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes();
			os.write(decl);
			os.write(SystemUtils.LINE_SEPARATOR.getBytes());
		} catch (IOException e) {
			throw new TransformerException(e.getMessage(), e);
		}
		for (int i=0; i<nodes.getLength(); i++) {
			DOMUtil.serializeNodeToStream(nodes.item(i), os, true);
		}

	}


	/**
	 * Method canonizeNode.
	 *
	 * Canonize specified node using custom iaik.xml.filter.impl.dsig.Canonicalizer
	 *
	 * @param node			node to canonize
	 * @param algorithmID	canonicalization algorithm
	 *
	 * @return byte[]		canonized data in a byte array
	 * @throws IOException something went wrong during canonicalization
	 */
	public static byte[] canonizeNode(Node node, String algorithmID) throws IOException {

		List<Node> nodeSet = new ArrayList<Node>();
		nodeSet.add(node);
		//Retrieve the attributes of a node:
		NamedNodeMap nodeMap = node.getAttributes();
		if (null != nodeMap) {
			for (int i=0; i<nodeMap.getLength(); i++) {
				Node attr = nodeMap.item(i);
				nodeSet.add(attr);
			}
		}
		nodeSet.addAll(getAllChildNodes(node));

		// create canonicalizer
		Canonicalizer canonicalizer = null;
		if (algorithmID.equals("http://www.w3.org/2001/10/xml-exc-c14n#")) {
			canonicalizer = new Canonicalizer(nodeSet.iterator(), false, true, null);
		} else if (algorithmID.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments")) {
			canonicalizer = new Canonicalizer(nodeSet.iterator(), true, true, null);
		} else if (algorithmID.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
			canonicalizer = new Canonicalizer(nodeSet.iterator(), false, false, null);
		} else if (algorithmID.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
			canonicalizer = new Canonicalizer(nodeSet.iterator(), true, false, null);
		} else {
			throw new IllegalArgumentException("Unsupported canonicalization method: " + algorithmID);
		}

		// canonicalize content into a ByteArrayOutputStream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] temp = null;
		while (null != (temp = canonicalizer.processNextNode())) {
			out.write(temp);
		}
		IOUtils.closeQuietly(out);
		return out.toByteArray();

	}

	public static String serializeNodeToString(Node toWrite)
	throws ParserConfigurationException, TransformerException{
		Transformer trans = TransformerFactory.newInstance().newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		DOMSource ds = new DOMSource(toWrite);
		trans.transform(ds, sr);
		return sw.toString();
	}

	public static boolean hasElementNodes(final Node node) {
		final NodeList children = node.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
