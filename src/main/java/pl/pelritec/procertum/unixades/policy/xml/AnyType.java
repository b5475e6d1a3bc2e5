package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Mixed content of any elements and attributes (XAdES AnyType). Unknown child elements are kept
 * as DOM elements, text as String.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnyType", namespace = "http://uri.etsi.org/01903/v1.1.1#", propOrder = {
    "content"
})
public class AnyType {

    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Live list of the content (String, DOM Element or bound object).
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    /**
     * Live map of the attributes, e.g. the Algorithm attribute of SignPolicyDigestAlg.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
