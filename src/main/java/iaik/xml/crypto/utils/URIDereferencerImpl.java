/*
 * Resolves a signature URI reference into data, for the DOM mechanism only. dereference parses the
 * URI, then takes one of three paths. An external resource is absolutized against the context's
 * base URI and opened as a URL, giving a byte stream. An empty URI yields the whole owning
 * document. A fragment is either an XPointer, whose xmlns( parts bind prefixes for evaluating its
 * xpointer( parts as XPath, or a bare id looked up first in the context and then in the document.
 * Both private parsers rely on findClosingBrace to find each part's balanced, caret-escaped
 * closing parenthesis.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URIDereferencerImpl implements URIDereferencer {

  /**
   * Collects every xmlns(prefix=uri) part of the fragment into a prefix-to-URI table. For
   * 'xmlns(a=urn:x)xpointer(//a:b)' the table maps 'a' to 'urn:x'. The split is at the first '=',
   * so the URI side may itself contain '='. A repeated prefix keeps its last binding, and a
   * fragment with no xmlns parts gives an empty table.
   */
  private static Hashtable parseXmlNSDeclarations(String uri) throws URIReferenceException {
    Hashtable result = new Hashtable(4);
    int posOpen=0;
    int posClose=0;
    String label="xmlns(";
    while( (posOpen = uri.indexOf(label, posClose)) >=0 ) {
      // valid xmlns declaration...
      int posOpenClose = findClosingBrace(uri, posOpen+label.length());
      // now extract the pair...
      String data = uri.substring(posOpen+label.length(), posOpenClose); // data between open and close brace
      // split at first occurrence of '='
      int posEquals = data.indexOf('=');
      if (posEquals == -1)
        throw new URIReferenceException("Cannot find equals sign '=' in xmlns XPointer part '"+data+"'.");
      // got it - save NS prefix and associated URI to hash table...
      String prefix = data.substring(0, posEquals);
      String ns = data.substring(posEquals+1, data.length());
      result.put(prefix, ns);
      // increase position and search for next occurrence...
      posClose = posOpenClose+1;
    }
    return result;
  }


  /**
   * Returns the bodies of all xpointer(...) parts in the order they appear, without the label and
   * the outer parentheses; 'xpointer(id('a'))' gives the single entry id('a').
   */
  private static Vector parseXPointers(String uri) throws URIReferenceException {
    Vector result = new Vector();
    int posOpen=0;
    int posClose=0;
    String label="xpointer(";
    while( (posOpen = uri.indexOf(label, posClose)) >=0 ) {
      // valid xpointer expression...
      int posOpenClose = findClosingBrace(uri, posOpen+label.length());
      // now extract the expression...
      String data = uri.substring(posOpen+label.length(), posOpenClose); // data between open and close brace
      result.add(data);
      // increase position and search for next occurrence...
      posClose = posOpenClose+1;
    }
    return result;
  }

  // returns the index of the brace closing the one opened just before pos
  private static int findClosingBrace(String uri, int pos) throws URIReferenceException {
    // open starts at 1 for the brace just before pos. A brace preceded by an odd run of '^' is
    // escaped and not counted, while an even run means the carets escape each other. For
    // 'xpointer(id('a'))' with pos 9, open rises to 2 at 'id(' and falls to 0 at the final ')'. By
    // then i is 8, so the result is 9+8-1 = 16, the last index.
    int open = 1;
    char[] craUri = uri.substring(pos).toCharArray();
    int i=0;
    while (i<craUri.length && open>0) {
      switch (craUri[i]) {
        case '(':
          int escapeIndicators = 0;
          // we have to count the number of escape indicators (^) before this brace...
          while ( uri.charAt(pos+i-escapeIndicators-1)=='^' ) escapeIndicators += 1;
          if (escapeIndicators%2 == 0) open++;
          break;
        case ')':
          escapeIndicators = 0;
          // we have to count the number of escape indicators (^) before this brace...
          while ( uri.charAt(pos+i-escapeIndicators-1)=='^' ) escapeIndicators += 1;
          if (escapeIndicators%2 == 0) open--;
          break;
      }
      i++;
    }
    // The string ended before the count returned to zero.
    if (open !=0 ) throw new URIReferenceException("Cannot find closing brace in URI reference XPointer '"+uri+"'.");
    return pos+i-1;
  }


  /**
   * Rejects null arguments with NullPointerException and any non-DOM reference or context with
   * IllegalArgumentException; resolution failures surface as URIReferenceException with the
   * underlying exception as cause.
   */
  public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
    if (uriReference == null)
      throw new NullPointerException("Argument 'uriReference' can not be null.");
    if (context == null)
      throw new NullPointerException("Argument 'context' can not be null.");
    if (uriReference instanceof DOMURIReference && context instanceof DOMCryptoContext ) {
      String uri = uriReference.getURI();
      if ( uri == null ) throw new URIReferenceException("Cannot resolve a URI of value 'null'.");
      URI uriURI=null;
      try {
        uriURI = new URI(uri);
      } catch (URIException ex) {
        throw new URIReferenceException("URI '"+uriReference.getURI()+"' is not RFC 2396 compliant.", ex);
      }
      // external resource: neither empty nor a same-document reference
      if ( (!uriURI.isEmpty()) && !uriURI.isReference() ) {
        // absolutize URI
        if ( !uriURI.isAbsolute() ) {
          // A relative URI needs a base URI that is present, parses, and is itself absolute; each
          // failing condition gets its own message.
          if ( context.getBaseURI()==null) {
            throw new URIReferenceException(
              "Failed to absolutize URI '"+uriURI.toString()
              +"', base URI given in context is null."
            );
          }
          URI baseUri=null;
          try {
            baseUri = new URI(context.getBaseURI());
          } catch (URIException ex) {
            throw new URIReferenceException(
              "Failed to absolutize URI '"+uriURI.toString()
              +"', base URI '"+context.getBaseURI()
              +"' given in context is not RFC 2396 compliant.",
              ex
            );
          }
          if (!baseUri.isAbsolute()) {
            throw new URIReferenceException(
              "Failed to absolutize URI '"+uriURI.toString()
              +"', base URI '"+context.getBaseURI()
              +"' given in context is not absolute according to RFC 2396."
            );
          } else
            try {
              uriURI = URI.absolutizeURI(baseUri, uriURI);
            } catch (URIException ex) {
              throw new URIReferenceException(
                "Failed to absolutize URI '"+uriURI.toString()
                +"' with base URI '"+context.getBaseURI()
                +"' given in context.",
                ex
              );
            }
        }
        URL url;
        try {
          url = new URL(uriURI.toString());
          URLConnection con = url.openConnection();
          // The result carries the absolutized URI string and the connection's content type, which
          // may be null.
          return new OctetStreamData(con.getInputStream(), uriURI.toString(), con.getContentType());
        } catch (MalformedURLException ex) {
          throw new URIReferenceException("URI '"+uriURI.toString()+"' cannot be resolved.", ex);
        } catch (IOException ex) {
          // on Java 1.2.2 retry with the unescaped URI
          if (System.getProperty("java.version").startsWith("1.2.2")) {
            try {
              url = new URL(uriURI.toUnescapedString());
              URLConnection con = url.openConnection();
              // The retry opens the unescaped form but still reports the escaped URI string.
              return new OctetStreamData(con.getInputStream(), uriURI.toString(), con.getContentType());
            } catch (MalformedURLException ex2) {
              throw new URIReferenceException("URI '"+uriURI.toString()+"' cannot be resolved.", ex2);
            } catch (IOException ex2) {
              throw new URIReferenceException("URI '"+uriURI.toString()+"' cannot be resolved.", ex2);
            }
          }
          // When no retry applies, the original IOException becomes the cause.
          throw new URIReferenceException("URI '"+uriURI.toString()+"' cannot be resolved.", ex);
        }
      }
      // Only same-document references reach this point; the here node, possibly null, is also
      // passed to the XPath evaluator below.
      Node here = ((DOMURIReference)uriReference).getHere();
      // get document - from here node or from DOM context...
      Document doc;
      if (here != null)
        doc = DOMUtils.getOwnerDocument(here);
      else
        doc = DOMUtils.getDocFromDOMCryptoContext((DOMCryptoContext)context);
      if (doc == null)
        throw new URIReferenceException(
            "URI '"+uriReference.getURI()+"' is reference only, but neither the uriReference nor the context "
            +"contain a node to get the corresponding document from."
        );
      if (uriURI.isEmpty()){
        // same document reference: the whole document
        Traverser nt = new Traverser(doc, false, true);
        return new DOMNodeSetData(nt);
      }
      String frag = uriURI.getReferenceUnescaped();
      // A fragment starting with either label is an XPointer. All xmlns parts are gathered first,
      // wherever they occur, so their prefixes apply to every xpointer part.
      if (frag.startsWith("xpointer(") || frag.startsWith("xmlns(") ) {
        Hashtable xmlNSDeclarations = parseXmlNSDeclarations(frag);
        Enumeration xPointers = parseXPointers(frag).elements();
        Iterator result = Nodes.EMPTY_ITERATOR;
        // Parts are tried in order until one selects at least one node. If none does, or the
        // fragment has only xmlns parts, an iterator with no next element is wrapped.
        while(!result.hasNext() && xPointers.hasMoreElements() ) {
          String xpointer = (String)xPointers.nextElement();
          // check for Root XPointer - denoting the document
          if ("/".equals(xpointer)) {
                return new DOMNodeSetData(new Traverser(doc, true, true));
            }
          // do XPath evaluation using the given namespace bindings in context...
          try {
            XPathEvaluator xpe = XPathEvaluator.newXPathEvaluator(xpointer, here, xmlNSDeclarations, (DOMCryptoContext)context);
            result = xpe.evaluate(doc);
          } catch (XPathException ex) {
            throw new URIReferenceException("Cannot evaluate URI reference XPointer '"+xpointer+"'."+ex.getMessage(), ex);
          }
        }
        SequenceTraverser nsi = new SequenceTraverser(result, true, true);
        return new DOMNodeSetData(nsi);
      } else {
        // try to get the node by id from signature context...
        Element elem = ((DOMCryptoContext)context).getElementById(frag);
        if (elem == null) {
            // fall back to the document's own id lookup
            elem = doc.getElementById(frag);
        }
        // The node set is rooted at the found element; an id known to neither source is an error.
        if (elem != null) {
          Traverser nt = new Traverser(elem, false, true);
          return new DOMNodeSetData(nt);
        } else {
          throw new URIReferenceException(
            "Sub-resource error resolving shorthand xpointer, id '"+frag+"' is not registered."
          );
        }
      }
    }
    throw new IllegalArgumentException(
      "This "+URIDereferencer.class.getName()
      +" implementation supports the DOM XML mechanism only."
    );
  }

}
