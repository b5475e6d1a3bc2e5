package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SignPolExtensionsListType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SignPolExtensionsListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolExtension" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignPolExtensionsListType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "signPolExtension" })
public class SignPolExtensionsListType {

    @XmlElement(name = "SignPolExtension", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected List<AnyType> signPolExtension;

    /**
     * Gets the value of the signPolExtension property.
     */
    public List<AnyType> getSignPolExtension() {
        if (this.signPolExtension == null) {
            this.signPolExtension = new ArrayList<AnyType>();
        }
        return this.signPolExtension;
    }

}
