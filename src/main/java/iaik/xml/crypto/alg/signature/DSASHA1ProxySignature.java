/*
 * Adapts a DSA Signature to a fixed 40 byte form, where the 20 byte r is followed by the 20 byte
 * s. The delegate from ProxySignature instead works with a DER SEQUENCE of two INTEGERs. Verifying
 * splits the input and re-encodes it before passing it on. Signing decodes the delegate's DER
 * output and packs r and s back into 40 bytes.
 */
package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

public class DSASHA1ProxySignature extends ProxySignature {

    public DSASHA1ProxySignature()
      throws java.security.NoSuchProviderException,
             java.security.NoSuchAlgorithmException
    {
        super();
    }

    /**
     * Method getSignatureName
     *
     *
     * @return a String representing the signature name
     *
     */
    protected String getSignatureName() {
        return "DSA";
    }

    /**
     * Converts the 40 byte r || s signature into a DER encoded
     * SEQUENCE of two INTEGERs before verifying it.
     */
    protected boolean engineVerify(byte[] sigBytes)
      throws java.security.SignatureException {

        // Any other length is rejected before decoding, so the copies below can rely on exactly
        // two 20 byte halves.
        if(sigBytes.length != 40)
            throw new SignatureException(
              "Specified signature does not consist of exactly 40 bytes."
            );

        // leading zero byte keeps r and s positive
        byte[] rBytes = new byte[21];
        byte[] sBytes = new byte[21];
        System.arraycopy(sigBytes, 0, rBytes, 1, 20);
        System.arraycopy(sigBytes, 20, sBytes, 1, 20);
        BigInteger r = new BigInteger(rBytes);
        BigInteger s = new BigInteger(sBytes);

        // The SEQUENCE holds r first and s second, the same order as the halves in the input.
        ConstructedType unencodedSignature = new SEQUENCE();
        unencodedSignature.addComponent(new INTEGER(r));
        unencodedSignature.addComponent(new INTEGER(s));

        byte[] derEncodedSignature;

        try {
            derEncodedSignature =
              (new ASN1(unencodedSignature)).toByteArray();
        }
        catch(CodingException ce) {
            // Encoding failures surface as a SignatureException that keeps only the message.
            throw new SignatureException(ce.getMessage());
        }

        return super.engineVerify(derEncodedSignature);
    }

    /**
     * Converts the DER encoded signature into the 40 byte r || s form.
     */
    protected byte[] engineSign()
      throws java.security.SignatureException {

        byte[] derEncodedSignature = super.engineSign(); 

        INTEGER r, s;

        try {
            ASN1 unencodedSignature = new ASN1(derEncodedSignature);
            r = (INTEGER) unencodedSignature.getComponentAt(0);
            s = (INTEGER) unencodedSignature.getComponentAt(1);
        }
        catch(CodingException ce) {
            throw new SignatureException(ce.getMessage());
        }

        // toByteArray gives two's complement bytes: 21 bytes when the top bit of a 20 byte value
        // is set, or fewer than 20 when its leading bytes are zero.
        byte[] rBytes = ((BigInteger) r.getValue()).toByteArray();
        byte[] sBytes = ((BigInteger) s.getValue()).toByteArray();

        rBytes = removeSignumAndAlign20(rBytes);
        sBytes = removeSignumAndAlign20(sBytes); 

        byte[] result = new byte[40];
        System.arraycopy(rBytes, 0, result, 0, 20);
        System.arraycopy(sBytes, 0, result, 20, 20);

        return result;
    }

    // local methods
    protected byte[] removeSignumAndAlign20(byte[] input) {

        // Right-aligns a value into 20 bytes. A 21 byte input drops its leading sign byte, and a
        // shorter input is padded on the left with zeros; for example, a 19 byte r lands at
        // offsets 1 to 19.
        byte[] result = new byte[20];
        Arrays.fill(result, (byte)0);

        if(input.length == 21) { // signum present
            System.arraycopy(input, 1, result, 0, 20);
        }
        else {
            System.arraycopy(input, 0, result, 20 - input.length,
              input.length); 
        }

        return result;
    }
}
