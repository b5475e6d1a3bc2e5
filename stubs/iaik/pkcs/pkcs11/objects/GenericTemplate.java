// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.GenericTemplate, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import java.util.Enumeration;

/**
 * A template of any attributes, with none set at first; used to search, create or generate with
 * attributes collected from other objects.
 */
public class GenericTemplate extends Object {

    public GenericTemplate() {
        super();
        attributeTable_.clear();
    }

    public void addAttribute(Attribute attribute) {
        putAttribute(attribute);
    }

    /** Adds (or replaces by type) every attribute of the object that is present. */
    public void addAllPresentAttributes(Object object) {
        Enumeration<Attribute> elements = object.getAttributeTable().elements();
        while (elements.hasMoreElements()) {
            Attribute attribute = elements.nextElement();
            if (attribute.isPresent()) {
                putAttribute(attribute);
            }
        }
    }

    /** Adds (or replaces by type) every attribute of the object. */
    public void addAllAttributes(Object object) {
        attributeTable_.putAll(object.getAttributeTable());
    }

    public boolean containsAttribute(Attribute attribute) {
        return attributeTable_.containsKey(attribute.getType());
    }

    public void removeAttribute(Attribute attribute) {
        attributeTable_.remove(attribute.getType());
    }
}
