package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPrivateKeySpec;

/**
 * Specification of an ESDH private key: the private value x and the X9.42 domain parameters
 * p, g, q, j and - if known - the seed and the counter of the parameter generation.
 */
public class ESDHPrivateKeySpec extends DHPrivateKeySpec {

  private final BigInteger q;
  private final BigInteger j;
  private final byte[] seed;
  private final int pGenCounter;

  public ESDHPrivateKeySpec(BigInteger x, BigInteger p, BigInteger g, BigInteger q, BigInteger j,
                            byte[] seed, int pGenCounter) {
    super(x, p, g);
    this.q = q;
    this.j = j;
    this.seed = seed;
    this.pGenCounter = pGenCounter;
  }

  public BigInteger getQ() {
    return q;
  }

  public BigInteger getJ() {
    return j;
  }

  public byte[] getSeed() {
    return seed;
  }

  public int getPGenCounter() {
    return pGenCounter;
  }
}
