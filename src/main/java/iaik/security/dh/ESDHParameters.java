package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class represents parameters for the ESDH algorithm.
 *
 */
public class ESDHParameters extends DHParameters {

   /**
    * Prime factor of p-1.
    */
   private BigInteger q;

   /**
    * Optional factor j.
    */
   private BigInteger j;

   /**
    * Optional seed.
    */
   private byte[] seed;

   /**
    * Optional pGenCounter.
    */
   private int pGenCounter;
   
   /**
    * Hashes only p, g and q; objects that differ only in j, seed or counter share a hash, which
    * stays consistent with any equality.
    */
   public int hashCode() {
     return super.p.hashCode() ^ super.g.hashCode() ^ q.hashCode();
   }
   
   /**
    * The toString() method for ESDHParameters.
    *
    * @return the ESDH parameters representation as a String.
    */
   protected String engineToString() {
      StringBuffer buf = new StringBuffer();
      // Unlike the spec's toString, this prints decimal values and adds no newline after q, j or
      // the seed; the seed shows as an array reference, not its bytes.
      buf.append("p: " + super.p + "\n");
      buf.append("g: " + super.g + "\n");
      buf.append("q: " + q.toString());
      if (j != null) {
         buf.append("j: " + j.toString());
      }
      if (seed != null) {
        buf.append("seed: " + seed.toString());
        buf.append("pgenCounter: " + pGenCounter);
      }
      return buf.toString();
   }

   /**
    * Initialize the parameters with the given ASN.1 encoded parameters. The ASN.1 encoded
    * parameters are as follows:<BR>
    * <PRE>
    *
    *      SEQUENCE {
    *          p        INTEGER,
    *          g        INTEGER,
    *          q        INTEGER,
    *          j        INTEGER OPTIONAL,
    *          SEQUENCE {
    *             seed         BIT STRING,
    *             pgenCounter  INTEGER
    *          } OPTIONAL
    *        }
    *
    * </PRE>
    * @param ASN1EncodedParameters the ASN.1 encoded parameters.
    * @param format the format, which is ignored, in this case
    * @throws IOException if ASN1EncodedParameters cannot be decoded to a valid parameter.
    */
   protected void engineInit(byte[] ASN1EncodedParameters, String format)
      throws java.io.IOException
   {
      engineInit(ASN1EncodedParameters);
   }

   /**
    * Initialize the parameters with the given ASN.1 encoded parameters. The ASN.1 encoded
    * parameters are as follows:<BR>
    * <PRE>
    *
    *      SEQUENCE {
    *          p        INTEGER,
    *          g        INTEGER,
    *          q        INTEGER,
    *          j        INTEGER OPTIONAL,
    *          SEQUENCE {
    *             seed         BIT STRING,
    *             pgenCounter  INTEGER
    *          } OPTIONAL
    *        }
    *
    * </PRE>
    * @param ASN1encodedParameters the ASN.1 encoded parameters.
    * @throws IOException if ASN1encodedParameters cannot be decoded to a valid parameter.
    */
   protected void engineInit(byte[] ASN1encodedParameters)
       throws IOException {
      try {
         ASN1 parameters = new ASN1(ASN1encodedParameters);
         super.p = (BigInteger) parameters.getComponentAt(0).getValue();
         super.g = (BigInteger) parameters.getComponentAt(1).getValue();
         q = (BigInteger) parameters.getComponentAt(2).getValue();
         // Components after q are read by type: an INTEGER is taken as j and a SEQUENCE as {seed,
         // pgenCounter}, so the order of the optional fields does not matter here. A repeated
         // field overwrites the earlier one.
         for (int i=0; i<(parameters.countComponents()-3); i++) {
            if (parameters.getComponentAt(i+3) instanceof iaik.asn1.INTEGER) {
               j = (BigInteger) parameters.getComponentAt(i+3).getValue();
            }
            if (parameters.getComponentAt(i+3) instanceof iaik.asn1.SEQUENCE) {
               SEQUENCE sequence = (SEQUENCE) parameters.getComponentAt(i+3);
               this.seed = (byte[]) sequence.getComponentAt(0).getValue();
               // intValue keeps only the low 32 bits, so a counter above Integer.MAX_VALUE is
               // silently truncated.
               this.pGenCounter = ((BigInteger) sequence.getComponentAt(1).getValue()).intValue();         
            }
         }
      }catch (CodingException ex) {
         throw new IOException("Decoding error. " + ex.toString());
      }
   }

   /**
    * Initialize the parameters with the given parameters.
    * @param params the parameter object.
    * @throws InvalidParameterSpecException if params is not an instance of ESDHParameterSpec.
    */
   protected void engineInit(AlgorithmParameterSpec params) 
   throws InvalidParameterSpecException
   {
      if (params instanceof ESDHParameterSpec) {
          super.p = ((ESDHParameterSpec) params).getP();
          super.g = ((ESDHParameterSpec) params).getG();
          q = ((ESDHParameterSpec) params).getQ();
          j = ((ESDHParameterSpec) params).getJ();
          // getSeed already returns a copy, so later changes to the passed spec do not affect
          // these parameters.
          seed = ((ESDHParameterSpec) params).getSeed();
          pGenCounter = ((ESDHParameterSpec) params).getPGenCounter();
      } else {
         throw new InvalidParameterSpecException
            ("Parameter must be ESDHParameterSpec.");
      }
   }

   /**
    * Returns a (transparent) specification of the ESDH parameters.
    * @param parameterSpec the specification class in which the parameters should be returned. It
    * must be ESDHParameterSpec (or a subclass of it).
    * @return the parameter specification.
    * @throws InvalidParameterSpecException if the parameters cannot be converted to the given class.
    */
   protected AlgorithmParameterSpec engineGetParameterSpec(Class parameterSpec) throws InvalidParameterSpecException
   {
      ESDHParameterSpec params = new ESDHParameterSpec(super.p, super.g, this.q, this.j, this.seed, this.pGenCounter);
      // Accepts ESDHParameterSpec or any class it is assignable from, such as DHParameterSpec or
      // AlgorithmParameterSpec; a subclass is rejected despite the javadoc.
      if (parameterSpec.isAssignableFrom(params.getClass())) {
         return params;
      }
      throw new InvalidParameterSpecException
            ("Can not convert to class "+ parameterSpec.getName());
   }

   /**
    * Gets the ASN.1 encoded parameters.
    * @param format maybe a String, representing the output format.
    * This is ignored.
    * @return the encoded parameters.
    * @throws IOException if the parameters cannot be encoded.
    */
   protected byte[] engineGetEncoded(String format)
      throws IOException {
      return engineGetEncoded();
   }

   /**
    * Gets the ASN.1 encoded parameters in the default format.
    * @return the encoded parameters.
    * @throws IOException if the parameters cannot be encoded.
    */
   protected byte[] engineGetEncoded()
       throws IOException {
      ConstructedType sequence = new SEQUENCE();
      sequence.addComponent(new INTEGER(super.p));
      sequence.addComponent(new INTEGER(super.g));
      sequence.addComponent(new INTEGER(this.q));
      // The encoding order is p, g, q, optional j, then the optional seed sequence; the counter is
      // written only when a seed exists.
      if (this.j != null) sequence.addComponent(new INTEGER(this.j));
      if (this.seed != null) {
         ConstructedType sequence2 = new SEQUENCE();
         sequence2.addComponent(new BIT_STRING(this.seed));
         sequence2.addComponent(new INTEGER(this.pGenCounter));
         sequence.addComponent(sequence2);
      }
      try {
         return (new ASN1(sequence)).toByteArray();
      }catch (CodingException ex){
         throw new IOException("Encoding error. " + ex.toString());
      }
   }
}
