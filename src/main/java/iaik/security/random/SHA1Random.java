/*
 * Fixes the digest-based generator to SHA-1, so creation draws a 20-byte seed from the default
 * source.
 */
package iaik.security.random;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Random generator based on SHA-1.
 */
public class SHA1Random extends DigestRandom {

  private static final long serialVersionUID = 1L;

  public SHA1Random() {
    super(new SHA1Digest());
  }
}
