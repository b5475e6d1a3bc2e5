package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * A source of digests of a content, e.g. a SignedData whose content is hashed while it is read.
 */
public interface ContentDigestSource {

  /**
   * Returns the digest value of the content for the given digest algorithm.
   *
   * @param digestAlgorithm the digest algorithm
   * @return the digest value
   * @exception NoSuchAlgorithmException if no digest is computed for the given algorithm
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;
}
