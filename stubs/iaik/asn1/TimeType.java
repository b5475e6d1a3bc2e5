// Replacement of the absent toolkit classes iaik.asn1.UTCTime and GeneralizedTime: their common part.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ASN.1 time type whose value is the time string as encoded.
 */
abstract class TimeType extends ASN1Object {

    protected String value;

    /** Returns the UTC time string of the given date in the given pattern, with "Z" appended. */
    static String format(Date date, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date) + "Z";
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

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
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
