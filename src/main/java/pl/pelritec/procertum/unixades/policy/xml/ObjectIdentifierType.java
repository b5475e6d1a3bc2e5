package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XAdES ObjectIdentifierType: the identifier (an OID, or a URI/URN with a Qualifier), an optional
 * description and optional documentation references.
 *
 * <pre>
 * &lt;complexType name="ObjectIdentifierType">
 *   &lt;sequence>
 *     &lt;element name="Identifier" type="IdentifierType"/>
 *     &lt;element name="Description" type="string" minOccurs="0"/>
 *     &lt;element name="DocumentationReferences" type="DocumentationReferencesType" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectIdentifierType", namespace = "http://uri.etsi.org/01903/v1.1.1#", propOrder = {
    "identifier",
    "description",
    "documentationReferences"
})
public class ObjectIdentifierType {

    @XmlElement(name = "Identifier", namespace = "http://uri.etsi.org/01903/v1.1.1#", required = true)
    protected IdentifierType identifier;
    @XmlElement(name = "Description", namespace = "http://uri.etsi.org/01903/v1.1.1#")
    protected String description;
    @XmlElement(name = "DocumentationReferences", namespace = "http://uri.etsi.org/01903/v1.1.1#")
    protected DocumentationReferencesType documentationReferences;

    public IdentifierType getIdentifier() {
        return identifier;
    }

    public void setIdentifier(IdentifierType value) {
        this.identifier = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public DocumentationReferencesType getDocumentationReferences() {
        return documentationReferences;
    }

    public void setDocumentationReferences(DocumentationReferencesType value) {
        this.documentationReferences = value;
    }

}
