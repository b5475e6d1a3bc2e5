package iaik.security.dh;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;

/**
 * Generates Diffie-Hellman domain parameters as described in X9.42: a prime p of the requested
 * size, a prime q dividing p - 1, a generator g of the order-q subgroup, j = (p - 1) / q and the
 * seed and counter of the generation (the FIPS 186 method). Subclasses turn the values into
 * their parameter type through {@link #createParameters}.
 */
public class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {

  private int primeSize = 1024;
  private int exponentSize;
  private SecureRandom random;

  public DHParameterGenerator() {
  }

  @Override
  protected void engineInit(int size, SecureRandom random) {
    if (size < 512 || size % 64 != 0 || (size > 1024 && size != 2048 && size != 3072)) {
      throw new InvalidParameterException("Prime size must be a multiple of 64 from 512 to 1024, or 2048 or 3072.");
    }
    this.primeSize = size;
    this.exponentSize = 0;
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(genParamSpec instanceof DHGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Parameters must be a DHGenParameterSpec.");
    }
    DHGenParameterSpec spec = (DHGenParameterSpec) genParamSpec;
    try {
      engineInit(spec.getPrimeSize(), random);
    } catch (InvalidParameterException ex) {
      throw new InvalidAlgorithmParameterException(ex.getMessage());
    }
    this.exponentSize = spec.getExponentSize();
  }

  @Override
  protected AlgorithmParameters engineGenerateParameters() {
    if (random == null) {
      random = new SecureRandom();
    }
    DSAParametersGenerator gen;
    if (primeSize <= 1024) {
      gen = new DSAParametersGenerator();
      gen.init(primeSize, 80, random);
    } else {
      gen = new DSAParametersGenerator(new SHA256Digest());
      gen.init(new DSAParameterGenerationParameters(primeSize, primeSize >= 3072 ? 256 : 224, 80, random));
    }
    DSAParameters params = gen.generateParameters();
    BigInteger p = params.getP();
    BigInteger q = params.getQ();
    BigInteger j = p.subtract(BigInteger.ONE).divide(q);
    DSAValidationParameters validation = params.getValidationParameters();
    byte[] seed = (validation == null) ? null : validation.getSeed();
    int counter = (validation == null) ? 0 : validation.getCounter();
    return createParameters(p, params.getG(), q, j, seed, counter, exponentSize);
  }

  /**
   * Builds the parameter object from the generated values; here plain DH parameters (p, g, L).
   *
   * @param L the private value length in bits, 0 if not given
   */
  AlgorithmParameters createParameters(BigInteger p, BigInteger g, BigInteger q, BigInteger j,
                                       byte[] seed, int pGenCounter, int L) {
    try {
      AlgorithmParameters algParams = AlgorithmParameters.getInstance("DH");
      algParams.init(new DHParameterSpec(p, g, L));
      return algParams;
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
  }
}
