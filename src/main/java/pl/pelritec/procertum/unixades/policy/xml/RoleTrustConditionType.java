package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RoleTrustConditionType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="RoleTrustConditionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}RoleMandated"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}HowCertRole"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}AttrCertTrustTrees" minOccurs="0"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}RoleRevReq" minOccurs="0"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}RoleConstraints" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleTrustConditionType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "roleMandated",
        "howCertRole", "attrCertTrustTrees", "roleRevReq", "roleConstraints" })
public class RoleTrustConditionType {

    @XmlElement(name = "RoleMandated", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected boolean roleMandated;
    @XmlElement(name = "HowCertRole", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected HowCertRoleType howCertRole;
    @XmlElement(name = "AttrCertTrustTrees", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected CertificateTrustTreesType attrCertTrustTrees;
    @XmlElement(name = "RoleRevReq", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected CertificateRevReqType roleRevReq;
    @XmlElement(name = "RoleConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected RoleConstraintsType roleConstraints;

    /**
     * Gets the value of the roleMandated property.
     * <p>
     */
    public boolean isRoleMandated() {
        return roleMandated;
    }

    /**
     * Sets the value of the roleMandated property.
     * <p>
     */
    public void setRoleMandated(boolean value) {
        this.roleMandated = value;
    }

    /**
     * Gets the value of the howCertRole property.
     *
     * @return possible object is
     * {@link HowCertRoleType }
     */
    public HowCertRoleType getHowCertRole() {
        return howCertRole;
    }

    /**
     * Sets the value of the howCertRole property.
     *
     * @param value allowed object is
     *              {@link HowCertRoleType }
     */
    public void setHowCertRole(HowCertRoleType value) {
        this.howCertRole = value;
    }

    /**
     * Gets the value of the attrCertTrustTrees property.
     *
     * @return possible object is
     * {@link CertificateTrustTreesType }
     */
    public CertificateTrustTreesType getAttrCertTrustTrees() {
        return attrCertTrustTrees;
    }

    /**
     * Sets the value of the attrCertTrustTrees property.
     *
     * @param value allowed object is
     *              {@link CertificateTrustTreesType }
     */
    public void setAttrCertTrustTrees(CertificateTrustTreesType value) {
        this.attrCertTrustTrees = value;
    }

    /**
     * Gets the value of the roleRevReq property.
     *
     * @return possible object is
     * {@link CertificateRevReqType }
     */
    public CertificateRevReqType getRoleRevReq() {
        return roleRevReq;
    }

    /**
     * Sets the value of the roleRevReq property.
     *
     * @param value allowed object is
     *              {@link CertificateRevReqType }
     */
    public void setRoleRevReq(CertificateRevReqType value) {
        this.roleRevReq = value;
    }

    /**
     * Gets the value of the roleConstraints property.
     *
     */
    public RoleConstraintsType getRoleConstraints() {
        return roleConstraints;
    }

    /**
     * Sets the value of the roleConstraints property.
     *
     */
    public void setRoleConstraints(RoleConstraintsType value) {
        this.roleConstraints = value;
    }

}
