// Replacement of the absent toolkit class iaik.asn1.CON_SPEC, written from its callers in this tree.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A context-specific tagged value [n], explicitly (the value's encoding is wrapped) or
 * implicitly (the value's tag is replaced by [n]) tagged.
 */
public class CON_SPEC extends ConstructedType {

    private boolean implicitlyTagged;
    /** content octets as decoded, kept so the value can be reinterpreted by forceImplicitlyTagged */
    private byte[] rawContent;
    private boolean rawConstructed;

    CON_SPEC(int tag, int tagClass) {
        asnType = new ASN(tag, "CONTEXTSPECIFIC", tagClass);
    }

    public CON_SPEC(int tag, ASN1Object value) {
        this(tag, value, false);
    }

    public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
        this(tag, ASN.CONTEXT_SPECIFIC);
        this.implicitlyTagged = implicitlyTagged;
        if (value != null) {
            content.addElement(value);
        }
    }

    public boolean isImplicitlyTagged() {
        return implicitlyTagged;
    }

    /** Explicit tagging is always constructed; implicit tagging inherits the value's form. */
    public boolean isConstructed() {
        if (!implicitlyTagged) {
            return true;
        }
        ASN1Object v = (ASN1Object) getValue();
        return v != null && v.isConstructed();
    }

    /** Returns the tagged value (an ASN1Object). */
    public Object getValue() {
        return content.isEmpty() ? null : content.elementAt(0);
    }

    public void setValue(Object value) {
        content.removeAllElements();
        rawContent = null;
        if (value != null) {
            content.addElement((ASN1Object) value);
        }
    }

    /**
     * Reinterprets the tagged value as implicitly tagged value of the given type and returns it.
     */
    public ASN1Object forceImplicitlyTagged(ASN type) throws CodingException {
        ASN1Object current = (ASN1Object) getValue();
        if (implicitlyTagged && current != null && current.isA(type) && rawContent == null) {
            return current;
        }
        byte[] bytes;
        boolean cons;
        if (rawContent != null) {
            bytes = rawContent;
            cons = rawConstructed;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                if (implicitlyTagged) {
                    current.encodeContent(baos);
                    cons = current.isConstructed();
                } else {
                    DerCoder.encodeTo(current, baos);
                    cons = true;
                }
            } catch (IOException e) {
                throw new CodingException(e.toString());
            }
            bytes = baos.toByteArray();
        }
        ASN1Object value = DerCoder.decodeValue(type.getTag(), type.getTagClass(), cons, bytes);
        content.removeAllElements();
        content.addElement(value);
        implicitlyTagged = true;
        rawContent = null;
        return value;
    }

    void setRawContent(byte[] raw, boolean constructed) {
        rawContent = raw;
        rawConstructed = constructed;
    }

    protected void encodeContent(OutputStream os) throws IOException, CodingException {
        ASN1Object v = (ASN1Object) getValue();
        if (v == null) {
            return;
        }
        if (implicitlyTagged) {
            v.encodeContent(os);
        } else {
            DerCoder.encodeTo(v, os);
        }
    }

    protected void decodeContent(byte[] bytes) throws CodingException {
        throw new CodingException("CON_SPEC is decoded by DerCoder");
    }

    public String toString() {
        return "[" + getAsnType().getTag() + "]" + (implicitlyTagged ? " IMPLICIT " : " ")
            + String.valueOf(getValue());
    }
}
