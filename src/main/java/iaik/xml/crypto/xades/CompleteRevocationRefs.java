package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the CompleteRevocationRefs unsigned signature property (XAdES-C).
 */
public interface CompleteRevocationRefs extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the CRL references ({@link CRLRef} objects); empty if there are none. */
  List getCRLRefs();

  /** Returns the OCSP references ({@link OCSPRef} objects); empty if there are none. */
  List getOCSPRefs();

  /** Returns the other references ({@link OtherRef} objects); empty if there are none. */
  List getOtherRefs();
}
