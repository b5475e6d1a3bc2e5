// Replacement of the absent toolkit class iaik.security.md.SHA, written from its callers in this tree.
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The SHA-1 message digest.
 */
public class SHA extends MessageDigest implements Cloneable {

  private SHA1Digest digest = new SHA1Digest();

  public SHA() {
    super("SHA");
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
    SHA copy = (SHA) super.clone();
    copy.digest = new SHA1Digest(digest);
    return copy;
  }
}
