// Replacement of the absent toolkit class iaik.utils.RFC2253NameParser, written from its callers in this tree.
package iaik.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Vector;

/**
 * Parses the string form of a distinguished name (RFC 2253; ';' is accepted as separator and
 * spaces around separators are ignored, as RFC 1779 allows).
 */
public class RFC2253NameParser {

    private final String input;

    private int pos;

    public RFC2253NameParser(String name) {
        this.input = (name == null) ? "" : name;
    }

    /**
     * Parses the name.
     *
     * @return the name, with its RDNs in encoding order (the last RDN of the string first)
     * @throws RFC2253NameParserException if the string is no valid distinguished name
     */
    public Name parse() throws RFC2253NameParserException {
        pos = 0;
        Vector rdns = new Vector();
        skipSpaces();
        if (pos < input.length()) {
            while (true) {
                rdns.addElement(parseRDN());
                skipSpaces();
                if (pos >= input.length()) {
                    break;
                }
                char c = input.charAt(pos);
                if (c != ',' && c != ';') {
                    throw error("',' expected");
                }
                pos++;
                skipSpaces();
            }
        }
        Name name = new Name();
        for (int i = rdns.size() - 1; i >= 0; i--) {
            name.addRDN((RDN) rdns.elementAt(i));
        }
        return name;
    }

    private RFC2253NameParserException error(String message) {
        return new RFC2253NameParserException(message + " at position " + pos + " in \"" + input + "\"");
    }

    private void skipSpaces() {
        while (pos < input.length() && input.charAt(pos) == ' ') {
            pos++;
        }
    }

    private RDN parseRDN() throws RFC2253NameParserException {
        RDN rdn = new RDN();
        while (true) {
            rdn.addAVA(parseAVA());
            skipSpaces();
            if (pos < input.length() && input.charAt(pos) == '+') {
                pos++;
                skipSpaces();
                continue;
            }
            return rdn;
        }
    }

    private AVA parseAVA() throws RFC2253NameParserException {
        int start = pos;
        while (pos < input.length() && input.charAt(pos) != '=') {
            char c = input.charAt(pos);
            if (c == ',' || c == ';' || c == '+') {
                break;
            }
            pos++;
        }
        if (pos >= input.length() || input.charAt(pos) != '=') {
            throw error("'=' expected");
        }
        String keyword = input.substring(start, pos).trim();
        pos++;
        ObjectID type;
        try {
            type = AVA_TYPES.typeFor(keyword);
        } catch (NumberFormatException ex) {
            throw error("Invalid attribute type \"" + keyword + "\"");
        }
        if (type == null) {
            throw error("Unknown attribute type \"" + keyword + "\"");
        }
        skipSpaces();
        if (pos < input.length() && input.charAt(pos) == '#') {
            pos++;
            int hs = pos;
            while (pos < input.length() && Character.digit(input.charAt(pos), 16) >= 0) {
                pos++;
            }
            String hex = input.substring(hs, pos);
            if (hex.length() == 0 || hex.length() % 2 != 0) {
                throw error("Invalid hex value");
            }
            byte[] der = new byte[hex.length() / 2];
            for (int i = 0; i < der.length; i++) {
                der[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            try {
                ASN1Object value = DerCoder.decode(der);
                return new AVA(type, value);
            } catch (CodingException ex) {
                throw error("Invalid DER value: " + ex.getMessage());
            }
        }
        String value;
        if (pos < input.length() && input.charAt(pos) == '"') {
            pos++;
            value = readValue(true);
            if (pos >= input.length() || input.charAt(pos) != '"') {
                throw error("'\"' expected");
            }
            pos++;
        } else {
            value = readValue(false);
        }
        return new AVA(type, value);
    }

    /** Reads a string value, resolving escapes; unescaped trailing spaces are dropped. */
    private String readValue(boolean quoted) throws RFC2253NameParserException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int keep = 0;
        while (pos < input.length()) {
            char c = input.charAt(pos);
            if (quoted ? c == '"' : (c == ',' || c == ';' || c == '+')) {
                break;
            }
            if (!quoted && (c == '"' || c == '<' || c == '>')) {
                throw error("Character '" + c + "' must be escaped");
            }
            if (c == '\\') {
                pos++;
                if (pos >= input.length()) {
                    throw error("Incomplete escape");
                }
                char e = input.charAt(pos);
                int hi = Character.digit(e, 16);
                if (hi >= 0 && pos + 1 < input.length() && Character.digit(input.charAt(pos + 1), 16) >= 0) {
                    bytes.write(hi * 16 + Character.digit(input.charAt(pos + 1), 16));
                    pos += 2;
                } else {
                    byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    bytes.write(b, 0, b.length);
                    pos++;
                }
                keep = bytes.size();
                continue;
            }
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            if (Character.isHighSurrogate(c) && pos + 1 < input.length()) {
                b = input.substring(pos, pos + 2).getBytes(StandardCharsets.UTF_8);
                pos++;
            }
            bytes.write(b, 0, b.length);
            if (c != ' ' || quoted) {
                keep = bytes.size();
            }
            pos++;
        }
        byte[] all = bytes.toByteArray();
        return new String(all, 0, keep, StandardCharsets.UTF_8);
    }

    /** Access to the keyword table of AVA. */
    private static final class AVA_TYPES {
        static ObjectID typeFor(String keyword) {
            String k = keyword.trim();
            if (k.toUpperCase(Locale.US).startsWith("OID.")) {
                k = k.substring(4);
            }
            if (k.length() > 0 && Character.isDigit(k.charAt(0))) {
                return new ObjectID(k);
            }
            return AVA.getTypeForKeyword(k);
        }
    }
}
