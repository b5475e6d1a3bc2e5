// Replacement of the absent toolkit class iaik.asn1.ASN1Object, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class of all ASN.1 values. Encoding and decoding are done by {@link DerCoder}; a subclass
 * supplies its type, its value and its content octets.
 */
public abstract class ASN1Object implements Cloneable {

    protected ASN asnType;
    protected boolean indefiniteLength;
    /** content octets as decoded (primitive types), written again unless the value is changed */
    byte[] decodedContent;

    protected ASN1Object() {
    }

    public ASN getAsnType() {
        return asnType;
    }

    /** Checks the type; {@link ASN#CON_SPEC} matches any context-specific tag. */
    public boolean isA(ASN type) {
        ASN mine = getAsnType();
        if (mine == null || type == null) {
            return false;
        }
        if (type.getTag() == -1 && type.getTagClass() != ASN.UNIVERSAL) {
            return mine.getTagClass() == type.getTagClass();
        }
        return mine.equals(type);
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    /** True if the encoding is constructed. */
    public boolean isConstructed() {
        return false;
    }

    public void setIndefiniteLength(boolean indefiniteLength) {
        this.indefiniteLength = indefiniteLength;
    }

    public boolean indefiniteLength() {
        return indefiniteLength;
    }

    public void addComponent(ASN1Object component) {
        throw new UnsupportedOperationException(getAsnType() + " has no components");
    }

    public int countComponents() {
        return 0;
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        throw new UnsupportedOperationException(getAsnType() + " has no components");
    }

    /** Writes the content octets (without tag and length). */
    protected abstract void encodeContent(OutputStream os) throws IOException, CodingException;

    /** Sets the value from the content octets of a primitive encoding. */
    protected abstract void decodeContent(byte[] content) throws CodingException;

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        Object v = getValue();
        return getAsnType() + ": " + v;
    }
}
