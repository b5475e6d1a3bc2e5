// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.Object, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A PKCS#11 object: a table of attributes keyed by attribute type. A new object is a template
 * (its class and type attributes are set, the rest are not present); objects found on a token
 * carry their handle and the attribute values read from the token.
 */
public class Object {

    protected Hashtable<Long, Attribute> attributeTable_ = new Hashtable<Long, Attribute>();

    protected LongAttribute objectClass_;

    protected long objectHandle_ = -1;

    public Object() {
        objectClass_ = new LongAttribute(Attribute.CLASS);
        putAttribute(objectClass_);
    }

    protected void putAttribute(Attribute attribute) {
        attributeTable_.put(attribute.getType(), attribute);
    }

    public Hashtable<Long, Attribute> getAttributeTable() {
        return attributeTable_;
    }

    public LongAttribute getObjectClass() {
        return objectClass_;
    }

    /** The handle of the object on the token, or -1 for a template. */
    public long getObjectHandle() {
        return objectHandle_;
    }

    public void setObjectHandle(long objectHandle) {
        objectHandle_ = objectHandle;
    }

    /** The present attributes as the JDK wrapper's CK_ATTRIBUTE[], for use as a template. */
    public java.lang.Object getSetAttributes() {
        List<java.lang.Object> attributes = new ArrayList<java.lang.Object>();
        Enumeration<Attribute> elements = attributeTable_.elements();
        while (elements.hasMoreElements()) {
            Attribute attribute = elements.nextElement();
            if (attribute.isPresent() && !attribute.isSensitive()) {
                attributes.add(attribute.getCkAttribute());
            }
        }
        // Returns a JDK wrapper attribute array typed as java.lang.Object, whereas the IAIK class
        // gives its own CK_ATTRIBUTE[].
        return JdkPKCS11.newAttributeArray(attributes.toArray());
    }

    /**
     * The object with the handle, as an instance of the class that fits its CKA_CLASS and key or
     * certificate type, with all of its attributes read from the token.
     */
    public static Object getInstance(Session session, long objectHandle) throws TokenException {
        long objectClass = readLong(session, objectHandle, PKCS11Constants.CKA_CLASS);
        Object object;
        if (objectClass == PKCS11Constants.CKO_CERTIFICATE) {
            long certificateType = readLong(session, objectHandle, PKCS11Constants.CKA_CERTIFICATE_TYPE);
            if (certificateType == PKCS11Constants.CKC_X_509) {
                object = new X509PublicKeyCertificate();
            } else {
                object = new Certificate();
            }
        } else if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY) {
            object = newPublicKey(readLong(session, objectHandle, PKCS11Constants.CKA_KEY_TYPE));
        } else if (objectClass == PKCS11Constants.CKO_PRIVATE_KEY) {
            object = newPrivateKey(readLong(session, objectHandle, PKCS11Constants.CKA_KEY_TYPE));
        } else if (objectClass == PKCS11Constants.CKO_SECRET_KEY) {
            object = newSecretKey(readLong(session, objectHandle, PKCS11Constants.CKA_KEY_TYPE));
        } else {
            object = new Storage();
        }
        object.objectHandle_ = objectHandle;
        object.readAttributes(session);
        return object;
    }

    private static PublicKey newPublicKey(long keyType) {
        if (keyType == PKCS11Constants.CKK_RSA) {
            return new RSAPublicKey();
        } else if (keyType == PKCS11Constants.CKK_DSA) {
            return new DSAPublicKey();
        } else if (keyType == PKCS11Constants.CKK_DH) {
            return new DHPublicKey();
        } else if (keyType == PKCS11Constants.CKK_EC) {
            return new ECDSAPublicKey();
        } else if (keyType == PKCS11Constants.CKK_X9_42_DH) {
            return new X942DHPublicKey();
        }
        // Only five key types are mapped. A CKK_KEA key, for one, becomes a plain PublicKey, so
        // its prime, subprime and base are never read, while the IAIK factory builds a
        // KEAPublicKey for it.
        return new PublicKey();
    }

    private static PrivateKey newPrivateKey(long keyType) {
        if (keyType == PKCS11Constants.CKK_RSA) {
            return new RSAPrivateKey();
        } else if (keyType == PKCS11Constants.CKK_DSA) {
            return new DSAPrivateKey();
        } else if (keyType == PKCS11Constants.CKK_DH) {
            return new DHPrivateKey();
        } else if (keyType == PKCS11Constants.CKK_EC) {
            return new ECDSAPrivateKey();
        }
        // There is no X9.42 DH case here, so such a private key becomes a plain PrivateKey, unlike
        // the IAIK factory, which has an X942DHPrivateKey for it.
        return new PrivateKey();
    }

    private static SecretKey newSecretKey(long keyType) {
        if (keyType == PKCS11Constants.CKK_GENERIC_SECRET) {
            return new GenericSecretKey();
        } else if (keyType == PKCS11Constants.CKK_AES) {
            return new AESSecretKey();
        } else if (keyType == PKCS11Constants.CKK_DES) {
            return new DESSecretKey();
        } else if (keyType == PKCS11Constants.CKK_DES2) {
            return new DES2SecretKey();
        } else if (keyType == PKCS11Constants.CKK_DES3) {
            return new DES3SecretKey();
        } else if (keyType == PKCS11Constants.CKK_RC2) {
            return new RC2SecretKey();
        } else if (keyType == PKCS11Constants.CKK_RC4) {
            return new RC4SecretKey();
        } else if (keyType == PKCS11Constants.CKK_RC5) {
            return new RC5SecretKey();
        } else if (keyType == PKCS11Constants.CKK_CAST) {
            return new CASTSecretKey();
        } else if (keyType == PKCS11Constants.CKK_CAST3) {
            return new CAST3SecretKey();
        } else if (keyType == PKCS11Constants.CKK_CAST5) {
            return new CAST128SecretKey();
        } else if (keyType == PKCS11Constants.CKK_IDEA) {
            return new IDEASecretKey();
        } else if (keyType == PKCS11Constants.CKK_BLOWFISH) {
            return new BlowfishSecretKey();
        } else if (keyType == PKCS11Constants.CKK_TWOFISH) {
            return new TwofishSecretKey();
        }
        return new SecretKey();
    }

    private static long readLong(Session session, long objectHandle, long type) throws TokenException {
        java.lang.Object template = JdkPKCS11.newAttributeArray(new java.lang.Object[] {
            JdkPKCS11.newAttribute(type, null) });
        session.getPKCS11().C_GetAttributeValue(session.getSessionHandle(), objectHandle, template);
        return ((Long) JdkPKCS11.getAttributeValue(template, 0)).longValue();
    }

    /**
     * Reads every attribute in the table from the token. Attributes the object lacks become not
     * present; those the token refuses to reveal become present and sensitive, without a value.
     */
    public void readAttributes(Session session) throws TokenException {
        Attribute[] attributes = attributeTable_.values().toArray(new Attribute[0]);
        if (attributes.length == 0) {
            return;
        }
        java.lang.Object[] types = new java.lang.Object[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            types[i] = JdkPKCS11.newAttribute(attributes[i].getType().longValue(), null);
        }
        java.lang.Object template = JdkPKCS11.newAttributeArray(types);
        try {
            session.getPKCS11().C_GetAttributeValue(session.getSessionHandle(), objectHandle_, template);
            for (int i = 0; i < attributes.length; i++) {
                attributes[i].setCkValue(JdkPKCS11.getAttributeValue(template, i));
            }
            return;
        } catch (PKCS11Exception ex) {
            if (!isAttributeError(ex.getErrorCode())) {
                throw ex;
            }
        }
        // one of them is sensitive or unknown to the object: read them one by one
        for (int i = 0; i < attributes.length; i++) {
            java.lang.Object single = JdkPKCS11.newAttributeArray(new java.lang.Object[] {
                JdkPKCS11.newAttribute(attributes[i].getType().longValue(), null) });
            try {
                session.getPKCS11().C_GetAttributeValue(session.getSessionHandle(), objectHandle_, single);
                attributes[i].setCkValue(JdkPKCS11.getAttributeValue(single, 0));
            } catch (PKCS11Exception ex) {
                if (ex.getErrorCode() == PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE) {
                    attributes[i].setValue(null);
                    attributes[i].setSensitive(true);
                } else if (ex.getErrorCode() == PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID) {
                    attributes[i].value_ = null;
                    attributes[i].setPresent(false);
                    attributes[i].setSensitive(false);
                } else {
                    throw ex;
                }
            }
        }
    }

    private static boolean isAttributeError(long errorCode) {
        return errorCode == PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE
            || errorCode == PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder(getClass().getSimpleName());
        if (objectHandle_ != -1) {
            buffer.append(" (handle ").append(objectHandle_).append(')');
        }
        Enumeration<Attribute> elements = attributeTable_.elements();
        while (elements.hasMoreElements()) {
            Attribute attribute = elements.nextElement();
            if (attribute.isPresent()) {
                buffer.append("\n  ").append(JdkPKCS11.getAttributeName(
                    attribute.getType().longValue())).append(": ").append(attribute);
            }
        }
        return buffer.toString();
    }
}
