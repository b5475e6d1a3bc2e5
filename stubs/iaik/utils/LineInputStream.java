// Replacement of the absent toolkit class iaik.utils.LineInputStream, written from its callers in this tree.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * An input stream that can read text lines terminated by CR, LF or CRLF.
 */
public class LineInputStream extends FilterInputStream {

    public LineInputStream(PushbackInputStream in) {
        super(in);
    }

    /**
     * Reads the next line (without its delimiter) as ASCII text.
     *
     * @return the line, or null at end of stream
     */
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1) {
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                int next = in.read();
                if (next != '\n' && next != -1) {
                    ((PushbackInputStream) in).unread(next);
                }
                break;
            }
            sb.append((char) (c & 0xff));
            c = in.read();
        }
        return sb.toString();
    }
}
