// Replacement of the absent toolkit class iaik.utils.Util, written from its callers in this tree.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Miscellaneous static helpers: hex and ASCII conversions, Base64, arrays and vectors,
 * certificate chains, key decoding.
 */
public final class Util {

    private Util() {
    }

    // ------------------------------------------------------------------ hex / text

    /** Returns the bytes as hex, separated by ':', e.g. "0a:1b:ff". */
    public static String toString(byte[] b) {
        if (b == null) {
            return "null";
        }
        return toString(b, 0, b.length);
    }

    /** Returns len bytes from off as hex, separated by ':' (as many as the array holds). */
    public static String toString(byte[] b, int off, int len) {
        if (b == null) {
            return "null";
        }
        int end = Math.min(b.length, off + len);
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < end; i++) {
            if (i > off) {
                sb.append(':');
            }
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Parses a hex string (optionally with ':', ' ' or '-' between the bytes) into bytes.
     *
     * @throws NumberFormatException if the string holds other characters
     */
    public static byte[] toByteArray(String hex) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (c == ':' || c == ' ' || c == '-' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            if (Character.digit(c, 16) < 0) {
                throw new NumberFormatException("Invalid hex character '" + c + "' in " + hex);
            }
            digits.append(c);
        }
        if (digits.length() % 2 != 0) {
            digits.insert(0, '0');
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4)
                | Character.digit(digits.charAt(2 * i + 1), 16));
        }
        return result;
    }

    public static byte[] toASCIIBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String toASCIIString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    public static String toASCIIString(byte[] b) {
        return toASCIIString(b, 0, b.length);
    }

    /** Base64 encodes the data in lines of 76 characters separated by CRLF. */
    public static byte[] Base64Encode(byte[] data) {
        return java.util.Base64.getMimeEncoder().encode(data);
    }

    /**
     * Decodes Base64 data, ignoring line breaks and other characters outside the alphabet.
     */
    public static byte[] Base64Decode(byte[] data) throws Base64Exception {
        try {
            return java.util.Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException ex) {
            throw new Base64Exception(ex.getMessage());
        }
    }

    // ------------------------------------------------------------------ arrays / streams

    public static int calculateHashCode(byte[] b) {
        return Arrays.hashCode(b);
    }

    /**
     * Copies the rest of the input stream to the output stream, using the given buffer
     * (a new one if null).
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (buffer == null || buffer.length == 0) {
            buffer = new byte[8192];
        }
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Returns a copy of the array with the new length (same component type). */
    public static Object resizeArray(Object array, int newSize) {
        Object result = Array.newInstance(array.getClass().getComponentType(), newSize);
        System.arraycopy(array, 0, result, 0, Math.min(Array.getLength(array), newSize));
        return result;
    }

    public static Vector getVector(Object[] array) {
        Vector v = new Vector();
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                v.addElement(array[i]);
            }
        }
        return v;
    }

    public static Object[] toArray(Vector v) {
        Object[] result = new Object[v.size()];
        v.copyInto(result);
        return result;
    }

    /** Returns the elements in an array of the given component type. */
    public static Object[] toArray(Vector v, Class componentType) {
        Object[] result = (Object[]) Array.newInstance(componentType, v.size());
        v.copyInto(result);
        return result;
    }

    // ------------------------------------------------------------------ keys / certificates

    /**
     * Builds a key from its encoding: a SecretKeySpec for Cipher.SECRET_KEY, else an X.509
     * (public) or PKCS#8 (private) encoded key through the KeyFactory of the algorithm.
     */
    public static Key decodeKey(int keyType, String algorithm, byte[] encoded)
        throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            switch (keyType) {
            case Cipher.SECRET_KEY:
                return new SecretKeySpec(encoded, algorithm);
            case Cipher.PUBLIC_KEY:
                return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
            case Cipher.PRIVATE_KEY:
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            default:
                throw new InvalidKeyException("Unknown key type: " + keyType);
            }
        } catch (InvalidKeySpecException ex) {
            throw new InvalidKeyException("Cannot decode key: " + ex.getMessage());
        }
    }

    /**
     * Converts JCA certificates to toolkit certificates (instances of the toolkit class are kept).
     */
    public static X509Certificate[] convertCertificateChain(java.security.cert.X509Certificate[] certs)
        throws CertificateException {
        if (certs == null) {
            return null;
        }
        X509Certificate[] result = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            if (certs[i] instanceof X509Certificate) {
                result[i] = (X509Certificate) certs[i];
            } else {
                result[i] = new X509Certificate(certs[i].getEncoded());
            }
        }
        return result;
    }

    /**
     * Orders the certificates into a chain: the end entity certificate (the one that issued
     * none of the others) first, each followed by its issuer. With <code>reverse</code> the
     * root comes first.
     *
     * @return the ordered chain, or null if the certificates do not form a single chain
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean reverse) {
        if (certs == null || certs.length == 0) {
            return null;
        }
        int n = certs.length;
        X509Certificate leaf = null;
        for (int i = 0; i < n; i++) {
            boolean issuesOther = false;
            for (int j = 0; j < n; j++) {
                if (i != j && isIssuer(certs[i], certs[j])) {
                    issuesOther = true;
                    break;
                }
            }
            if (!issuesOther) {
                if (leaf != null) {
                    return null;
                }
                leaf = certs[i];
            }
        }
        if (leaf == null) {
            return null;
        }
        X509Certificate[] chain = new X509Certificate[n];
        boolean[] used = new boolean[n];
        chain[0] = leaf;
        for (int i = 0; i < n; i++) {
            if (certs[i] == leaf) {
                used[i] = true;
                break;
            }
        }
        for (int k = 1; k < n; k++) {
            X509Certificate current = chain[k - 1];
            int next = -1;
            for (int j = 0; j < n; j++) {
                if (!used[j] && isIssuer(certs[j], current)) {
                    next = j;
                    break;
                }
            }
            if (next < 0) {
                return null;
            }
            used[next] = true;
            chain[k] = certs[next];
        }
        if (reverse) {
            for (int i = 0; i < n / 2; i++) {
                X509Certificate t = chain[i];
                chain[i] = chain[n - 1 - i];
                chain[n - 1 - i] = t;
            }
        }
        return chain;
    }

    private static boolean isIssuer(X509Certificate issuer, X509Certificate subject) {
        if (issuer == subject) {
            return false;
        }
        if (!issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal())) {
            return false;
        }
        // self-issued certificates do not issue other certificates of the set
        return !subject.getSubjectX500Principal().equals(subject.getIssuerX500Principal())
            || !issuer.getSubjectX500Principal().equals(subject.getSubjectX500Principal());
    }
}
