package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Kodowanie Base64 (RFC 2045, bez podzialu na linie). Dekodowanie pomija znaki spoza alfabetu,
 * np. konce linii.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(data), java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * Reads the stream to its end (without closing it) and encodes its content.
     */
    public static String encode(InputStream in) throws IOException {
        return encode(IOUtils.toByteArray(in));
    }

    public static byte[] decode(String data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data);
    }

    /**
     * Decodes the text and writes the bytes to the stream (which stays open).
     */
    public static void decode(String data, OutputStream out) throws IOException {
        out.write(decode(data));
    }
}
