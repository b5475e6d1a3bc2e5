// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.Canonicalizer, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Canonical XML (C14N 1.0, C14N 1.1 and exclusive C14N, with or without comments) of an XPath
 * node-set given as an iterator of DOM nodes (elements, their attributes, text, comments and
 * processing instructions).
 * <p>
 * Namespace nodes are taken from the tree: an element of the node-set has all its in-scope
 * namespaces; namespace declaration attributes in the iterator are not needed. Other attributes
 * are output only if they are in the node-set.
 */
public class Canonicalizer {

    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private final Iterator nodes_;

    private final boolean withComments_;

    private final boolean exclusive_;

    private final boolean c14n11_;

    private final Set inclusivePrefixes_;

    private boolean done_;

    private Map set_;

    private ByteArrayOutputStream out_;

    public Canonicalizer(Iterator nodes, boolean withComments, boolean exclusive, List prefixes) {
        this(nodes, withComments, exclusive, false, prefixes);
    }

    public Canonicalizer(Iterator nodes, boolean withComments, boolean exclusive, boolean c14n11,
            List prefixes) {
        nodes_ = nodes;
        withComments_ = withComments;
        exclusive_ = exclusive;
        c14n11_ = c14n11;
        inclusivePrefixes_ = new HashSet();
        if (prefixes != null) {
            for (Iterator it = prefixes.iterator(); it.hasNext();) {
                String p = (String) it.next();
                inclusivePrefixes_.add("#default".equals(p) ? "" : p);
            }
        }
    }

    /**
     * Returns the next part of the canonical form, or null when all of it has been returned.
     */
    public byte[] processNextNode() throws IOException {
        if (done_) {
            return null;
        }
        done_ = true;
        set_ = new IdentityHashMap();
        Document doc = null;
        while (nodes_.hasNext()) {
            Node n = (Node) nodes_.next();
            if (n == null) {
                continue;
            }
            set_.put(n, Boolean.TRUE);
            if (doc == null) {
                doc = n.getNodeType() == Node.DOCUMENT_NODE ? (Document) n : n.getOwnerDocument();
            }
        }
        if (doc == null) {
            return new byte[0];
        }
        out_ = new ByteArrayOutputStream();
        // the root of the walk: the document, or the topmost ancestor of a detached tree
        Node root = doc;
        Node first = (Node) set_.keySet().iterator().next();
        if (first.getNodeType() == Node.ATTRIBUTE_NODE) {
            first = ((Attr) first).getOwnerElement();
        }
        if (first != null) {
            Node top = first;
            while (top.getParentNode() != null) {
                top = top.getParentNode();
            }
            root = top;
        }
        if (root.getNodeType() == Node.DOCUMENT_NODE) {
            processDocument((Document) root);
        } else {
            process(root, new HashMap(), null);
        }
        return out_.toByteArray();
    }

    private boolean inSet(Node n) {
        return set_.containsKey(n);
    }

    private void processDocument(Document doc) throws IOException {
        // position relative to the document element: -1 before, 1 after
        int pos = -1;
        for (Node c = doc.getFirstChild(); c != null; c = c.getNextSibling()) {
            switch (c.getNodeType()) {
            case Node.ELEMENT_NODE:
                process(c, new HashMap(), null);
                pos = 1;
                break;
            case Node.COMMENT_NODE:
                if (withComments_ && inSet(c)) {
                    if (pos > 0) {
                        write("\n");
                    }
                    writeComment(c);
                    if (pos < 0) {
                        write("\n");
                    }
                }
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                if (inSet(c)) {
                    if (pos > 0) {
                        write("\n");
                    }
                    writePI((ProcessingInstruction) c);
                    if (pos < 0) {
                        write("\n");
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Processes a node and its descendants.
     * 
     * @param rendered the namespace declarations (prefix to URI, "" for the default namespace) in
     *          effect at the nearest output ancestor element
     * @param outputAncestor the nearest ancestor element that was output, or null
     */
    private void process(Node n, Map rendered, Element outputAncestor) throws IOException {
        switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
            processElement((Element) n, rendered, outputAncestor);
            break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            if (inSet(n)) {
                writeText(n.getNodeValue());
            }
            break;
        case Node.COMMENT_NODE:
            if (withComments_ && inSet(n)) {
                writeComment(n);
            }
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            if (inSet(n)) {
                writePI((ProcessingInstruction) n);
            }
            break;
        case Node.ENTITY_REFERENCE_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                process(c, rendered, outputAncestor);
            }
            break;
        case Node.DOCUMENT_NODE:
            processDocument((Document) n);
            break;
        default:
            break;
        }
    }

    private void processElement(Element e, Map rendered, Element outputAncestor)
            throws IOException {
        if (!inSet(e)) {
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                process(c, rendered, outputAncestor);
            }
            return;
        }
        Map inScope = inScopeNamespaces(e);
        Map newRendered = new HashMap(rendered);
        // namespace declarations to output, sorted by prefix (default namespace first)
        TreeMap nsOut = new TreeMap();

        // attributes of the node-set
        List attrs = new ArrayList();
        NamedNodeMap nnm = e.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Attr a = (Attr) nnm.item(i);
            if (isNSDecl(a)) {
                continue;
            }
            if (inSet(a)) {
                attrs.add(a);
            }
        }

        if (exclusive_) {
            Set utilized = new HashSet();
            utilized.add(prefixOf(e));
            for (Iterator it = attrs.iterator(); it.hasNext();) {
                Attr a = (Attr) it.next();
                String p = a.getPrefix();
                if (p != null && p.length() > 0 && !"xml".equals(p)) {
                    utilized.add(p);
                }
            }
            utilized.addAll(inclusivePrefixes_);
            for (Iterator it = utilized.iterator(); it.hasNext();) {
                String p = (String) it.next();
                String uri = (String) inScope.get(p);
                if (uri == null) {
                    uri = "";
                }
                if (p.length() > 0 && uri.length() == 0) {
                    continue;
                }
                String prev = (String) rendered.get(p);
                if (prev == null) {
                    prev = "";
                }
                if (!uri.equals(prev)) {
                    nsOut.put(p, uri);
                    newRendered.put(p, uri);
                }
            }
        } else {
            for (Iterator it = inScope.entrySet().iterator(); it.hasNext();) {
                Map.Entry en = (Map.Entry) it.next();
                String p = (String) en.getKey();
                String uri = (String) en.getValue();
                if ("xml".equals(p)) {
                    continue;
                }
                String prev = (String) rendered.get(p);
                if (prev == null) {
                    prev = "";
                }
                if (!uri.equals(prev)) {
                    if (p.length() > 0 && uri.length() == 0) {
                        continue;
                    }
                    nsOut.put(p, uri);
                    newRendered.put(p, uri);
                }
            }
            // xml:* attributes inherited from ancestors that are not output (C14N 1.0)
            if (outputAncestor == null || e.getParentNode() != outputAncestor) {
                addInheritedXmlAttrs(e, attrs);
            }
        }

        write("<");
        write(e.getTagName());
        for (Iterator it = nsOut.entrySet().iterator(); it.hasNext();) {
            Map.Entry en = (Map.Entry) it.next();
            String p = (String) en.getKey();
            write(p.length() == 0 ? " xmlns=\"" : " xmlns:" + p + "=\"");
            writeAttrValue((String) en.getValue());
            write("\"");
        }
        Collections.sort(attrs, ATTR_ORDER);
        for (Iterator it = attrs.iterator(); it.hasNext();) {
            Attr a = (Attr) it.next();
            write(" ");
            write(a.getName());
            write("=\"");
            writeAttrValue(a.getValue());
            write("\"");
        }
        write(">");
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            process(c, newRendered, e);
        }
        write("</");
        write(e.getTagName());
        write(">");
    }

    private void addInheritedXmlAttrs(Element e, List attrs) {
        Map inherited = new HashMap();
        for (Node p = e.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p =
            p.getParentNode()) {
            if (inSet(p)) {
                break;
            }
            NamedNodeMap nnm = p.getAttributes();
            for (int i = 0; i < nnm.getLength(); i++) {
                Attr a = (Attr) nnm.item(i);
                if (XML_NS.equals(a.getNamespaceURI())) {
                    String ln = localNameOf(a);
                    if (c14n11_ && ("id".equals(ln) || "base".equals(ln))) {
                        continue;
                    }
                    if (!inherited.containsKey(ln)) {
                        inherited.put(ln, a);
                    }
                }
            }
        }
        for (Iterator it = inherited.entrySet().iterator(); it.hasNext();) {
            Map.Entry en = (Map.Entry) it.next();
            if (e.getAttributeNodeNS(XML_NS, (String) en.getKey()) == null) {
                attrs.add(en.getValue());
            }
        }
    }

    /**
     * Returns the in-scope namespaces of the element: prefix ("" for default) to URI. An empty
     * default namespace maps "" to "".
     */
    private static Map inScopeNamespaces(Element e) {
        Map m = new HashMap();
        for (Node n = e; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            Element el = (Element) n;
            NamedNodeMap nnm = el.getAttributes();
            for (int i = 0; i < nnm.getLength(); i++) {
                Attr a = (Attr) nnm.item(i);
                if (isNSDecl(a)) {
                    String p = "xmlns".equals(a.getName()) ? "" : localNameOf(a);
                    if (!m.containsKey(p)) {
                        m.put(p, a.getValue());
                    }
                }
            }
            // a namespace used by the element or its attributes but not declared (a tree built
            // without declarations) counts as declared on that element
            addUsed(m, el.getPrefix(), el.getNamespaceURI());
            for (int i = 0; i < nnm.getLength(); i++) {
                Attr a = (Attr) nnm.item(i);
                if (!isNSDecl(a) && a.getPrefix() != null) {
                    addUsed(m, a.getPrefix(), a.getNamespaceURI());
                }
            }
        }
        m.remove("xml");
        return m;
    }

    private static void addUsed(Map m, String prefix, String uri) {
        String p = prefix == null ? "" : prefix;
        if (!m.containsKey(p)) {
            if (uri != null) {
                m.put(p, uri);
            } else if (p.length() == 0) {
                m.put(p, "");
            }
        }
    }

    private static String prefixOf(Element e) {
        String p = e.getPrefix();
        return p == null ? "" : p;
    }

    private static String localNameOf(Node n) {
        String ln = n.getLocalName();
        if (ln == null) {
            ln = n.getNodeName();
            int i = ln.indexOf(':');
            if (i >= 0) {
                ln = ln.substring(i + 1);
            }
        }
        return ln;
    }

    private static boolean isNSDecl(Attr a) {
        if (XMLNS_NS.equals(a.getNamespaceURI())) {
            return true;
        }
        String name = a.getName();
        return "xmlns".equals(name) || name.startsWith("xmlns:");
    }

    private static final Comparator ATTR_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            Attr a1 = (Attr) o1;
            Attr a2 = (Attr) o2;
            String ns1 = a1.getNamespaceURI() == null ? "" : a1.getNamespaceURI();
            String ns2 = a2.getNamespaceURI() == null ? "" : a2.getNamespaceURI();
            int c = ns1.compareTo(ns2);
            if (c != 0) {
                return c;
            }
            return localNameOf(a1).compareTo(localNameOf(a2));
        }
    };

    private void writeComment(Node c) throws IOException {
        write("<!--");
        write(c.getNodeValue());
        write("-->");
    }

    private void writePI(ProcessingInstruction pi) throws IOException {
        write("<?");
        write(pi.getTarget());
        String data = pi.getData();
        if (data != null && data.length() > 0) {
            write(" ");
            write(data);
        }
        write("?>");
    }

    private void writeText(String s) throws IOException {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '\r':
                sb.append("&#xD;");
                break;
            default:
                sb.append(c);
            }
        }
        write(sb.toString());
    }

    private void writeAttrValue(String s) throws IOException {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\t':
                sb.append("&#x9;");
                break;
            case '\n':
                sb.append("&#xA;");
                break;
            case '\r':
                sb.append("&#xD;");
                break;
            default:
                sb.append(c);
            }
        }
        write(sb.toString());
    }

    private void write(String s) throws IOException {
        out_.write(s.getBytes("UTF-8"));
    }
}
