// Replacement of the absent toolkit class iaik.xml.filter.impl.enc.WrapInputStream, written from its callers in this tree.
package iaik.xml.filter.impl.enc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Wraps an XML fragment (a sequence of elements and text) into a dummy root element, so it can be
 * parsed as a document; the callers then take the children of the document element.
 */
public class WrapInputStream extends InputStream {

    private final InputStream in_;

    /**
     * @param fragment the XML fragment
     * @param nsDecls namespace declarations (prefix to URI) to put on the dummy root element, or
     *          null
     */
    public WrapInputStream(InputStream fragment, Map nsDecls) {
        StringBuffer start = new StringBuffer("<dummy");
        if (nsDecls != null) {
            for (Iterator it = nsDecls.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String prefix = (String) e.getKey();
                start.append(prefix == null || prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix);
                start.append("=\"").append(e.getValue()).append('"');
            }
        }
        start.append('>');
        try {
            in_ = new SequenceInputStream(new SequenceInputStream(
                new ByteArrayInputStream(start.toString().getBytes("UTF-8")), fragment),
                new ByteArrayInputStream("</dummy>".getBytes("UTF-8")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int read() throws IOException {
        return in_.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in_.read(b, off, len);
    }

    public void close() throws IOException {
        in_.close();
    }
}
