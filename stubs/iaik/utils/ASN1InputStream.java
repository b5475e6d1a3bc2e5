// Replacement of the absent toolkit class iaik.utils.ASN1InputStream, written from its callers in this tree.
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that delivers DER encoded data whether the wrapped stream holds it in binary
 * form or Base64/PEM encoded. A stream whose first byte is not a printable character is passed
 * through unchanged (so is one starting with 0x30, the SEQUENCE tag); otherwise the text is read, "-----" armour lines are dropped and the
 * rest is Base64 decoded.
 */
public class ASN1InputStream extends FilterInputStream {

    public ASN1InputStream(InputStream in) {
        super(open(in));
    }

    private static InputStream open(InputStream in) {
        BufferedInputStream bin = new BufferedInputStream(in);
        try {
            bin.mark(1);
            int first = bin.read();
            bin.reset();
            if (first == -1 || !isText(first)) {
                return bin;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = bin.read(buf)) != -1) {
                text.write(buf, 0, n);
            }
            String s = text.toString("ISO-8859-1");
            StringBuilder b64 = new StringBuilder();
            String[] lines = s.split("\r\n|\r|\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("-----") || line.indexOf(':') >= 0) {
                    continue;
                }
                b64.append(line);
            }
            byte[] der = java.util.Base64.getMimeDecoder().decode(b64.toString());
            return new ByteArrayInputStream(der);
        } catch (IOException ex) {
            return bin;
        } catch (IllegalArgumentException ex) {
            throw new InternalErrorException("Invalid Base64 data: " + ex.getMessage(), ex);
        }
    }

    private static boolean isText(int b) {
        if (b == 0x30) {
            // a DER SEQUENCE tag ('0')
            return false;
        }
        return b == '-' || b == '\r' || b == '\n' || b == ' ' || b == '\t' || b == '+' || b == '/'
            || (b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z');
    }
}
