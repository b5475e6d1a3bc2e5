/*
 * Implements a MessageDigestSpi that passes every engine call to a MessageDigest chosen at
 * construction. The constructor takes the algorithm name from the subclass and looks up a
 * delegation provider under "MessageDigest." plus that name. It then asks that provider for the
 * digest, or uses the default provider search when none is set. All hashing state lives in the
 * wrapped digest.
 */
package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.XSecProvider;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ProxyMessageDigest is a proxy for a MessageDigest.
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi {

  /**
   * Set once by the constructor and non-null afterwards, since getInstance either returns a digest
   * or throws.
   */
  protected MessageDigest digest_;

  protected abstract String getMessageDigestName();

  protected void engineUpdate(byte[] input, int offset, int length) {
    digest_.update(input, offset, length);
  }

  /**
   * @see java.security.MessageDigestSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte input) {
    digest_.update(input);
  }

  /**
   * @see java.security.MessageDigestSpi#engineReset()
   */
  protected void engineReset() {
    digest_.reset();
  }

  /**
   * @see java.security.MessageDigestSpi#engineGetDigestLength()
   */
  protected int engineGetDigestLength() {
    return digest_.getDigestLength();
  }

  /**
   * @see java.security.MessageDigestSpi#engineDigest(byte[], int, int)
   */
  protected int engineDigest(byte[] buf, int offset, int length)
      throws DigestException
  {
    // Writes the hash into buf from offset and returns the number of bytes written; the wrapped
    // digest is then reset.
    return digest_.digest(buf, offset, length);
  }

  /**
   * @see java.security.MessageDigestSpi#engineDigest()
   */
  protected byte[] engineDigest() {
    return digest_.digest();
  }

  protected ProxyMessageDigest() throws NoSuchProviderException, NoSuchAlgorithmException {
      // Calls the subclass hook while this object is still being constructed, so overrides must
      // not rely on their own fields.
      String digestName = getMessageDigestName();
      // find delegation provider
      String delegationProvider = XSecProvider.getDelegationProvider("MessageDigest."+ digestName);
      if( delegationProvider != null) {
        try {
          digest_ = java.security.MessageDigest.getInstance(digestName, delegationProvider);
        } catch (NoSuchProviderException ex) {
          // A provider that is named but not registered is reported as a missing algorithm, not as
          // a missing provider.
          throw new NoSuchAlgorithmException("MessageDigest." + digestName
              + " delegation provider '" + delegationProvider
              + "' not registered.");
        }
      } else {
        // use default provider
        digest_ = java.security.MessageDigest.getInstance(digestName);
      }
  }

}
