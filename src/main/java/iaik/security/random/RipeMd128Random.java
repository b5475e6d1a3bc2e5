/*
 * Fixes the digest-based generator to RIPEMD-128, so creation draws a 16-byte seed from the
 * default source.
 */
package iaik.security.random;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;

/**
 * Random generator based on RIPEMD-128.
 */
public class RipeMd128Random extends DigestRandom {

  private static final long serialVersionUID = 1L;

  public RipeMd128Random() {
    super(new RIPEMD128Digest());
  }
}
