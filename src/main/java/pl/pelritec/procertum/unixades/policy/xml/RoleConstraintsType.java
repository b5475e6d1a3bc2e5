package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Either list may be empty; an empty list means no constraint of that kind was given in the
 * document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleConstraintsType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "roleTypeConstraint",
    "roleValueConstraint"
})
public class RoleConstraintsType {

    @XmlElement(name = "RoleTypeConstraint", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected List<ObjectIdentifierType> roleTypeConstraint;
    // AnyType entries keep arbitrary content, and this class does not check or interpret it.
    @XmlElement(name = "RoleValueConstraint", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected List<AnyType> roleValueConstraint;

    /**
     * Gets the value of the roleTypeConstraint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the roleTypeConstraint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRoleTypeConstraint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ObjectIdentifierType }
     * 
     * 
     */
    public List<ObjectIdentifierType> getRoleTypeConstraint() {
        // The list is created lazily, so the getter never returns null; even a read-only call
        // leaves an empty list in the object.
        if (roleTypeConstraint == null) {
            roleTypeConstraint = new ArrayList<ObjectIdentifierType>();
        }
        return this.roleTypeConstraint;
    }

    /**
     * Gets the value of the roleValueConstraint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the roleValueConstraint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRoleValueConstraint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AnyType }
     * 
     * 
     */
    public List<AnyType> getRoleValueConstraint() {
        // This is the same lazy creation as above, and the returned list is the live one with no
        // copy.
        if (roleValueConstraint == null) {
            roleValueConstraint = new ArrayList<AnyType>();
        }
        return this.roleValueConstraint;
    }

}
