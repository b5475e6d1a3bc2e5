package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the OCSPIdentifier element of an OCSPRef: responder id and production time.
 */
public interface OCSPIdentifier extends XMLStructure {

  /** Returns the responder id. */
  ResponderID getResponderId();

  /** Returns the producedAt time of the OCSP response. */
  Date getProducedAt();

  /** Returns the URI attribute, or null. */
  String getURI();
}
