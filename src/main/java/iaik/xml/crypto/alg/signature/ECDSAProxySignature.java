/*
 * Adapts an ECDSA Signature to the plain r || s form, where r and s are unsigned big-endian values
 * of equal length. The delegate from ProxySignature exchanges DER SEQUENCEs of two INTEGERs
 * instead. Verifying halves the input and re-encodes it as DER. Signing decodes the delegate's DER
 * and left-pads the shorter of r and s so both halves have the same width. Subclasses change only
 * the algorithm name given to the delegate.
 */
package iaik.xml.crypto.alg.signature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.SignatureException;

public class ECDSAProxySignature extends ProxySignature {

    public ECDSAProxySignature()
      throws java.security.NoSuchProviderException,
             java.security.NoSuchAlgorithmException
    {
        super();
    }

    /**
     * Drops the single leading zero that toByteArray adds as a sign byte, so a 32 byte value
     * stored in 33 bytes comes back as 32 bytes. A zero value gives an empty array, and null
     * returns null.
     */
    static public byte[] unsignedBigIntergerToByteArray(BigInteger bi) {
        if(bi == null) return null;
        byte[] tmp = bi.toByteArray();
        // strip the leading sign byte
        if(tmp.length > 0 && tmp[0] == (byte)0) {
            byte[] result = new byte[tmp.length - 1];
            System.arraycopy(tmp, 1, result, 0, result.length);
            return result;
        }
        return tmp;
    }

    /**
     * Method getSignatureName
     *
     *
     * @return a String representing the signature name
     *
     */
    protected String getSignatureName() {
        return "ECDSA";
    }

    /**
     * Converts the r || s signature into a DER encoded SEQUENCE of
     * two INTEGERs before verifying it.
     */
    protected boolean engineVerify(byte[] sigBytes)
      throws java.security.SignatureException {

        // The length is halved before the parity check but is only used after any odd length has
        // been rejected.
        int l = sigBytes.length / 2;

        if(sigBytes.length % 2 != 0)
            throw new SignatureException(
              "Specified ECDSA signature (r || s) does not consist of "
              + "an even number of bytes, wich is necessary to seperate "
              + "r and s."
            );

        byte[] rBytes = new byte[l];
        byte[] sBytes = new byte[l]; 
        System.arraycopy(sigBytes, 0, rBytes, 0, rBytes.length);
        System.arraycopy(sigBytes, l, sBytes, 0, sBytes.length);
        // Signum 1 reads each half as unsigned, so a set top bit in a half does not make the value
        // negative.
        BigInteger r = new BigInteger(1, rBytes);
        BigInteger s = new BigInteger(1, sBytes);

        ConstructedType unencodedSignature = new SEQUENCE();
        unencodedSignature.addComponent(new INTEGER(r));
        unencodedSignature.addComponent(new INTEGER(s));

        byte[] derEncodedSignature;

        try {
            derEncodedSignature =
              (new ASN1(unencodedSignature)).toByteArray();
        }
        catch(CodingException ce) {
            throw new SignatureException(ce.getMessage());
        }

        return super.engineVerify(derEncodedSignature);
    }

    /**
     * Converts the DER encoded signature into the r || s form, both
     * values padded to the same length.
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

        BigInteger rBigInteger = (BigInteger) r.getValue();
        BigInteger sBigInteger = (BigInteger) s.getValue();

        byte[] rBytes = unsignedBigIntergerToByteArray(rBigInteger); 
        byte[] sBytes = unsignedBigIntergerToByteArray(sBigInteger); 

        // The wider value sets the half length. For example, a 31 byte r and a 32 byte s give l =
        // 32 and a 64 byte result, with r copied at offset 1 after one zero byte.
        int l = Math.max(rBytes.length, sBytes.length); 

        byte[] result = new byte[2 * l];
        System.arraycopy(rBytes, 0, result, l - rBytes.length,
          rBytes.length);
        System.arraycopy(sBytes, 0, result, 2 * l - sBytes.length,
          sBytes.length);

        return result;
    }
}
