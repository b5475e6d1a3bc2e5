/*
 * Wraps a digest-based generator as a SecureRandom. On creation the inner provider seeds it from
 * the default random source plus the current nanosecond time, and then serves output from it.
 * Later seeds are mixed in, and seed requests go to the default source.
 */
package iaik.security.random;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/**
 * A SecureRandom that expands its seed with a message digest (hash-based generator), seeded
 * from the system's entropy source on creation.
 */
class DigestRandom extends SecureRandom {

  private static final long serialVersionUID = 1L;

  DigestRandom(Digest digest) {
    super(new Spi(digest), null);
  }

  private static final class Spi extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    private final DigestRandomGenerator generator;

    Spi(Digest digest) {
      generator = new DigestRandomGenerator(digest);
      // The seed length equals the digest output size, for example 20 bytes for SHA-1.
      generator.addSeedMaterial(SecRandom.getDefault().generateSeed(digest.getDigestSize()));
      generator.addSeedMaterial(System.nanoTime());
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
      // Adds to the existing generator state and never replaces earlier seed material.
      generator.addSeedMaterial(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
      generator.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
      return SecRandom.getDefault().generateSeed(numBytes);
    }
  }
}
