// Replacement of the absent toolkit class iaik.asn1.structures.ChoiceOfTime, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }
 * <p>
 * By default UTCTime is used for dates from 1950 to 2049 and GeneralizedTime otherwise
 * (RFC 5280, RFC 5652); {@link #setEncodingType(ASN)} forces one of the two.
 */
public class ChoiceOfTime {

    private Date date;

    private ASN encodingType;

    /** Creates a time for now. */
    public ChoiceOfTime() {
        this(new Date());
    }

    public ChoiceOfTime(Date date) {
        this(date, true);
    }

    /**
     * @param utcTimeIfPossible if true, UTCTime is used for dates in 1950..2049 and
     *        GeneralizedTime otherwise; if false GeneralizedTime is always used
     */
    public ChoiceOfTime(Date date, boolean utcTimeIfPossible) {
        this.date = date;
        this.encodingType = utcTimeIfPossible ? chooseType(date) : ASN.GeneralizedTime;
    }

    /** Decodes a UTCTime or GeneralizedTime. */
    public ChoiceOfTime(ASN1Object obj) throws CodingException {
        if (obj instanceof UTCTime) {
            date = ((UTCTime) obj).getDate();
            encodingType = ASN.UTCTime;
        } else if (obj instanceof GeneralizedTime) {
            date = ((GeneralizedTime) obj).getDate();
            encodingType = ASN.GeneralizedTime;
        } else {
            throw new CodingException("Time is neither UTCTime nor GeneralizedTime");
        }
    }

    private static ASN chooseType(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        return (year >= 1950 && year < 2050) ? ASN.UTCTime : ASN.GeneralizedTime;
    }

    /** Selects the encoding: ASN.UTCTime or ASN.GeneralizedTime. */
    public void setEncodingType(ASN type) {
        if (!ASN.UTCTime.equals(type) && !ASN.GeneralizedTime.equals(type)) {
            throw new IllegalArgumentException("Time must be UTCTime or GeneralizedTime");
        }
        this.encodingType = type;
    }

    public ASN getEncodingType() {
        return encodingType;
    }

    public Date getDate() {
        return date;
    }

    public ASN1Object toASN1Object() {
        if (ASN.GeneralizedTime.equals(encodingType)) {
            return new GeneralizedTime(date);
        }
        return new UTCTime(date);
    }

    public boolean equals(Object o) {
        return (o instanceof ChoiceOfTime) && date.equals(((ChoiceOfTime) o).date);
    }

    public int hashCode() {
        return date.hashCode();
    }

    public String toString() {
        return date.toString();
    }
}
