package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * Public key specification for ESDH keys.
 */
public class ESDHPublicKeySpec extends DHPublicKeySpec {

   private int pGenCounter;

   private byte[] seed;

   private BigInteger j;

   private BigInteger q;

   public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g,
                            BigInteger q, byte[] seed, int pGenCounter) {
      super(y, p, g);
      this.q = q;
      // The seed is stored and returned without copying, so the caller and this spec share the
      // array.
      this.seed = seed;
      this.pGenCounter = pGenCounter;
   }

   /**
    * Get the seed for the prime generation for the p parameter.
    * This may be null.
    *
    * @return the prime generation seed.
    * @see #getPGenCounter()
    */
   public byte[] getSeed() {
      return seed;
   }

   /**
    * Get the prime factor q of (p-1).
    *
    * @return the prime factor q.
    */
   public BigInteger getQ() {
      return q;
   }

   /**
    * Get the count value yielding the prime p.
    * This may be ignored, if getSeed returns null.
    *
    * @return the pGenCounter for p.
    * @see #getSeed()
    */
   public int getPGenCounter() {
      return pGenCounter;
   }

   /**
    * This method has no meaning for this class.
    *
    * @return 0.
    */
   public long getL() {
      // Returns long, while ESDHParameterSpec.getL returns int; both are 0.
      return 0L;
   }

   public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g,
                            BigInteger q, BigInteger j, byte[] seed, int pGenCounter) {
      super(y, p, g);
      this.q = q;
      this.j = j;
      this.seed = seed;
      this.pGenCounter = pGenCounter;
   }

   /**
    * Get the factor j. This may be null.
    *
    * @return the factor j.
    */
   public BigInteger getJ() {
      return j;
   }


   /**
    * No seed: getSeed returns null and the counter is 0.
    */
   public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q, BigInteger j) {
      super(y, p, g);
      this.q = q;
      this.j = j;
   }

   public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q) {
      super(y, p, g);
      this.q = q;
   }
}
