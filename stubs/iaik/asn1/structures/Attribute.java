// Replacement of the absent toolkit class iaik.asn1.structures.Attribute, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.utils.InternalErrorException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An attribute:
 * <pre>
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF AttributeValue }
 * </pre>
 * Values of registered types (see {@link #register(ObjectID, Class)}) are decoded into their
 * implementation classes, others into {@link UnknownAttributeValue}s.
 */
public class Attribute implements ASN1Type {

    private static final Hashtable implementations = new Hashtable();

    private ObjectID type;

    private final Vector values = new Vector();

    /** Creates an empty attribute. */
    public Attribute() {
    }

    /** Creates an attribute holding the given value; the type is taken from the value. */
    public Attribute(AttributeValue value) throws CodingException {
        this.type = value.getAttributeType();
        values.addElement(value);
    }

    /** Creates an attribute holding several values of the same type. */
    public Attribute(AttributeValue[] attributeValues) {
        for (int i = 0; i < attributeValues.length; i++) {
            addAttributeValue(attributeValues[i]);
        }
    }

    /** Creates an attribute of the given type from encoded values. */
    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        for (int i = 0; i < values.length; i++) {
            this.values.addElement(decodeValue(type, values[i]));
        }
    }

    /** Decodes an attribute. */
    public Attribute(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** Registers the implementation class of the values of an attribute type. */
    public static void register(ObjectID type, Class implementation) {
        implementations.put(type, implementation);
    }

    /**
     * Creates an (empty) value object of the implementation registered for the type.
     *
     * @throws InstantiationException if no implementation is registered or it cannot be created
     */
    public static AttributeValue create(ObjectID type) throws InstantiationException {
        Class impl = (Class) implementations.get(type);
        if (impl == null) {
            throw new InstantiationException("No implementation registered for attribute " + type.getName());
        }
        try {
            return (AttributeValue) impl.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            InstantiationException ie = new InstantiationException("Cannot create " + impl.getName() + ": " + ex);
            ie.initCause(ex);
            throw ie;
        }
    }

    private static AttributeValue decodeValue(ObjectID type, ASN1Object value) {
        if (implementations.get(type) != null) {
            try {
                AttributeValue v = create(type);
                v.decode(value);
                return v;
            } catch (Exception ex) {
                // keep the value undecoded
            }
        }
        return new UnknownAttributeValue(type, value);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid Attribute");
        }
        type = (ObjectID) obj.getComponentAt(0);
        ASN1Object set = obj.getComponentAt(1);
        values.removeAllElements();
        for (int i = 0; i < set.countComponents(); i++) {
            values.addElement(decodeValue(type, set.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        SET set = new SET(true);
        for (int i = 0; i < values.size(); i++) {
            set.addComponent(((AttributeValue) values.elementAt(i)).toASN1Object());
        }
        seq.addComponent(set);
        return seq;
    }

    /** Adds a value; the first value added to an empty attribute sets its type. */
    public void addAttributeValue(AttributeValue value) {
        if (type == null) {
            type = value.getAttributeType();
        } else if (!type.equals(value.getAttributeType())) {
            throw new IllegalArgumentException("Attribute value of type " + value.getAttributeType()
                + " does not belong to attribute " + type);
        }
        values.addElement(value);
    }

    public ObjectID getType() {
        return type;
    }

    /** Returns the first value, or null if the attribute has none. */
    public AttributeValue getAttributeValue() throws CodingException {
        return values.isEmpty() ? null : (AttributeValue) values.elementAt(0);
    }

    public AttributeValue[] getAttributeValues() {
        AttributeValue[] result = new AttributeValue[values.size()];
        values.copyInto(result);
        return result;
    }

    /** Returns the values in their ASN.1 form. */
    public ASN1Object[] getValue() {
        ASN1Object[] result = new ASN1Object[values.size()];
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = ((AttributeValue) values.elementAt(i)).toASN1Object();
            } catch (CodingException ex) {
                throw new InternalErrorException("Cannot encode attribute value: " + ex.getMessage(), ex);
            }
        }
        return result;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(type == null ? "unknown" : type.getName()).append(": ");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values.elementAt(i));
        }
        return sb.toString();
    }
}
