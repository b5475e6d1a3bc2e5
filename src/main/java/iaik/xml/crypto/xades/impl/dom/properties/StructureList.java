/*
 * Wraps an ArrayList of DOMStructure entries for UnsignedSignaturePropertiesImpl: entries can be
 * added one at a time or in bulk with a type check, and the list, or the run of entries before a
 * given entry, can be read back. The static helpers let package code call the private add and
 * slice methods.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for maintaining type safety in {@link UnsignedSignaturePropertiesImpl}.
 */
class StructureList {

    StructureList(UnsignedSignaturePropertiesImpl owner) {
        this.owner = owner;
        elements = new ArrayList();
    }

    /**
     * A toIndex of -1 means up to the end of the list. The result is a view backed by elements, so
     * changes made through it change this list.
     */
    public List subList(int fromIndex, int toIndex) {
        if (toIndex == -1)
            return elements.subList(fromIndex, elements.size());
        else
            return elements.subList(fromIndex, toIndex);
    }

    private int indexOfElement(Object o) {
        return elements.indexOf(o);
    }

    /**
     * If e is not in the list, indexOf yields -1, which subList reads as the end, so the whole
     * list is returned.
     */
    private List getSubListBefore(DOMStructure e) {
        // we have to determine the index of <code>e</code> within
        // this list and return the list starting from the
        // beginning of this list until the object before e
        return subList(0, indexOfElement(e));
    }

    public List getList() {
        return elements;
    }

    private boolean addAllElements(Collection c) {
        // Every element is checked before addAll runs, so one element of the wrong type throws
        // ClassCastException and nothing is added.
        for (Iterator it = c.iterator(); it.hasNext();) {
            Object nextObject = it.next();
            if (!(nextObject instanceof DOMStructure))
                throw new ClassCastException("elements have to be of type"
                        + (UnsignedSignaturePropertiesImpl.domStructureClass != null
                                ? UnsignedSignaturePropertiesImpl.domStructureClass
                                : (UnsignedSignaturePropertiesImpl.domStructureClass =
                                        UnsignedSignaturePropertiesImpl.loadClass("iaik.xml.crypto.dom.DOMStructure")))
                                .getName());
        }
        return elements.addAll(c);
    }

    private boolean addElement(DOMStructure e) {
        // A null entry is refused with false, and the list stays unchanged.
        if (e == null) return false;
        return elements.add(e);
    }

    static boolean addElementTo(StructureList list, DOMStructure e) {
        return list.addElement(e);
    }

    static boolean addAllElementsTo(StructureList list, Collection c) {
        return list.addAllElements(c);
    }

    static List getPreviousSiblings(StructureList list, DOMStructure e) {
        return list.getSubListBefore(e);
    }

    static List getSubListBeforeOf(StructureList list, DOMStructure e) {
        return list.getSubListBefore(e);
    }

    private final UnsignedSignaturePropertiesImpl owner;
    List elements;
    private static final long serialVersionUID = 8736368052615795468L;
}
