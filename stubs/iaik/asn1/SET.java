// Replacement of the absent toolkit class iaik.asn1.SET, written from its callers in this tree.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 SET. When sorting is switched on, the components are written in ascending order of their
 * encodings, as DER requires for SET OF.
 */
public class SET extends ConstructedType {

    private boolean sortEncoding;

    public SET() {
        asnType = ASN.SET;
    }

    /**
     * @param sortEncoding true to write the components ordered by their encodings
     */
    public SET(boolean sortEncoding) {
        this();
        this.sortEncoding = sortEncoding;
    }

    protected void encodeContent(OutputStream os) throws IOException, CodingException {
        if (!sortEncoding) {
            super.encodeContent(os);
            return;
        }
        byte[][] encodings = new byte[content.size()][];
        for (int i = 0; i < encodings.length; i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DerCoder.encodeTo(content.elementAt(i), baos);
            encodings[i] = baos.toByteArray();
        }
        java.util.Arrays.sort(encodings, (a, b) -> {
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                int d = (a[i] & 0xff) - (b[i] & 0xff);
                if (d != 0) {
                    return d;
                }
            }
            return a.length - b.length;
        });
        for (int i = 0; i < encodings.length; i++) {
            os.write(encodings[i]);
        }
    }
}
