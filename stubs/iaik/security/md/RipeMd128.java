// Replacement of the absent toolkit class iaik.security.md.RipeMd128, written from its callers in this tree.
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;

/**
 * The RIPEMD-128 message digest.
 */
public class RipeMd128 extends MessageDigest implements Cloneable {

  private RIPEMD128Digest digest = new RIPEMD128Digest();

  public RipeMd128() {
    super("RIPEMD128");
  }

  @Override
  protected void engineUpdate(byte input) {
    digest.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    digest.update(input, offset, len);
  }

  @Override
  protected byte[] engineDigest() {
    byte[] out = new byte[digest.getDigestSize()];
    digest.doFinal(out, 0);
    return out;
  }

  @Override
  protected int engineGetDigestLength() {
    return digest.getDigestSize();
  }

  @Override
  protected void engineReset() {
    digest.reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    RipeMd128 copy = (RipeMd128) super.clone();
    copy.digest = new RIPEMD128Digest(digest);
    return copy;
  }
}
