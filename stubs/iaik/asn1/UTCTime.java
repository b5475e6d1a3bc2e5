// Replacement of the absent toolkit class iaik.asn1.UTCTime, written from its callers in this tree.
package iaik.asn1;

import java.util.Date;

/**
 * ASN.1 UTCTime; the value is the time string as encoded (e.g. "yyMMddHHmmssZ").
 */
public class UTCTime extends TimeType {

    UTCTime() {
        asnType = ASN.UTCTime;
    }

    public UTCTime(String value) {
        asnType = ASN.UTCTime;
        this.value = value;
    }

    /** Creates the UTC time string yyMMddHHmmssZ of the given date. */
    public UTCTime(Date date) {
        asnType = ASN.UTCTime;
        this.value = format(date, "yyMMddHHmmss");
    }

    public boolean equals(Object obj) {
        return obj instanceof UTCTime && value.equals(((UTCTime) obj).value);
    }

    /** Parses the time string (fractions of seconds and time zone offsets are honoured). */
    public Date getDate() throws CodingException {
        return parse(value, false);
    }
}
