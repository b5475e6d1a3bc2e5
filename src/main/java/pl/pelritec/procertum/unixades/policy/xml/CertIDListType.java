package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of Cert elements (XAdES CertIDListType). The CertIDType content (CertDigest,
 * IssuerSerial) is not bound in this package and is kept as AnyType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertIDListType", namespace = "http://uri.etsi.org/01903/v1.1.1#", propOrder = {
    "cert"
})
public class CertIDListType {

    @XmlElement(name = "Cert", namespace = "http://uri.etsi.org/01903/v1.1.1#", required = true)
    protected List<AnyType> cert;

    /**
     * Live list of the Cert elements.
     */
    public List<AnyType> getCert() {
        if (cert == null) {
            cert = new ArrayList<AnyType>();
        }
        return this.cert;
    }

}
