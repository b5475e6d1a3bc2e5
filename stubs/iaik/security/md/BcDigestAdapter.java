// Shared part of the replacements of the absent toolkit digests in this package (SHA, RipeMd128).
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Memoable;

/**
 * A MessageDigest computed by a Bouncy Castle digest.
 */
abstract class BcDigestAdapter extends MessageDigest implements Cloneable {

  private Digest digest;

  BcDigestAdapter(String algorithm, Digest digest) {
    super(algorithm);
    this.digest = digest;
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
    BcDigestAdapter copy = (BcDigestAdapter) super.clone();
    copy.digest = (Digest) ((Memoable) digest).copy();
    return copy;
  }
}
