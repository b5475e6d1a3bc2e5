package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * Listener that a SignedDataStream calls while it is encoded: right before the signature values
 * of its SignerInfos are computed and right after. A listener may request further content digests
 * (computed while the content is streamed) and an output stream receiving a copy of the content.
 */
public abstract class SDSEncodeListener {

  /** digest algorithms the content shall be hashed with, or null */
  private AlgorithmID[] digestAlgorithms_;

  /** receives a copy of the content while it is read, or null */
  private OutputStream outputStream_;

  protected SDSEncodeListener() {
  }

  /**
   * Called before the signature values are computed.
   *
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails; encoding is aborted
   */
  protected abstract void beforeComputeSignature(SignedDataStream signedData) throws CMSException;

  /**
   * Called after the signature values are computed, before certificates, CRLs and SignerInfos
   * are added to the encoding.
   *
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails; encoding is aborted
   */
  protected abstract void afterComputeSignature(SignedDataStream signedData) throws CMSException;

  /**
   * Sets the digest algorithms the content shall additionally be hashed with. Must be set
   * before the listener is registered with the SignedDataStream.
   */
  public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms) {
    digestAlgorithms_ = digestAlgorithms;
  }

  public AlgorithmID[] getDigestAlgorithms() {
    return digestAlgorithms_;
  }

  /**
   * Sets the stream that receives a copy of the content while it is read. Must be set before the
   * listener is registered with the SignedDataStream.
   */
  public void setOutputStream(OutputStream outputStream) {
    outputStream_ = outputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream_;
  }
}
