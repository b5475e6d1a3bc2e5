package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SelectedCommitmentType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SelectedCommitmentType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;choice>
 *           &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}Empty"/>
 *           &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}RecognizedCommitmentType"/>
 *         &lt;/choice>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelectedCommitmentType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "empty",
        "recognizedCommitmentType" })
public class SelectedCommitmentType {

    @XmlElement(name = "Empty", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected Object empty;
    @XmlElement(name = "RecognizedCommitmentType", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected CommitmentType recognizedCommitmentType;

    /**
     * Gets the value of the empty property.
     *
     * @return possible object is
     * {@link Object }
     */
    public Object getEmpty() {
        return empty;
    }

    /**
     * Sets the value of the empty property.
     *
     * @param value allowed object is
     *              {@link Object }
     */
    public void setEmpty(Object value) {
        this.empty = value;
    }

    /**
     * Gets the value of the recognizedCommitmentType property.
     *
     * @return possible object is
     * {@link CommitmentType }
     */
    public CommitmentType getRecognizedCommitmentType() {
        return recognizedCommitmentType;
    }

    /**
     * Sets the value of the recognizedCommitmentType property.
     *
     * @param value allowed object is
     *              {@link CommitmentType }
     */
    public void setRecognizedCommitmentType(CommitmentType value) {
        this.recognizedCommitmentType = value;
    }

}
