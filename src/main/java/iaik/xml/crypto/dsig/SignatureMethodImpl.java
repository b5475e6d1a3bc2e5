/*
 * Represents a ds:SignatureMethod and signs or verifies canonicalized octets with it. isHMAC
 * decides by the Algorithm URI whether a JCA Mac or a JCA Signature is used; either is looked up
 * by the URI string itself and fed the stream in 1024-byte chunks. For HMAC, an output length from
 * an HMACParameterSpec truncates the computed value when signing and is checked before the
 * comparison when verifying. The unmarshalling constructor converts params_ into spec_ so that
 * hmacOutputLength can see that length later.
 */
package iaik.xml.crypto.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * The ds:SignatureMethod element. Signature values are computed with the JCA Signature (or, for
 * HMAC methods, Mac) registered under the algorithm URI.
 */
public class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod {

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public String getLocalName() {
        return "SignatureMethod";
    }

    private boolean isHMAC() {
        // An Algorithm URI containing '#hmac-' selects the Mac path; every other URI goes to
        // Signature.
        return algorithm_.toString().indexOf("#hmac-") >= 0;
    }

    /**
     * -1 means no output length was given, so the full MAC value is used.
     */
    private int hmacOutputLength() {
        if (spec_ instanceof HMACParameterSpec) {
            return ((HMACParameterSpec) spec_).getOutputLength();
        }
        return -1;
    }

    /**
     * Computes the signature value of the given (canonicalized) data.
     */
    public byte[] calculateSignatureValue(Key key, InputStream data) throws IOException,
            XMLSignatureException {
        try {
            if (isHMAC()) {
                Mac mac = Mac.getInstance(algorithm_.toString());
                mac.init(key);
                byte[] buf = new byte[1024];
                int n;
                while ((n = data.read(buf)) != -1) {
                    mac.update(buf, 0, n);
                }
                byte[] value = mac.doFinal();
                int bits = hmacOutputLength();
                // Truncates only when the requested length is shorter than the MAC, keeping
                // leading whole bytes; for a 32-byte HMAC-SHA256 value, 160 bits keep (160+7)/8 =
                // 20 bytes and 100 bits keep 13.
                if (bits > 0 && bits < value.length * 8) {
                    byte[] truncated = new byte[(bits + 7) / 8];
                    System.arraycopy(value, 0, truncated, 0, truncated.length);
                    value = truncated;
                }
                return value;
            }
            // The Signature path signs only with a private key; any other key is rejected before
            // the JCA lookup.
            if (!(key instanceof PrivateKey)) {
                throw new XMLSignatureException("Signing with " + algorithm_
                    + " requires a private key.");
            }
            Signature sig = Signature.getInstance(algorithm_.toString());
            sig.initSign((PrivateKey) key);
            byte[] buf = new byte[1024];
            int n;
            while ((n = data.read(buf)) != -1) {
                sig.update(buf, 0, n);
            }
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException("Calculating the signature value failed: "
                + e.getMessage(), e);
        }
    }

    /**
     * Checks the signature value of the given (canonicalized) data.
     */
    public boolean validateSignatureValue(Key key, byte[] signatureValue, InputStream data)
            throws IOException, XMLSignatureException {
        try {
            if (isHMAC()) {
                Mac mac = Mac.getInstance(algorithm_.toString());
                mac.init(key);
                byte[] buf = new byte[1024];
                int n;
                while ((n = data.read(buf)) != -1) {
                    mac.update(buf, 0, n);
                }
                byte[] value = mac.doFinal();
                int bits = hmacOutputLength();
                // Expected length is the output length rounded up to whole bytes, or the full MAC
                // length when none was given.
                int len = bits > 0 ? (bits + 7) / 8 : value.length;
                // Rejects a value of the wrong length, a length above the MAC, and an output
                // length under 80 bits or under half the MAC; for a 32-byte value the bound is
                // max(80, 128) = 128, so 128 bits pass and 120 fail.
                if (signatureValue.length != len || len > value.length
                        || (bits > 0 && bits < Math.max(80, value.length * 4))) {
                    return false;
                }
                byte[] truncated = new byte[len];
                System.arraycopy(value, 0, truncated, 0, len);
                // Compares only the leading len bytes of the computed MAC with the given value.
                return MessageDigest.isEqual(truncated, signatureValue);
            }
            if (!(key instanceof PublicKey)) {
                throw new XMLSignatureException("Validating with " + algorithm_
                    + " requires a public key.");
            }
            Signature sig = Signature.getInstance(algorithm_.toString());
            sig.initVerify((PublicKey) key);
            byte[] buf = new byte[1024];
            int n;
            while ((n = data.read(buf)) != -1) {
                sig.update(buf, 0, n);
            }
            return sig.verify(signatureValue);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException("Validating the signature value failed: "
                + e.getMessage(), e);
        }
    }

    /**
     * Unmarshals a ds:SignatureMethod element.
     */
    public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }
        unmarshal(context);
        // Without an Algorithm no Mac or Signature can be chosen, so unmarshalling fails.
        if (algorithm_ == null) {
            throw new MarshalException("The SignatureMethod element has no Algorithm attribute.");
        }
        if (params_ != null) {
            try {
                // Converting the parameters up front makes an HMAC output length available to
                // hmacOutputLength; a spec that cannot be converted fails unmarshalling.
                spec_ = params_.getParameterSpec(SignatureMethodParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new MarshalException(e);
            }
        }
    }

    /**
     * Creates a signature method for signing.
     */
    public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        super(algorithm, params);
    }
}
