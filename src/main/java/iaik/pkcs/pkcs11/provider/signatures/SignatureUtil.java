package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Util;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * Utility functions for converting signature values between the concatenated
 * R and S form and the DER encoded ASN.1 form.
 */
public abstract class SignatureUtil
{
    /**
     * Protected Constructor.
     */
    protected SignatureUtil() {}

    /**
     * Decodes a DER encoded ASN.1 SEQUENCE containing the two INTEGERs R and S
     * into the concatenated R and S values.
     *
     * @param  derData the DER encoded ASN.1 SEQUENCE containing R and S
     * @param  signatureNumberOfBytes the length of each of R and S in bytes;
     *         if not positive, the length of the longer value is used
     *
     * @return the bytes containing the concatenated R and S values
     *
     * @exception SignatureException if an error occures
     */
    public static byte[] ASN1toRS(byte[] derData, int signatureNumberOfBytes)
    throws SignatureException
    {
      try {
        ASN1 der = new ASN1(derData);

        if(!(der.toASN1Object().isA(ASN.SEQUENCE)))
          throw new SignatureException("Error decoding r and s. The ASN.1 object is no SEQUENCE.");

        int number = der.countComponents();

        if(number != 2)
          throw new SignatureException("Error decoding r and s. The number of components is not 2.");


        ASN1Object r = der.getComponentAt(0);
        ASN1Object s = der.getComponentAt(1);

        BigInteger rValue = (BigInteger)r.getValue();
        BigInteger sValue = (BigInteger)s.getValue();

        byte[] rByteArray = Util.unsignedBigIntergerToByteArray(rValue);
        byte[] sByteArray = Util.unsignedBigIntergerToByteArray(sValue);

        // Build the ECDSA signature from r and s.
        // Add leading zeros if the length of the byte representation is shorter
        // than "signatureNumberOfBytes"
        int elementSize = signatureNumberOfBytes > 0 ? signatureNumberOfBytes : Math.max(rByteArray.length, sByteArray.length);
        byte[] concatenated = new byte[2*elementSize];
        System.arraycopy(rByteArray,0,concatenated,elementSize - rByteArray.length ,rByteArray.length);
        System.arraycopy(sByteArray,0,concatenated,2*elementSize - sByteArray.length ,sByteArray.length);

        return concatenated;

      }
      catch(Exception ex) {
        throw new SignatureException("Error decoding r and s: " + ex.toString());
      }
    }


    /**
     *	Creates a DER encoded ASN.1 SEQUENCE containing the two INTEGERs R and S.
     *
     * @param  rs the bytes containing the concatenated R and S values
     *
     * @return the DER encoded ASN.1 SEQUENCE containing the two INTEGERs R and S.
     *
     * @exception SignatureException if an error occures
     */
    public static byte[] RStoASN1(byte[] rs)
    throws SignatureException
    {
      byte[] rByteArray = new byte[rs.length/2];
      byte[] sByteArray = new byte[rs.length/2];
      System.arraycopy(rs,0,rByteArray,0,rs.length/2);
      System.arraycopy(rs,rs.length/2,sByteArray,0,rs.length/2);

      BigInteger rValue = new BigInteger(1,rByteArray);
      BigInteger sValue = new BigInteger(1,sByteArray);

      ConstructedType der = new SEQUENCE();
      der.addComponent(new INTEGER(rValue));
      der.addComponent(new INTEGER(sValue));

	  try {
		ASN1 temp = new ASN1(der);
		return temp.toByteArray();

      } catch(CodingException cEx){
		throw (new SignatureException("Error encoding r and s: " + cEx.toString()));
      }

    }

}
