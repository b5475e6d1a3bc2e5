package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SelectedCommitmentTypeList complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SelectedCommitmentTypeList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SelCommitmentType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectedCommitmentTypeList", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "selCommitmentType" })
public class SelectedCommitmentTypeList {

    @XmlElement(name = "SelCommitmentType", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected List<SelectedCommitmentType> selCommitmentType;

    /**
     * Gets the value of the selCommitmentType property.
     */
    public List<SelectedCommitmentType> getSelCommitmentType() {
        if (this.selCommitmentType == null) {
            this.selCommitmentType = new ArrayList<SelectedCommitmentType>();
        }
        return this.selCommitmentType;
    }

}
