/*
 * Holds a parsed policy document: the digest algorithm element, optional transforms, the policy
 * body (SignPolicyInfo) and the digest bytes, written in that order as propOrder fixes it. The
 * digest algorithm and transforms are kept as AnyType. Their Algorithm attribute is read through
 * getOtherAttributes() and their nested elements through getContent().
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of an XML signature policy.
 *
 * <pre>
 * &lt;element name="SignaturePolicy">
 *   &lt;complexType>
 *     &lt;sequence>
 *       &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolicyDigestAlg"/>
 *       &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Transforms" minOccurs="0"/>
 *       &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolicyInfo"/>
 *       &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolicyDigest"/>
 *     &lt;/sequence>
 *   &lt;/complexType>
 * &lt;/element>
 * </pre>
 *
 * SignPolicyDigestAlg (ds:DigestMethodType) and ds:Transforms are kept as AnyType, their
 * Algorithm attributes and children stay available there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
        "signPolicyDigestAlg", "transforms", "signPolicyInfo", "signPolicyDigest" })
@XmlRootElement(name = "SignaturePolicy", namespace = "http://uri.etsi.org/2038/v1.1.1#")
public class SignaturePolicy {

    // required = true only describes the schema. Without schema validation on the unmarshaller, a
    // document missing this element still unmarshals, with the field left null.
    @XmlElement(name = "SignPolicyDigestAlg", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected AnyType signPolicyDigestAlg;
    // Bound in the XML Signature namespace, unlike its siblings, so only a Transforms element in
    // that namespace is stored here.
    @XmlElement(name = "Transforms", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected AnyType transforms;
    @XmlElement(name = "SignPolicyInfo", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected SignPolicyInfoType signPolicyInfo;
    // Because the type is byte[], JAXB decodes the element's base64 text on reading and encodes
    // the bytes back to base64 on writing.
    @XmlElement(name = "SignPolicyDigest", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected byte[] signPolicyDigest;

    public AnyType getSignPolicyDigestAlg() {
        return signPolicyDigestAlg;
    }

    public void setSignPolicyDigestAlg(AnyType value) {
        this.signPolicyDigestAlg = value;
    }

    public AnyType getTransforms() {
        return transforms;
    }

    public void setTransforms(AnyType value) {
        this.transforms = value;
    }

    public SignPolicyInfoType getSignPolicyInfo() {
        return signPolicyInfo;
    }

    public void setSignPolicyInfo(SignPolicyInfoType value) {
        this.signPolicyInfo = value;
    }

    /**
     * The digest bytes (base64 in the document).
     */
    public byte[] getSignPolicyDigest() {
        return signPolicyDigest;
    }

    public void setSignPolicyDigest(byte[] value) {
        this.signPolicyDigest = value;
    }

}
