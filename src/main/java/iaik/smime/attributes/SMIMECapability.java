package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Arrays;

/**
 * One capability of the SMIMECapabilities attribute (RFC 5751, section 2.5.2).
 *
 * <pre>
 * SMIMECapability ::= SEQUENCE {
 *   capabilityID OBJECT IDENTIFIER,
 *   parameters ANY DEFINED BY capabilityID OPTIONAL }
 * </pre>
 */
public class SMIMECapability implements ASN1Type {

  private ObjectID capabilityID;
  private ASN1Object parameters;

  /**
   * Returns the capability identifier.
   */
  public ObjectID getCapabilityID() {
    return capabilityID;
  }

  /**
   * Sets the parameters, e.g. the key length (INTEGER) of RC2-CBC.
   */
  public void setParameters(ASN1Object parameters) {
    this.parameters = parameters;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 2
        || !obj.getComponentAt(0).isA(ASN.ObjectID)) {
      throw new CodingException("Invalid SMIMECapability encoding!");
    }
    capabilityID = (ObjectID) obj.getComponentAt(0);
    parameters = (obj.countComponents() == 2) ? obj.getComponentAt(1) : null;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID);
    if (parameters != null) {
      seq.addComponent(parameters);
    }
    return seq;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SMIMECapability)) {
      return false;
    }
    SMIMECapability other = (SMIMECapability) obj;
    if (!capabilityID.equals(other.capabilityID)) {
      return false;
    }
    if (parameters == null || other.parameters == null) {
      return parameters == null && other.parameters == null;
    }
    return Arrays.equals(DerCoder.encode(parameters), DerCoder.encode(other.parameters));
  }

  public int hashCode() {
    return capabilityID.hashCode();
  }

  public String toString() {
    return capabilityID.getName() + ((parameters != null) ? " (" + parameters + ")" : "");
  }

  /**
   * Creates a capability for the given algorithm, without parameters.
   */
  public SMIMECapability(ObjectID capabilityID) {
    if (capabilityID == null) {
      throw new NullPointerException("Capability ID must not be null!");
    }
    this.capabilityID = capabilityID;
  }

  /**
   * Creates an empty capability for decoding.
   */
  SMIMECapability() {
  }
}
