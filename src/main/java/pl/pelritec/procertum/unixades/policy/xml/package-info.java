/**
 * JAXB binding of the XML signature policy format (ETSI TR 102 038). Types without an explicit
 * namespace (IdentifierType, ObjectIdentifierType, DocumentationReferencesType, ...) come from
 * the XAdES schema the policy format imports.
 */
@XmlSchema(namespace = "http://uri.etsi.org/01903/v1.1.1#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
