/*
 * Base for ESS attribute values: hashes by attribute type and makes subclasses define equals.
 */
package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

abstract public class ESSAttributeValue
  extends AttributeValue
{
  public int hashCode()
  {
    return getAttributeType().hashCode();
  }

  abstract public boolean equals(Object obj);

}
