// Replacement of the absent toolkit class iaik.asn1.GeneralizedTime, written from its callers in this tree.
package iaik.asn1;

import java.util.Date;

/**
 * ASN.1 GeneralizedTime; the value is the time string as encoded (e.g. "yyyyMMddHHmmssZ").
 */
public class GeneralizedTime extends TimeType {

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
        this.value = format(date, "yyyyMMddHHmmss");
    }

    public boolean equals(Object obj) {
        return obj instanceof GeneralizedTime && value.equals(((GeneralizedTime) obj).value);
    }

    /** Parses the time string (fractions of seconds and time zone offsets are honoured). */
    public Date getDate() throws CodingException {
        return parse(value, true);
    }
}
