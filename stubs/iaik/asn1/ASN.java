// Replacement of the absent toolkit class iaik.asn1.ASN, written from its callers in this tree.
package iaik.asn1;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * An ASN.1 type: tag number plus tag class. Also holds the helpers to build and parse
 * SEQUENCE OF / SET OF structures.
 */
public class ASN {

    public static final int UNIVERSAL = 0x00;
    public static final int APPLICATION = 0x40;
    public static final int CONTEXT_SPECIFIC = 0x80;
    public static final int PRIVATE = 0xC0;

    public static final ASN UNKNOWN = new ASN(-1, "UNKNOWN");
    public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
    public static final ASN INTEGER = new ASN(2, "INTEGER");
    public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
    public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
    public static final ASN NULL = new ASN(5, "NULL");
    public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
    public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
    public static final ASN UTF8String = new ASN(12, "UTF8String");
    public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
    public static final ASN SET = new ASN(17, "SET");
    public static final ASN NumericString = new ASN(18, "NumericString");
    public static final ASN PrintableString = new ASN(19, "PrintableString");
    public static final ASN T61String = new ASN(20, "T61String");
    public static final ASN IA5String = new ASN(22, "IA5String");
    public static final ASN UTCTime = new ASN(23, "UTCTime");
    public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
    public static final ASN VisibleString = new ASN(26, "VisibleString");
    public static final ASN GeneralString = new ASN(27, "GeneralString");
    public static final ASN UNIString = new ASN(28, "UniversalString");
    public static final ASN BMPString = new ASN(30, "BMPString");
    /** Any context-specific tag; {@link ASN1Object#isA} matches every tag number against it. */
    public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

    private final int tag;
    private final int tagClass;
    private final String name;

    public ASN(int tag, String name) {
        this(tag, name, UNIVERSAL);
    }

    public ASN(int tag, String name, int tagClass) {
        this.tag = tag;
        this.name = name;
        this.tagClass = tagClass;
    }

    public int getTag() {
        return tag;
    }

    public int getTagClass() {
        return tagClass;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ASN)) {
            return false;
        }
        ASN other = (ASN) obj;
        return tag == other.tag && tagClass == other.tagClass;
    }

    public int hashCode() {
        return tag ^ (tagClass << 8);
    }

    public String toString() {
        if (tagClass == CONTEXT_SPECIFIC) {
            return "CONTEXTSPECIFIC[" + tag + "]";
        }
        return name;
    }

    /** Returns the universal type with the given tag number, or null if it is not known. */
    static ASN universal(int tag) {
        ASN[] all = { BOOLEAN, INTEGER, BIT_STRING, OCTET_STRING, NULL, ObjectID, ENUMERATED, UTF8String,
            SEQUENCE, SET, NumericString, PrintableString, T61String, IA5String, UTCTime, GeneralizedTime,
            VisibleString, GeneralString, UNIString, BMPString };
        for (int i = 0; i < all.length; i++) {
            if (all[i].tag == tag) {
                return all[i];
            }
        }
        return null;
    }

    // ---- SEQUENCE OF / SET OF

    public static ASN1Object createSequenceOf(Object[] elements) throws CodingException {
        return fill(new SEQUENCE(), elements);
    }

    public static ASN1Object createSequenceOf(Vector elements) throws CodingException {
        return fill(new SEQUENCE(), elements.toArray());
    }

    public static ASN1Object createSetOf(Object[] elements) throws CodingException {
        return createSetOf(elements, false);
    }

    public static ASN1Object createSetOf(Vector elements) throws CodingException {
        return createSetOf(elements.toArray(), false);
    }

    /**
     * @param sort if true the components are sorted by their encodings (DER SET OF order)
     */
    public static ASN1Object createSetOf(Object[] elements, boolean sort) throws CodingException {
        SET set = new SET(sort);
        return fill(set, elements);
    }

    public static ASN1Object createSetOf(Vector elements, boolean sort) throws CodingException {
        return createSetOf(elements.toArray(), sort);
    }

    private static ASN1Object fill(ConstructedType target, Object[] elements) throws CodingException {
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                target.addComponent(toASN1Object(elements[i]));
            }
        }
        return target;
    }

    /** Converts an element (ASN1Object, ASN1Type or any object with toASN1Object()) to ASN.1. */
    static ASN1Object toASN1Object(Object element) throws CodingException {
        if (element instanceof ASN1Object) {
            return (ASN1Object) element;
        }
        if (element instanceof ASN1Type) {
            return ((ASN1Type) element).toASN1Object();
        }
        if (element == null) {
            throw new CodingException("Cannot encode null element");
        }
        try {
            Method m = element.getClass().getMethod("toASN1Object");
            return (ASN1Object) m.invoke(element);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw new CodingException("Cannot encode " + element.getClass().getName() + ": " + t, t);
        } catch (Exception e) {
            throw new CodingException("Cannot encode " + element.getClass().getName() + ": " + e, e);
        }
    }

    /**
     * Parses a SEQUENCE OF / SET OF into an array of the given component class. Each element is
     * built by a constructor taking an ASN1Object, or by the no-arg constructor plus decode.
     */
    public static Object[] parseSequenceOf(ASN1Object obj, Class componentClass) throws CodingException {
        int n = obj.countComponents();
        Object[] result = (Object[]) Array.newInstance(componentClass, n);
        for (int i = 0; i < n; i++) {
            result[i] = parseElement(obj.getComponentAt(i), componentClass);
        }
        return result;
    }

    private static Object parseElement(ASN1Object component, Class cls) throws CodingException {
        if (cls.isInstance(component)) {
            return component;
        }
        try {
            Constructor c = null;
            try {
                c = cls.getDeclaredConstructor(ASN1Object.class);
            } catch (NoSuchMethodException e) {
                // fall through to decode()
            }
            if (c != null) {
                c.setAccessible(true);
                return c.newInstance(component);
            }
            c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            Object o = c.newInstance();
            if (o instanceof ASN1Type) {
                ((ASN1Type) o).decode(component);
            } else {
                Method m = findDecode(cls);
                m.setAccessible(true);
                m.invoke(o, component);
            }
            return o;
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof CodingException) {
                throw (CodingException) t;
            }
            throw new CodingException("Cannot parse " + cls.getName() + ": " + t, t);
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("Cannot parse " + cls.getName() + ": " + e, e);
        }
    }

    private static Method findDecode(Class cls) throws NoSuchMethodException {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("decode", ASN1Object.class);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + ".decode(ASN1Object)");
    }

}
