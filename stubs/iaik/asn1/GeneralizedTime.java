// Replacement of the absent toolkit class iaik.asn1.GeneralizedTime, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN.1 GeneralizedTime; the value is the time string as encoded (e.g. "yyyyMMddHHmmssZ").
 */
public class GeneralizedTime extends ASN1Object {

    private String value;

    GeneralizedTime() {
        asnType = ASN.GeneralizedTime;
    }

    public GeneralizedTime(String value) {
        asnType = ASN.GeneralizedTime;
        this.value = value;
    }

    /** Creates the UTC time string yyyyMMddHHmmssZ of the given date. */
    public GeneralizedTime(Date date) {
        asnType = ASN.GeneralizedTime;
        this.value = format().format(date) + "Z";
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        decodedContent = null;
        this.value = (String) value;
    }

    protected void encodeContent(OutputStream os) throws IOException {
        if (decodedContent != null) {
            os.write(decodedContent);
            return;
        }
        os.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    protected void decodeContent(byte[] content) {
        value = new String(content, StandardCharsets.US_ASCII);
    }

    public boolean equals(Object obj) {
        return obj instanceof GeneralizedTime && value.equals(((GeneralizedTime) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }

    /** Parses the time string (fractions of seconds and time zone offsets are honoured). */
    public Date getDate() throws CodingException {
        return parse(value, true);
    }

    static Date parse(String s, boolean fourDigitYear) throws CodingException {
        try {
            String v = s.trim();
            int yl = fourDigitYear ? 4 : 2;
            String zone = "GMT";
            int zi = v.indexOf('Z');
            if (zi < 0) {
                zi = Math.max(v.lastIndexOf('+'), v.lastIndexOf('-'));
                if (zi > yl) {
                    zone = "GMT" + v.substring(zi, zi + 3) + ":" + (v.length() >= zi + 5 ? v.substring(zi + 3, zi + 5) : "00");
                } else {
                    zi = -1;
                }
            }
            String main = zi >= 0 ? v.substring(0, zi) : v;
            String fraction = "";
            int dot = Math.max(main.indexOf('.'), main.indexOf(','));
            if (dot >= 0) {
                fraction = main.substring(dot + 1);
                main = main.substring(0, dot);
            }
            String pattern = (fourDigitYear ? "yyyy" : "yy") + "MMddHHmmss".substring(0, main.length() - yl);
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            f.setTimeZone(TimeZone.getTimeZone(zone));
            if (!fourDigitYear) {
                // RFC 5280: years 50..99 are 19xx, 00..49 are 20xx
                f.set2DigitYearStart(new Date(-631152000000L));
            }
            long millis = f.parse(main).getTime();
            if (fraction.length() > 0) {
                millis += Math.round(Double.parseDouble("0." + fraction) * 1000);
            }
            return new Date(millis);
        } catch (ParseException e) {
            throw new CodingException("Invalid time: " + s);
        } catch (RuntimeException e) {
            throw new CodingException("Invalid time: " + s);
        }
    }
}
