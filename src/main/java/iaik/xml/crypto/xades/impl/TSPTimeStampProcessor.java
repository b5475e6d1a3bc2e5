/*
 * Gives the transport subclasses their two-step preparation. A subclass's timeStamp first calls
 * calculateMessageImprint on the data, then passes the result to createTimeStampReq and sends the
 * request by its own means. The class holds no fields, so these helpers can run any number of
 * times.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.OctetStreamData;

/**
 * Shared request building and SHA-256 imprint hashing for the transport-specific time-stamp
 * processors.
 */
public abstract class TSPTimeStampProcessor implements TimeStampProcessor {
  
  public abstract TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;

  protected TimeStampReq createTimeStampReq(MessageImprint messageImprint) {
    if (messageImprint == null) {
      throw new NullPointerException("Argument 'messageImprint' must not be null");
    }
    TimeStampReq request = new TimeStampReq(messageImprint);
    // Setting certReq asks the server to include its certificate in the token, so the token can be
    // checked without fetching that certificate separately.
    request.setCertReq(true);
    return request;
  }


  protected MessageImprint calculateMessageImprint(OctetStreamData data) 
    throws TimeStampException {
    // The stream is read to its end here but never closed.
    InputStream io = data.getOctetStream();
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new TimeStampException("Faild to calculate digest from given input, " + e.getMessage(), e);
    }
    DigestInputStream in = new DigestInputStream(io, md);
    try {
      byte[] buffer = new byte[4096];
      // Reading through the DigestInputStream feeds every byte into md, so the loop body stays
      // empty. An empty stream yields the SHA-256 digest of zero bytes.
      while (in.read(buffer) != -1) {
        // no need to do anything
      }
    } catch (IOException e) {
      throw new TimeStampException("Failed to calculate digest from given input", e);
    }
    byte[] digest = md.digest();
    // The algorithm ID must match the digest, so changing SHA-256 above means changing
    // AlgorithmID.sha256 too.
    return new MessageImprint(AlgorithmID.sha256, digest);
  }
}
