package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.attr.attributes.Role;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa zawierajaca metody pomocnicze
 *
 */
public class ASN1Utils {

    private static final Logger logger = LoggerFactory.getLogger(ASN1Utils.class);

    /**
     * Metoda zwraca zawartosc pola V z formatu TLV (BER/DER).
     *
     * @param tlv tablica bajtow zawierajaca dane w formacie TLV (BER/DER).
     * @return tablica bajtow zawierajaca wartosc pola V z formatu BER/DER.
     * @throws CodingException jesli struktura nie jest obslugiwana lub
     *                         dlugosc nie zgadza sie z danymi
     * @throws IllegalArgumentException jesli tablica tlv jest null'em lub
     *                         zawiera 0 elementow
     */
    public static byte[] getValueFromTLV(byte[] tlv) throws CodingException {
        if (tlv == null || tlv.length == 0) {
            throw new IllegalArgumentException("tlv is null or empty");
        }
        int length = tlv.length;
        int length_byte;
        int x;
        x = tlv[0];

        int valueIndex = 0; // pozycja ktora nas interesuje
        // Low five tag bits all set (0x1f) means a multi-byte tag. Only single-byte tags are
        // accepted, so the length octet is always at index 1.
        if ((x & 0x1f) == 0x1f) {
            // wieloelementowy znacznik (high tag number) nie jest obslugiwany
            throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
        }

        x = tlv[++valueIndex];
        length_byte = x;

        // Nothing is subtracted for the length octet here. Each branch removes its own length
        // octets, so after these steps length counts only the value bytes.
        length--; // odejmuje element tag

        if ((length_byte & 0x80) == 0) {
            /*
            short definite form
            length in range 0..127
            */
            length--; // odejmuje element dlugosc
            // Short form requires the remaining byte count to equal the encoded length exactly.
            // For example, {0x04, 0x02, 0xAA, 0xBB} gives length 4-1-1 = 2, which matches.
            if (length != (long) (length_byte & 0x7f)) {
                throw new CodingException("Invalid DER");
            }
            // valueIndex moves to the first value byte without reading it, so a zero-length
            // input such as {0x05, 0x00} gives an empty value.
            ++valueIndex;

        } else {
            //long definite form
            int lengthBytes = length_byte & 0x7f;

            length_byte = 0;
            // lengthBytes was already masked with 0x7f, so this test never fails. The value 0x80
            // (indefinite length) reaches the branch with lengthBytes == 0.
            if ((lengthBytes & 0x80) == 0) { // wieloelementowa dlugosc

                // More than four length octets would overflow an int, so they are rejected.
                if ((lengthBytes > 4) || (lengthBytes >= length)) {
                    throw new CodingException("Invalid DER");
                }
                length--;
                ++valueIndex;
                // The length is big-endian. Length octets 0x01 0x00 give 256, and length then
                // counts only the value bytes left after the loop.
                for (int i = 0; i < lengthBytes; i++) {
                    x = tlv[valueIndex];
                    if (i != 0) {
                        length_byte <<= 8;
                    }
                    // Java bytes are signed, so the mask restores the unsigned octet before it is
                    // ORed in. For example, 0x81 read as -127 becomes 129.
                    if (x < 0) {
                        x &= 0xff;
                    }
                    length_byte |= x;
                    length--;
                    ++valueIndex;
                }

                // A long-form header with nothing after it is rejected here, so a zero-length
                // value is possible only in short form.
                if (length == 0) {
                    throw new CodingException("Invalid DER");
                }
                if (length_byte != length) {
                    throw new CodingException("Invalid DER");
                }
            } else { // pozostale (jest albo tzw. niedeterminowana dlugosc albo wysoki bit jest zarezerwowany)
                throw new CodingException("Obsługa tej struktury nie jest jeszcze zaimplementowana");
            }

        }

        // By this point valueIndex points at the first value byte and length equals tlv.length -
        // valueIndex, so the copy fills the array exactly.
        byte[] value = new byte[length];
        int i = valueIndex;
        int j = 0;
        while (i < tlv.length) {
            value[j++] = tlv[i++];
        }

        return value;
    }

    /**
     * Metoda zwraca obiekt String zawierajacy wartosci zawarte w obiekcie
     * {@link AttributeValue}
     * Uwzgledniono w niej jawnie atrybuty role, gender, countryOfCitizenship,
     * countryOfResidence oraz placeOfBirth.
     *
     * @param attributeValue - Obiekt klasy {@link AttributeValue}
     * @return tekstowa reprezentacja wartosci atrybutu
     * @throws CodingException jesli nie udalo sie zdekodowac atrybutu roli
     */
    public static String getAttributeValueString(AttributeValue attributeValue) throws CodingException {
        StringBuilder sb = new StringBuilder();
        ObjectID oid = attributeValue.getAttributeType();

        // A Role value is decoded into its name and issuer. If neither is present, the result is
        // an empty string.
        if (oid.equals(Role.oid)) {
            Role role = new Role(attributeValue.toASN1Object());
            GeneralNames gn = role.getRoleAuthority();
            GeneralName roleName = role.getRoleName();
            if (roleName != null) {
                sb.append("Rola: " + roleName.getName().toString() + SystemUtils.LINE_SEPARATOR);
            }
            if (gn != null) {
                sb.append("Wystawca roli: " + gn.toString() + SystemUtils.LINE_SEPARATOR);
            }
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.gender)) {
            // For gender, the cast is not caught, so a value that is not a string throws
            // ClassCastException. Only "M" gets a line separator, and trim at the end removes it
            // anyway.
            ASN1String asn1String = (ASN1String) attributeValue.toASN1Object();
            if (asn1String.getValue().toString()
                    .equalsIgnoreCase("M"))
                sb.append("Mężczyzna" + SystemUtils.LINE_SEPARATOR);
            else if (asn1String.getValue().toString()
                    .equalsIgnoreCase("F"))
                sb.append("Kobieta");
            else
                sb.append("Nieprawidłowa płeć");
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.countryOfCitizenship) || oid.equals(pl.pelritec.procertum.ObjectID.countryOfResidence)) {
            // If the cast fails, the error is logged and the raw ASN.1 text is returned instead of
            // throwing.
            try {
                ASN1String asn1String = (ASN1String) attributeValue.toASN1Object();
                sb.append(asn1String.getValue().toString());
            } catch (Exception e) {
                logger.error("", e);
                sb.append(attributeValue.toASN1Object().toString());
            }
        } else if (oid.equals(pl.pelritec.procertum.ObjectID.placeOfBirth)) {
            try {
                ASN1String asn1String = (ASN1String) attributeValue.toASN1Object();
                sb.append(asn1String.getValue());
            } catch (Exception e) {
                logger.error("", e);
                sb.append(attributeValue.toASN1Object().toString());
            }
        } else {
            ASN1Object obj = attributeValue.toASN1Object();

            if (obj instanceof ASN1String) {
                sb.append(((ASN1String) obj).getValue());
            } else if (obj instanceof GeneralizedTime) {
                sb.append(((GeneralizedTime) obj).getValue().toString());
            } else {
                sb.append(attributeValue.toASN1Object().toString());
            }
        }

        // trim removes the trailing line separators added above.
        return sb.toString().trim();
    }

}
