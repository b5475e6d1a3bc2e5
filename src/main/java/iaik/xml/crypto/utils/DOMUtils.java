package iaik.xml.crypto.utils;

import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.xsect.com.fourthpass.ReflectionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helper class.
 * 
 */
public class DOMUtils {

    static final DOMImplementationLS domImplLS;

    static Class classDOMDecryptContext;
    static Class classDOMEncryptContext;
    static Class classDOMValidateContext;
    static Class classDOMSignContext;

    // A DOM Level 3 LS implementation is only used when no Xerces version
    // is found or the Xerces version is newer than 2.7.0
    static {
        DOMImplementationLS domImplecit = null;
        String xercesVersionString = getXercesVersion();        
        if (xercesVersionString == null || xercesVersionString.length()==0) {
            System.err.println("XSECT WARNING: No Version of Xerces found, please check"
                    + " your classpath, defaulting to DOM LEVEL 3");
        }
        if (xercesVersionString == null || xercesVersionString == ""
                || isNewerThanVersion(xercesVersionString, "2.7.0")) {
            Class domImplRegistryClass = null;
            try {
                domImplRegistryClass = Class.forName("org.w3c.dom.bootstrap.DOMImplementationRegistry");
            } catch (ClassNotFoundException e) {
                domImplRegistryClass = null;
            } 
            if ( domImplRegistryClass != null) {                
                DOMImplementationRegistry domImplRegistry = null;
                try {
                    domImplRegistry = (DOMImplementationRegistry) ReflectionUtils
                        .findMethod(domImplRegistryClass,
                                      "newInstance",
                                      null).invoke(null, null);
                } catch (Exception e) {
                    domImplRegistry = null;
                }
                if (domImplRegistry != null) {
                    try {
                        domImplecit = (DOMImplementationLS) domImplRegistry
                                .getDOMImplementation("LS 3.0");
                    } catch (ClassCastException e) {
                        domImplecit = null;
                    }
                    
                }
            }
        }
        domImplLS = domImplecit;
    }
    /**
     * Removes all distributed namespace declarations added by
     * {@link #distributeNSDeclarations(Element)} from an Element.
     * 
     * @param element
     *            Node
     * @param addedNSDecls
     *            List
     */
     public static void withdrawDistributedNSDeclarations(Element element,
               List addedNSDecls) {

         if (element == null) {
               throw new NullPointerException(
                     "Argument 'element' can not be null");
         }
         if (addedNSDecls == null) {
               throw new NullPointerException(
                     "Argument 'addedNSDecls' can not be null");
         }

         ListIterator iter = addedNSDecls.listIterator();
         while (iter.hasNext()) {
            Attr attr = (Attr) iter.next();
            Element e = attr.getOwnerElement();
            e.removeAttributeNode(attr);

         }
         addedNSDecls.clear();

      }

    /**
     * Parses an xsd:dateTime string.
     *
     * @param s
     *            The string containing the date to parse.
     *
     * @return The date.
     */
    protected static java.util.Date parseDateTime(String s) {
        java.util.StringTokenizer t = new java.util.StringTokenizer(s);

        String year = t.nextToken(" \t\r\n" +
                                  "-");

        String month = t.nextToken("-");
        String date = t.nextToken("-T");
        String hour = t.nextToken("T:");
        String minute = t.nextToken(":");
        String second = t.nextToken(":+-Z \t\r\n");
        String GMTHour = null;
        String GMTMin = null;
        boolean posOffset = true;

        if (t.hasMoreTokens()) {
            String GMT = t.nextToken("");
            if (GMT.charAt(0) != 'Z') {
                posOffset = (GMT.charAt(0) == '+' ? true : false);
                t = new java.util.StringTokenizer(GMT);
                GMTHour = t.nextToken("+-Z:");
                GMTMin = t.nextToken(": \t\r\n");
            }
        }

        String fraction = null;
        int decPointIndex = second.indexOf('.');
        if (decPointIndex >= 0) {
            fraction = second.substring(decPointIndex + 1, second.length());
            if (fraction.length() > 3) {
                fraction = fraction.substring(0, 3);
            }
            // the fraction digits are tenths, hundredths, ... of a second
            while (fraction.length() > 0 && fraction.length() < 3) {
                fraction = fraction + "0";
            }
            second = second.substring(0, decPointIndex);
        }
        java.util.Calendar cal = new java.util.GregorianCalendar();
        cal.set(Integer.parseInt(year),
                Integer.parseInt(month) - 1,
                Integer.parseInt(date),
                Integer.parseInt(hour),
                Integer.parseInt(minute),
                Integer.parseInt(second));
        if (null != fraction) {
            cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        else {
            cal.set(Calendar.MILLISECOND, 0);
        }

        if (GMTHour != null && GMTMin != null) {
            int off = Integer.parseInt(GMTHour) * (60 * 60 * 1000) +
                Integer.parseInt(GMTMin) * (60 * 1000);
            if (posOffset) {
                cal.set(Calendar.ZONE_OFFSET, off);
            }
            else {
                cal.set(Calendar.ZONE_OFFSET, -off);
            }
        }
        else {
            cal.set(Calendar.ZONE_OFFSET, 0);
        }
        cal.set(Calendar.DST_OFFSET, 0);

        return cal.getTime();
    }

    public static Document parse(InputStream docStream, 
                                  String systemId, 
                                  String publicId, 
                                  String baseURI,
                                  Boolean nSaware, 
                                  Boolean whiteSP,
                                  Boolean expEnt, 
                                  String schemaLanguage,
                                  String schemaSrc)
        throws java.io.IOException, org.xml.sax.SAXException,
               ParserConfigurationException {
        Document doc = null;

        if (domImplLS != null) { //if we have a LS 3.0 impl available, we use it
            LSInput input = domImplLS.createLSInput();            
            if (docStream != null) {
                input.setByteStream(docStream);
            }
            if (baseURI != null) {
                input.setBaseURI(baseURI);
            }
            if (systemId != null) {
                input.setSystemId(systemId);
            }
            if (publicId != null) {
                input.setPublicId(publicId);
            }
            LSParser parser = domImplLS.createLSParser(
                                      DOMImplementationLS.MODE_SYNCHRONOUS,
                                      null);
            DOMConfiguration config = parser.getDomConfig();
            if (nSaware != null) {
                config.setParameter("namespaces", nSaware);
            }
            if (whiteSP != null) {
                config.setParameter("element-content-whitespace",
                                    new Boolean(!whiteSP.booleanValue()));
            }
            if (expEnt != null) {
                config.setParameter("entities",
                                    new Boolean(!expEnt.booleanValue()));
            }
            if (schemaLanguage != null) {
                config.setParameter("schema-type", schemaLanguage);
            }
            if (schemaSrc != null) {
                config.setParameter("schema-location", schemaSrc);
            }
            config.setParameter("normalize-characters", Boolean.FALSE);
            config.setParameter("datatype-normalization", Boolean.FALSE);

            doc = parser.parse(input);
        }
        else {
            InputSource source = new InputSource(docStream);

            if (docStream != null) {
                source.setByteStream(docStream);
            }
            if (baseURI != null) {
                try {
                    URI docURI = new URI(baseURI);
                    docURI = docURI.joinUriReference(new URI(systemId));
                    systemId = docURI.toString();
                }
                catch (URIException e) {
                    IOException e2 = new IOException(e.getMessage()) {
                        private final URIException uriException;
                        {
                            uriException = e;
                        }

                        public Throwable getCause() {
                            return uriException;
                        }
                    };
                    throw e2;
                }
            }
            if (systemId != null) {
                source.setSystemId(systemId);
            }
            if (publicId != null) {
                source.setPublicId(publicId);
            }

            DocumentBuilder builder = newDocumentBuilder(nSaware, 
                                                         whiteSP, 
                                                         expEnt, 
                                                         schemaSrc);
            doc = builder.parse(source);
        }
        return doc;
    }

    /**
     * Parses an XML document from an InputStream into a W3C DOM Document.
     * 
     * @param docStream
     *            InputStream -
     * @param nSaware -
     *            specifies if the parser should be namespace aware
     * @param whiteSP -
     *            specifies if the parser should ignore whitespaces
     * @param expEnt -
     *            specifies if the parser should expand entity references in the
     *            DOM
     * @return Document - the parsed Document
     * @throws IOException -
     * @throws ParserConfigurationException -
     * @throws SAXException -
     */
    public static Document parse(InputStream docStream, Boolean nSaware,
                                 Boolean whiteSP, Boolean expEnt,
                                 String schemaLanguage, String schemaSrc)
        throws java.io.IOException, org.xml.sax.SAXException,
        ParserConfigurationException {

        return parse(docStream, null, null, null, nSaware, whiteSP, expEnt,
                     schemaLanguage, schemaSrc);
    }

    /**
     * Parses an XML document from an InputStream into a namespace aware
     * W3C DOM Document, keeping whitespace and expanding entity references.
     * 
     * @param docStream
     *            InputStream
     * @return Document
     * @throws IOException
     *                If an I/O error occurs when reading.
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static Document parse(InputStream docStream)
        throws IOException, SAXException, ParserConfigurationException {

        return parse(docStream, Boolean.TRUE, Boolean.FALSE, Boolean.TRUE,
                     null, null);
    }

    /**
     * Create a new <code>DocumentBuilder</code> using the <code>JAXP</code>-compliant
     * parser configured with the supplied parsing parameters
     * 
     * @param nSaware
     *            definition of the configuration parameter
     *            <code>"namespaces"</code> , if
     *            <code>&quot;namespaces&quot;=&quot;true&quot;</code> or
     *            <code>nSaware == true</code>.
     * @param whiteSP
     *            definition of the configuration parameter
     *            <code>"element-content-whitespace"</code> , if
     *            <code>&quot;element-content-whitespace&quot;=&quot;true&quot;</code>
     *            or <code>whiteSP == false</code>.
     * @param expEnt
     *            definition of the configuration parameter <code>"entities"</code> ,
     *            if <code>&quot;expand-entity-references&quot;=&quot;false&quot;</code>
     *            or <code>expEnt == true</code>.
     * @param schemaSource
     *            the XML Schema source, or <code>null</code>
     * @throws ParserConfigurationException
     *             If a <code>DocumentBuilder</code> cannot be created which
     *             satisfies the configuration requested.
     * @return DocumentBuilder A new <code>DocumentBuilder</code> using the <code>JAXP</code>-compliant
     *         parser configured with the supplied parsing parameters
     */
    private static DocumentBuilder newDocumentBuilder(Boolean nSaware, 
                                                      Boolean whiteSP,
                                                      Boolean expEnt, 
                                                      String schemaSource)
        throws ParserConfigurationException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        if (nSaware != null) {
            factory.setNamespaceAware(nSaware.booleanValue());
        }

        if (whiteSP != null) {
            factory.setIgnoringElementContentWhitespace(whiteSP.booleanValue());
        }
        if (expEnt != null) {
            factory.setExpandEntityReferences(expEnt.booleanValue());
        }
        if (schemaSource != null) {
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                                 "http://www.w3.org/2001/XMLSchema");
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource",
                                 schemaSource);
        }

        DocumentBuilder builder = factory.newDocumentBuilder();

        return builder;
    }

    /**
     * Create a new <code>Document</code> using the <code>JAXP</code>-compliant
     * parser configured with the supplied parsing parameters.
     * <p>
     * Equivalent to
     * <code>{@link #newDocumentBuilder(Boolean, Boolean, Boolean, String) newDocumentBuilder()}.{@link javax.xml.parsers.DocumentBuilder#newDocument() newDocument()}</code>
     * </p>
     * 
     * @param nSaware
     *            definition of the configuration parameter
     *            <code>"namespaces"</code> , if
     *            <code>&quot;namespaces&quot;=&quot;true&quot;</code> or
     *            <code>nSaware == true</code>.
     * @param whiteSP
     *            definition of the configuration parameter
     *            <code>"element-content-whitespace"</code> , if
     *            <code>&quot;element-content-whitespace&quot;=&quot;true&quot;</code>
     *            or <code>whiteSP == false</code>.
     * @param expEnt
     *            definition of the configuration parameter <code>"entities"</code> ,
     *            if <code>&quot;expand-entity-references&quot;=&quot;false&quot;</code>
     *            or <code>expEnt == true</code>.
     * @throws ParserConfigurationException
     *             If a <code>DocumentBuilder</code> cannot be created which
     *             satisfies the configuration requested.
     * @return Document A new <code>Document</code> using the <code>JAXP</code>-compliant
     *         parser configured with the supplied parsing parameters
     */
    public static Document newDocument(Boolean nSaware, 
                                       Boolean whiteSP, 
                                       Boolean expEnt)
        throws ParserConfigurationException {

        DocumentBuilder builder = newDocumentBuilder(nSaware, whiteSP,
                                                     expEnt, null);
        return builder.newDocument();
    }

    /**
     * Simple <code>String</code> comparing for version numbers. The first
     * String always contains the version of the currently supported
     * implementation which we have at hand. The second String contains the
     * version string which we would like to compare with the first.
     * 
     * @param first
     *            The version string of the "next best solution"
     * @param second
     *            An version string which may be older than the first.
     * @return boolean true if "second" contains a string denoting an older
     *         version than "first"
     */
    private static boolean isNewerThanVersion(String first, String second) {
        first = (first == null) ? "" : first;
        second = (second == null) ? "" : second;

        //treat the remaining simple version string case here...
        int firstdotidx = first.indexOf('.');
        int seconddotidx = second.indexOf('.');
        //if first is an empty string and second still contains a dot...
        if (first.length() == 0 && seconddotidx != -1) {
            //then first is not newer.
            return false;
        }
        //if second is an empty string then say first isnewer.
        if (second.length() == 0) {
           return true;
        }


        int firstint = 
            firstdotidx ==-1? 
                Integer.valueOf(first).intValue()
                : Integer.valueOf(first.substring(0,firstdotidx)).intValue();
        int secondint = 
            seconddotidx ==-1? 
                Integer.valueOf(second).intValue()
                : Integer.valueOf(second.substring(0,seconddotidx)).intValue();


        if (firstint > secondint) {
            return true;
        } else if (firstint == secondint) {
            return isNewerThanVersion(
                firstdotidx==-1? "" : first.substring(firstdotidx+1),
                seconddotidx==-1? "" : second.substring(seconddotidx+1)
            );

        }    
        
        return false;
    }

    /**
     * Evaluates the xercesJ version information and returns a string
     * representation.
     * 
     * @return String
     */
    private static String getXercesVersion() {
        String retVal = null;
        Class verClz;
        try {
            verClz = Class.forName("org.apache.xerces.impl.Version");
            retVal = ((String) ReflectionUtils.findMethod(verClz,
                                  "getVersion",
                                  null).invoke(null, null))
                    .substring("Xerces-J ".length());
        } catch (Exception e) {
            // no usable Xerces version information available
        }
        return retVal;
    }

    public static Node getParentFromDOMCryptoContext(DOMCryptoContext context) {
        Node parent = null;
        if (context instanceof DOMSignContext) {
            parent = ((DOMSignContext) context).getParent();
        } else if (context instanceof DOMValidateContext) {
            parent = ((DOMValidateContext) context).getNode();
        } else if (context instanceof DOMEncryptContext) {
            parent = ((DOMEncryptContext) context).getParent();
        } else if (context instanceof DOMDecryptContext) {
            parent = ((DOMDecryptContext) context).getEncryptedData();
        } else {
            throw new IllegalArgumentException("Argument 'context' type must be one of '"
                    + (classDOMSignContext != null ? 
                            classDOMSignContext : 
                                (classDOMSignContext = DOMUtils.classForName("javax.xml.crypto.dsig.dom.DOMSignContext")))
                            .getName() + "', '"
                            + (classDOMValidateContext != null ? 
                                    classDOMValidateContext : 
                                        (classDOMValidateContext = DOMUtils.classForName("javax.xml.crypto.dsig.dom.DOMValidateContext")))
                                    .getName() + "', '"
                                    + (classDOMEncryptContext != null ? 
                                            classDOMEncryptContext : 
                                                (classDOMEncryptContext = DOMUtils.classForName("javax.xml.crypto.enc.dom.DOMEncryptContext")))
                                            .getName() + "', '"
                                            + (classDOMDecryptContext != null ? 
                                                    classDOMDecryptContext : 
                                                        (classDOMDecryptContext = DOMUtils.classForName("javax.xml.crypto.enc.dom.DOMDecryptContext")))
                                                    .getName() + "'");
        }
        return parent;
    }
    public static Document getOwnerDocument(Node curNode)  {
        if (curNode.getNodeType()==Node.DOCUMENT_NODE) {
            return (Document) curNode;
        }
        return curNode.getOwnerDocument();
    }

    public static Map getInScopeNSDecls(Element ctxElement) {
        //walk up the list of parents collecting all namespace
        // decls
        Node n = ctxElement;
        Stack parentElements = new Stack();

        do {
            parentElements.push(n);
            n = n.getParentNode();
        } while (n != null && n.getNodeType() == Node.ELEMENT_NODE);
        Element curNSDeclElement;

        Map nsDecls= new HashMap();
        // we walk down again, so inner declarations override outer ones
        while (!parentElements.isEmpty()) {
            curNSDeclElement = (Element) parentElements.pop();
            NamedNodeMap map = curNSDeclElement.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Attr curNSDeclAttr = ((Attr) map.item(i));
                if ("http://www.w3.org/2000/xmlns/".equals(curNSDeclAttr.getNamespaceURI())) {
                    nsDecls.put(("xmlns".equals(curNSDeclAttr.getLocalName()) ? 
                            "" :
                                curNSDeclAttr.getLocalName()), curNSDeclAttr.getValue());
                }
            }
        }
        return nsDecls;
    }

    public static Document getDocFromDOMCryptoContext(DOMCryptoContext ctx) {
        Document doc;
        Node parent;
       
        parent = DOMUtils.getParentFromDOMCryptoContext(ctx);
        doc =parent!=null? DOMUtils.getOwnerDocument(parent) : null; 
        return doc;
    }

    /**
     * Get a java.util.Date from a W3 Schema xsd:DateTime typed Element.
     * 
     * @param elem
     *            an Element which contains xsd:DateTime content.
     * @exception ParseException
     *                when the format of the xsd:DateTime text is incorrect.
     * @return the date.
     */
    public static java.util.Date getDateTimeFromElementChildren(Element elem)
        throws ParseException {

        String dateStr = DOMUtils.getAllTextFromChildren(elem);
        dateStr.trim();
        try {
            return parseDateTime(dateStr);
        } catch (Exception ex) {
            throw new ParseException("xsd:DateTime format error", 0);
        }
    }


    /**
     * Returns a stream which decodes the Base64 text content of the
     * element. The stream supports neither mark nor reset.
     * @param parent Element 
     * @throws IOException if anything's going wrong.
     * @return InputStream
     */
    public static InputStream getBytesFromElementChildrensStream(Element parent) throws IOException {

       String dataStr = getAllTextFromChildren(parent);
       byte[] dataStrDat = dataStr.getBytes("ASCII");

       ByteArrayInputStream dataStrStream =
          new ByteArrayInputStream(dataStrDat);

       FilterInputStream b64in = new Base64InputStream(dataStrStream, true) {
         public synchronized void reset() throws IOException {
             throw new IOException("cannot reset");
          }
          public boolean markSupported() {
             return false;
          }
          public synchronized void mark(int readlimit) {
          }
          public int available() throws IOException {
             return 0;
          }
       };

       return b64in;
    }    
    /**
     * Decodes the Base64 text content of the element and returns the
     * resulting bytes.
     * 
     * @throws IOException
     */
    public static byte[] getBytesFromElementChildrens(Element parent)
        throws IOException {

        String dataStr = getAllTextFromChildren(parent);
        byte[] dataStrDat = dataStr.getBytes("ASCII");

        ByteArrayInputStream dataStrStream = 
            new ByteArrayInputStream(dataStrDat);

        FilterInputStream b64in = new Base64InputStream(dataStrStream, true);


        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int _s;
        while ((_s = b64in.read(buf)) != -1) {
            bo.write(buf, 0, _s);
        }
        bo.flush();
        return bo.toByteArray();

    }

    public static BigInteger getBigIntegerFromElementChildrens(Element parent)
        throws NumberFormatException {

        String dataStr = getAllTextFromChildren(parent);

        BigInteger returnValue = new BigInteger(dataStr);

        return returnValue;
    }

    public static String getAllTextFromChildren(Element parent) {
        NodeList l = parent.getChildNodes();
        int nl = l.getLength();
        if (nl < 1) {
            return "";
        }
        if (nl == 1 && l.item(0).getNodeType() == Node.TEXT_NODE) {
            return ((Text) l.item(0)).getData();
        }
        StringBuffer componenet_parts = new StringBuffer();

        for (int j = 0; j < nl; j++) {
            Node nd = l.item(j);
            if (nd.getNodeType() == Node.TEXT_NODE) {
                componenet_parts.append(((Text) nd).getData());
            }
        }
        return componenet_parts.toString();
    }
    /**
     * Distributes the namespace declarations of the parents in the DOM Tree down
     * to all their children.
     *  The DOM tree is unchanged in terms of relationships of the nodes, but
     * each element receives the in scope namespace declarations of its parent
     * as additional attributes. This can be undone using
     * {@link #withdrawDistributedNSDeclarations(Element, List)}.
     * 
     * @param e
     *  Element whose owner Document's namespace declarations should be
     *            distributed.
     * @throws NullPointerException if <code>e</code> is not in a doc...
     * @return List containing all  Attrs which were added to the node structure
     * by this distribution action. This list may be used when removing
     * the added attributes.
     */
    public static List distributeNSDeclarations(Element e) {

        List<Attr> addedAttrs = new ArrayList<Attr>();

        Node parent = null;
        parent = e.getParentNode();
        while (parent != null && parent != e.getOwnerDocument()) {
            parent = parent.getParentNode();
        }
        Document owner = (Document) parent;
        if (owner == null) {
            throw new NullPointerException(e
                    + " is not inserted into a Document. "
                    + "Use appendChild or a similar DOM "
                    + "Mechanism to assure that all nodes " + "are inserted.");
        }
        DocumentTraversal travel = null;
        try {
            travel = (DocumentTraversal) owner;
        } catch (ClassCastException ex) {
            throw new RuntimeException("DOM implementation does not "
                    + "support DocumentTraversal.");
        }

        NodeIterator nodeIt = travel.createNodeIterator(owner,
                NodeFilter.SHOW_ELEMENT, null, true);

        // elements are visited in document order, parents before children
        Element curE = null;
        curE = (Element) nodeIt.nextNode();
        if (curE != owner.getDocumentElement()) {
           throw new RuntimeException("Internal error, please contact IAIK");
        }
        curE = (Element) nodeIt.nextNode();
        while (curE != null) {
            // get its parents attributes
           Element p = (Element) curE.getParentNode();
            NamedNodeMap nsDecls = p.getAttributes();

            int l = nsDecls.getLength();
            for (int i = 0; i < l; i++) {

                Attr parentAttr = (Attr) nsDecls.item(i);
                String uri = parentAttr.getNamespaceURI();
                Attr na = curE.getAttributeNodeNS(uri, parentAttr.getLocalName());
                if (na == null) {
                    String name = (parentAttr.getName()); // qualified node name
                    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                        Attr nsDecl = curE.getOwnerDocument()
                                .createAttributeNS(uri, name);

                        nsDecl.setNodeValue(parentAttr.getValue());
                        curE.setAttributeNodeNS(nsDecl);
                        addedAttrs.add(nsDecl);
                    }
                }
            }

            curE = (Element) nodeIt.nextNode();
        }

        return addedAttrs;
    }

    /**
     * Creates a namespace declaration attribute for the given namespace uri
     * @param _context the _context providing the default NS prefix/uri mapping
     * @param element the element which should receive the namespace
     *            declaration attribute
     * @param uri the namespace uri which should be
     *            attributed
     * @throws MarshalException if anything goes wrong
     */
    public static void createNSDeclAttribute(DOMCryptoContext _context,
                                            Element element, 
                                            String uri)
                                                       throws MarshalException {
        String prefix =
            _context.getNamespacePrefix(uri, _context
                .getDefaultNamespacePrefix());
        String prefixNSLocalName;

        prefixNSLocalName = ((prefix == null || prefix.length() < 1) ? "xmlns"
                : 
                    "xmlns" + ":" + prefix);

        Document currentDoc = DOMUtils.getOwnerDocument(element);
        Attr nsDeclAttr = currentDoc.createAttributeNS("http://www.w3.org/2000/xmlns/",
                                              prefixNSLocalName);
        nsDeclAttr.setValue(uri);

        element.setAttributeNodeNS(nsDeclAttr);
     }


    //loads a class, turning a missing class into a NoClassDefFoundError
    static Class classForName(String cName) {
        Class c = null;
        try {
            c = Class.forName(cName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return c;
    }

    /**
     * Converts a positive BigInteger to a byte array without
     * a leading sign byte.
     * @param bi Big integer to be converted.
     * must be non-null and positive.
     * @return byte[] the absolute value (without sign) of bi as a byte array.
     */
    public static byte[] bigInteger2byteArray(BigInteger bi) {
       if (null==bi) {
          throw new NullPointerException("Argument 'bigPositiveInt' must not "
                 + "be null"
          );
       }

       if (1!=bi.signum()) {
          throw new IllegalArgumentException(
                "Argument 'bigPositiveInt' must not be negative"
                );
       }

       byte [] result = bi.toByteArray();
       //check if the sign is sitting in the way
       if (0==result[0]) {
         byte [] oldresult = result;
         result = new byte[oldresult.length-1];
         System.arraycopy(oldresult,1,result,0,oldresult.length-1);
       }
       return result;
    }

    /** Adds a simple text node to the specified element as a child.
     * @param element Element the element to which the text should be added
     * @param text String the text to be added.
     */
    public static void addTextToElement(Element element, String text) {
       Text txt = element.getOwnerDocument().createTextNode(text);
       element.appendChild(txt);
    }

    /**
     * Adds W3 Schema xsd:DateTime typed text to the
     * specified element as a child.
     * @param element Element the element to which the text should be added
     * @param dateTime Date the text to be added.
     */
    public static void addDateTimeToElement(Element element,
                                            Date dateTime)  {

      StringBuffer converted = new StringBuffer();
      Calendar cal = Calendar.getInstance();
      cal.setTime((dateTime != null) ? dateTime : new Date());

      SimpleDateFormat frmt = new
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      converted.append(frmt.format(cal.getTime()));
      //now also appened the offset

      int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
      if (offset < 0) {
        converted.append("-");
        offset = -offset;
      }
      else {
        converted.append("+");
      }
      java.text.NumberFormat fmt = java.text.NumberFormat.getInstance();
      //set the number format to not group any digits:
      fmt.setGroupingUsed(false);
      if (fmt instanceof java.text.DecimalFormat) {
        ( (java.text.DecimalFormat) fmt).
            setDecimalSeparatorAlwaysShown(false);
      }
      //two digit integers
      fmt.setMinimumFractionDigits(0);
      fmt.setMaximumFractionDigits(0);
      fmt.setMinimumIntegerDigits(2);
      fmt.setMaximumIntegerDigits(2);

      converted.append(fmt.format(offset / (3600000))); //hours
      converted.append(":");
      converted.append(fmt.format((offset % 3600000) / 60000)); //minutes

      addTextToElement(element, converted.toString());

   }


    /** Adds certain number of bytes as Base64 text to the
     * specified element as a child.
     * @param element Element the element to which the text/bytes should be added
     * @param data byte[] the text/bytes to be added.
     * @param blankLength byte[]
     * @throws IOException if anything's going wrong!
     */
    public static void addBytesToElement(Element element, byte[] data, 
                                        byte [] blankLength)
       throws IOException {

       ByteArrayOutputStream base64Bytes = new ByteArrayOutputStream();
       Base64OutputStream base64Str;
       if (blankLength==null) {
          base64Str = new
            Base64OutputStream(base64Bytes,"\n".getBytes("ASCII"));
       } else {
            byte [] blankLengthCpy = new byte[blankLength.length];
            System.arraycopy(blankLength,0,blankLengthCpy,0,blankLength.length);
          base64Str = new Base64OutputStream(base64Bytes,blankLengthCpy);
       }
       base64Str.write(data);
       base64Str.flush();
       String convStr =  base64Bytes.toString("ASCII");

       addTextToElement(element,convStr);


    }

    /** Adds certain number of bytes as Base64 text to the
     * specified element as a child.
     * @param element Element the element to which the text/bytes should be added
     * @param data InputStream the text/bytes to be added.
     * @param blankLength byte[]
     * @throws IOException if anything's going wrong!
     */
    public static void addBytesToElement(Element element, 
                                        InputStream data, 
                                        byte [] blankLength)throws IOException
    {

       ByteArrayOutputStream base64Bytes = new ByteArrayOutputStream();
       Base64OutputStream base64Str;
       if (blankLength==null) {
          base64Str = new
                Base64OutputStream(base64Bytes,"\n".getBytes("ASCII"));
       } else {
               byte [] blankLengthCpy = new byte[blankLength.length];
               System.arraycopy(blankLength,0,blankLengthCpy,0,blankLength.length);
            base64Str = new Base64OutputStream(base64Bytes,blankLengthCpy);
       }
       byte [] buf = new byte [1024];
       int no=0;
       while ((no=data.read(buf))!=-1) {
         base64Str.write(buf,0,no);
       }
       base64Str.flush();
       String convStr =  base64Bytes.toString("ASCII");

       addTextToElement(element,convStr);

    }


    /**
     *
     * @param element Element
     * @param bigInt
     *            BigInteger
     */
    public static void addBigIntegerToElement(Element element,
                                              BigInteger bigInt) {

        addTextToElement(element,bigInt.toString());

    }


}
