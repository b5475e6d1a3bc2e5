// Replacement of the absent toolkit class iaik.asn1.ConstructedType, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the constructed types (SEQUENCE, SET, context-specific): an ordered list of components.
 */
public abstract class ConstructedType extends ASN1Object {

    protected Vector<ASN1Object> content = new Vector<ASN1Object>();

    private Vector<Object[]> encodeListeners;

    protected ConstructedType() {
    }

    public boolean isConstructed() {
        return true;
    }

    public void addComponent(ASN1Object component) {
        content.addElement(component);
    }

    public void addComponent(ASN1Object component, int index) {
        content.insertElementAt(component, index);
    }

    public void setComponent(int index, ASN1Object component) {
        content.setElementAt(component, index);
    }

    public void removeComponent(int index) {
        content.removeElementAt(index);
    }

    public int countComponents() {
        return content.size();
    }

    public ASN1Object getComponentAt(int index) {
        return content.elementAt(index);
    }

    public Enumeration<ASN1Object> getComponents() {
        return content.elements();
    }

    /** Returns the components as array. */
    public Object getValue() {
        ASN1Object[] result = new ASN1Object[content.size()];
        content.copyInto(result);
        return result;
    }

    /** Replaces the components by the given ASN1Object[] (or a single ASN1Object). */
    public void setValue(Object value) {
        content.removeAllElements();
        if (value instanceof ASN1Object[]) {
            ASN1Object[] v = (ASN1Object[]) value;
            for (int i = 0; i < v.length; i++) {
                content.addElement(v[i]);
            }
        } else if (value instanceof ASN1Object) {
            content.addElement((ASN1Object) value);
        }
    }

    /**
     * Registers a listener that is called right before this object is encoded.
     *
     * @param listener the listener
     * @param position kept for reference (the index from which the listener adds components)
     * @param id       the id given back to {@link EncodeListener#encodeCalled}
     */
    public void addEncodeListener(EncodeListener listener, int position, int id) {
        if (encodeListeners == null) {
            encodeListeners = new Vector<Object[]>();
        }
        encodeListeners.addElement(new Object[] { listener, Integer.valueOf(position), Integer.valueOf(id) });
    }

    /**
     * Calls the registered encode listeners. They are called once: components they add stay, so
     * encoding the object again does not add them twice.
     */
    void fireEncodeListeners() throws CodingException {
        if (encodeListeners == null) {
            return;
        }
        Vector<Object[]> listeners = encodeListeners;
        encodeListeners = null;
        for (int i = 0; i < listeners.size(); i++) {
            Object[] l = listeners.elementAt(i);
            ((EncodeListener) l[0]).encodeCalled(this, ((Integer) l[2]).intValue());
        }
    }

    protected void encodeContent(OutputStream os) throws IOException, CodingException {
        int i = 0;
        for (; i < content.size(); i++) {
            DerCoder.encodeTo(content.elementAt(i), os);
        }
        if (encodeListeners != null) {
            fireEncodeListeners();
            for (; i < content.size(); i++) {
                DerCoder.encodeTo(content.elementAt(i), os);
            }
        }
    }

    protected void decodeContent(byte[] bytes) throws CodingException {
        content.removeAllElements();
        DerCoder.decodeComponents(bytes, this);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getAsnType()).append(" {");
        for (int i = 0; i < content.size(); i++) {
            sb.append(i == 0 ? "" : ",").append("\n  ");
            sb.append(String.valueOf(content.elementAt(i)).replace("\n", "\n  "));
        }
        sb.append("\n}");
        return sb.toString();
    }
}
