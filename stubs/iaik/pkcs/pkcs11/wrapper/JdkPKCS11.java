// Helper of the replacement of the absent toolkit package iaik.pkcs.pkcs11.wrapper, written for its callers in this tree.
package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to the JDK's own PKCS#11 wrapper (sun.security.pkcs11.wrapper in module
 * jdk.crypto.cryptoki), which loads and calls a native PKCS#11 library.
 * <p>
 * The JDK does not export that package, so it is reached by reflection: this compiles without
 * extra options, and at run time the JVM needs
 * {@code --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED}.
 * Each method calls the JDK method of the same name; a PKCS#11 error becomes a
 * {@link PKCS11Exception} with the same code.
 */
public final class JdkPKCS11 {

    private static final String PACKAGE = "sun.security.pkcs11.wrapper.";

    private static final Map<String, Method> methods = new HashMap<String, Method>();

    private final Object pkcs11_;

    private JdkPKCS11(Object pkcs11) {
        pkcs11_ = pkcs11;
    }

    /**
     * The JDK wrapper object for the library path. The JDK loads a path string once, calling
     * C_Initialize (with initArgs, a CK_C_INITIALIZE_ARGS or null) at that time, and returns the
     * same object for the same string afterwards.
     */
    public static JdkPKCS11 getInstance(String path, Object initArgs) throws IOException, PKCS11Exception {
        Class<?> pkcs11Class = jdkClass("PKCS11");
        Method getInstance = method(pkcs11Class, "getInstance");
        try {
            // Passes "C_GetFunctionList" and false for the JDK's omitInitialize argument, so
            // C_Initialize is never skipped, although the JDK method lets a caller omit it.
            return new JdkPKCS11(getInstance.invoke(null, path, "C_GetFunctionList", initArgs, Boolean.FALSE));
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            throw convert(ex);
        } catch (IllegalAccessException ex) {
            throw notAccessible(ex);
        }
    }

    /** A CK_C_INITIALIZE_ARGS with the reserved parameter set (no mutex callbacks, no flags). */
    public static Object newInitializeArgs(Object reserved) {
        Object args = newInstance(jdkClass("CK_C_INITIALIZE_ARGS"), new Class<?>[0]);
        setField(args, "pReserved", reserved);
        return args;
    }

    // structures

    /** A CK_ATTRIBUTE of the type with the value (null, Boolean, Long, byte[], char[] or BigInteger). */
    public static Object newAttribute(long type, Object value) {
        return newInstance(jdkClass("CK_ATTRIBUTE"), new Class<?>[] { long.class, Object.class }, Long.valueOf(type),
            value);
    }

    /** A CK_ATTRIBUTE[] of the given CK_ATTRIBUTE objects. */
    public static Object newAttributeArray(Object[] attributes) {
        Object array = Array.newInstance(jdkClass("CK_ATTRIBUTE"), attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            Array.set(array, i, attributes[i]);
        }
        return array;
    }

    /**
     * The value of the attribute at the index of a CK_ATTRIBUTE[] that C_GetAttributeValue filled
     * (the JDK puts new CK_ATTRIBUTE objects into the array).
     */
    public static Object getAttributeValue(Object attributeArray, int index) {
        return getField(Array.get(attributeArray, index), "pValue");
    }

    /**
     * A CK_MECHANISM with the code and the parameter: null, byte[], Long, BigInteger or a
     * CK_RSA_PKCS_PSS_PARAMS (made by {@link #newPssParams}).
     */
    public static Object newMechanism(long code, Object parameter) throws PKCS11Exception {
        Class<?> mechanismClass = jdkClass("CK_MECHANISM");
        if (parameter == null) {
            return newInstance(mechanismClass, new Class<?>[] { long.class }, Long.valueOf(code));
        }
        Class<?> parameterClass = parameter.getClass();
        if (parameterClass == byte[].class || parameterClass == Long.class || parameterClass == BigInteger.class) {
            return newInstance(mechanismClass, new Class<?>[] { long.class, parameterClass }, Long.valueOf(code),
                parameter);
        }
        if (parameterClass.getName().equals(PACKAGE + "CK_RSA_PKCS_PSS_PARAMS")) {
            Object mechanism = newInstance(mechanismClass, new Class<?>[] { long.class }, Long.valueOf(code));
            try {
                mechanismClass.getMethod("setParameter", parameterClass).invoke(mechanism, parameter);
            } catch (InvocationTargetException ex) {
                throw convert(ex);
            } catch (ReflectiveOperationException ex) {
                throw notAccessible(ex);
            }
            return mechanism;
        }
        // Unlike the JDK's CK_MECHANISM, which also takes structures such as
        // CK_ECDH1_DERIVE_PARAMS, this throws IllegalArgumentException for any parameter type
        // other than the four above.
        throw new IllegalArgumentException("Unsupported mechanism parameter " + parameterClass.getName());
    }

    /** A CK_RSA_PKCS_PSS_PARAMS; hashAlg and mgfHash are names like "SHA-256", mgfAlg is "MGF1". */
    public static Object newPssParams(String hashAlg, String mgfAlg, String mgfHash, int saltLength) {
        return newInstance(jdkClass("CK_RSA_PKCS_PSS_PARAMS"),
            new Class<?>[] { String.class, String.class, String.class, int.class }, hashAlg, mgfAlg, mgfHash,
            Integer.valueOf(saltLength));
    }

    /** A public field of a JDK structure (CK_TOKEN_INFO, CK_SESSION_INFO, ...). */
    public static Object getField(Object structure, String name) {
        try {
            return structure.getClass().getField(name).get(structure);
        } catch (IllegalAccessException ex) {
            throw notAccessible(ex);
        } catch (NoSuchFieldException ex) {
            throw new IllegalStateException("JDK PKCS#11 wrapper has no field " + name, ex);
        }
    }

    private static void setField(Object structure, String name, Object value) {
        try {
            structure.getClass().getField(name).set(structure, value);
        } catch (IllegalAccessException ex) {
            throw notAccessible(ex);
        } catch (NoSuchFieldException ex) {
            throw new IllegalStateException("JDK PKCS#11 wrapper has no field " + name, ex);
        }
    }

    /** The CKM_ name of a mechanism code (hex for unknown codes). */
    public static String getMechanismName(long code) {
        return (String) invokeStatic("Functions", "getMechanismName", Long.valueOf(code));
    }

    /** The CKA_ name of an attribute type. */
    public static String getAttributeName(long type) {
        return (String) invokeStatic("Functions", "getAttributeName", Long.valueOf(type));
    }

    // PKCS#11 functions

    public void C_Finalize(Object reserved) throws PKCS11Exception {
        invoke("C_Finalize", reserved);
    }

    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        return (long[]) invoke("C_GetSlotList", Boolean.valueOf(tokenPresent));
    }

    public Object C_GetSlotInfo(long slotID) throws PKCS11Exception {
        return invoke("C_GetSlotInfo", Long.valueOf(slotID));
    }

    public Object C_GetTokenInfo(long slotID) throws PKCS11Exception {
        return invoke("C_GetTokenInfo", Long.valueOf(slotID));
    }

    public long[] C_GetMechanismList(long slotID) throws PKCS11Exception {
        return (long[]) invoke("C_GetMechanismList", Long.valueOf(slotID));
    }

    public Object C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
        return invoke("C_GetMechanismInfo", Long.valueOf(slotID), Long.valueOf(type));
    }

    public long C_OpenSession(long slotID, long flags) throws PKCS11Exception {
        // Always passes null for the JDK's application object and notify callback, so no session
        // callback can be registered through this class.
        return ((Long) invoke("C_OpenSession", Long.valueOf(slotID), Long.valueOf(flags), null, null)).longValue();
    }

    public void C_CloseSession(long session) throws PKCS11Exception {
        invoke("C_CloseSession", Long.valueOf(session));
    }

    public Object C_GetSessionInfo(long session) throws PKCS11Exception {
        return invoke("C_GetSessionInfo", Long.valueOf(session));
    }

    public void C_Login(long session, long userType, char[] pin) throws PKCS11Exception {
        invoke("C_Login", Long.valueOf(session), Long.valueOf(userType), pin);
    }

    public void C_Logout(long session) throws PKCS11Exception {
        invoke("C_Logout", Long.valueOf(session));
    }

    public long C_CreateObject(long session, Object attributeArray) throws PKCS11Exception {
        return ((Long) invoke("C_CreateObject", Long.valueOf(session), attributeArray)).longValue();
    }

    public void C_DestroyObject(long session, long object) throws PKCS11Exception {
        invoke("C_DestroyObject", Long.valueOf(session), Long.valueOf(object));
    }

    /** Fills the CK_ATTRIBUTE[] with the values; read them with {@link #getAttributeValue(Object, int)}. */
    public void C_GetAttributeValue(long session, long object, Object attributeArray) throws PKCS11Exception {
        invoke("C_GetAttributeValue", Long.valueOf(session), Long.valueOf(object), attributeArray);
    }

    public void C_FindObjectsInit(long session, Object attributeArray) throws PKCS11Exception {
        invoke("C_FindObjectsInit", Long.valueOf(session), attributeArray);
    }

    public long[] C_FindObjects(long session, long maxObjectCount) throws PKCS11Exception {
        return (long[]) invoke("C_FindObjects", Long.valueOf(session), Long.valueOf(maxObjectCount));
    }

    public void C_FindObjectsFinal(long session) throws PKCS11Exception {
        invoke("C_FindObjectsFinal", Long.valueOf(session));
    }

    public void C_DigestInit(long session, Object mechanism) throws PKCS11Exception {
        invoke("C_DigestInit", Long.valueOf(session), mechanism);
    }

    public void C_DigestUpdate(long session, byte[] in, int offset, int length) throws PKCS11Exception {
        // The 0 is the JDK's directIn native address. When it is 0, the JDK reads from the array
        // instead. C_SignUpdate and C_VerifyUpdate below pass the same fixed 0.
        invoke("C_DigestUpdate", Long.valueOf(session), Long.valueOf(0L), in, Integer.valueOf(offset),
            Integer.valueOf(length));
    }

    public void C_DigestKey(long session, long key) throws PKCS11Exception {
        invoke("C_DigestKey", Long.valueOf(session), Long.valueOf(key));
    }

    public int C_DigestFinal(long session, byte[] out, int offset, int length) throws PKCS11Exception {
        return ((Integer) invoke("C_DigestFinal", Long.valueOf(session), out, Integer.valueOf(offset),
            Integer.valueOf(length))).intValue();
    }

    public void C_SignInit(long session, Object mechanism, long key) throws PKCS11Exception {
        invoke("C_SignInit", Long.valueOf(session), mechanism, Long.valueOf(key));
    }

    public byte[] C_Sign(long session, byte[] data) throws PKCS11Exception {
        return (byte[]) invoke("C_Sign", Long.valueOf(session), data);
    }

    public void C_SignUpdate(long session, byte[] in, int offset, int length) throws PKCS11Exception {
        invoke("C_SignUpdate", Long.valueOf(session), Long.valueOf(0L), in, Integer.valueOf(offset),
            Integer.valueOf(length));
    }

    public byte[] C_SignFinal(long session) throws PKCS11Exception {
        // Always passes 0 for the JDK's expectedLen argument, and callers of this class cannot set
        // it.
        return (byte[]) invoke("C_SignFinal", Long.valueOf(session), Integer.valueOf(0));
    }

    public void C_VerifyInit(long session, Object mechanism, long key) throws PKCS11Exception {
        invoke("C_VerifyInit", Long.valueOf(session), mechanism, Long.valueOf(key));
    }

    public void C_Verify(long session, byte[] data, byte[] signature) throws PKCS11Exception {
        invoke("C_Verify", Long.valueOf(session), data, signature);
    }

    public void C_VerifyUpdate(long session, byte[] in, int offset, int length) throws PKCS11Exception {
        invoke("C_VerifyUpdate", Long.valueOf(session), Long.valueOf(0L), in, Integer.valueOf(offset),
            Integer.valueOf(length));
    }

    public void C_VerifyFinal(long session, byte[] signature) throws PKCS11Exception {
        invoke("C_VerifyFinal", Long.valueOf(session), signature);
    }

    public void C_EncryptInit(long session, Object mechanism, long key) throws PKCS11Exception {
        invoke("C_EncryptInit", Long.valueOf(session), mechanism, Long.valueOf(key));
    }

    /** Calls C_Encrypt, C_EncryptUpdate, C_Decrypt or C_DecryptUpdate; returns the output length. */
    public int cipher(String function, long session, byte[] in, byte[] out) throws PKCS11Exception {
        // The JDK functions take input and output offsets, lengths and direct addresses. This
        // always passes both addresses as 0 and uses the whole in and out arrays from offset 0.
        return ((Integer) invoke(function, Long.valueOf(session), Long.valueOf(0L), in, Integer.valueOf(0),
            Integer.valueOf(in.length), Long.valueOf(0L), out, Integer.valueOf(0), Integer.valueOf(out.length)))
            .intValue();
    }

    /** Calls C_EncryptFinal or C_DecryptFinal; returns the output length. */
    public int cipherFinal(String function, long session, byte[] out) throws PKCS11Exception {
        // Likewise fixes the direct address at 0 and always writes into the whole out array from
        // offset 0.
        return ((Integer) invoke(function, Long.valueOf(session), Long.valueOf(0L), out, Integer.valueOf(0),
            Integer.valueOf(out.length))).intValue();
    }

    public void C_DecryptInit(long session, Object mechanism, long key) throws PKCS11Exception {
        invoke("C_DecryptInit", Long.valueOf(session), mechanism, Long.valueOf(key));
    }

    public long C_GenerateKey(long session, Object mechanism, Object attributeArray) throws PKCS11Exception {
        return ((Long) invoke("C_GenerateKey", Long.valueOf(session), mechanism, attributeArray)).longValue();
    }

    public long[] C_GenerateKeyPair(long session, Object mechanism, Object publicKeyAttributeArray,
        Object privateKeyAttributeArray) throws PKCS11Exception {
        return (long[]) invoke("C_GenerateKeyPair", Long.valueOf(session), mechanism, publicKeyAttributeArray,
            privateKeyAttributeArray);
    }

    public long C_DeriveKey(long session, Object mechanism, long baseKey, Object attributeArray)
        throws PKCS11Exception {
        return ((Long) invoke("C_DeriveKey", Long.valueOf(session), mechanism, Long.valueOf(baseKey),
            attributeArray)).longValue();
    }

    public void C_SeedRandom(long session, byte[] seed) throws PKCS11Exception {
        invoke("C_SeedRandom", Long.valueOf(session), seed);
    }

    public void C_GenerateRandom(long session, byte[] randomData) throws PKCS11Exception {
        invoke("C_GenerateRandom", Long.valueOf(session), randomData);
    }

    // reflection

    private Object invoke(String name, Object... args) throws PKCS11Exception {
        // looked up on the public class; the object may be of a non-public subclass
        Method method = method(jdkClass("PKCS11"), name);
        try {
            return method.invoke(pkcs11_, args);
        } catch (InvocationTargetException ex) {
            throw convert(ex);
        } catch (IllegalAccessException ex) {
            throw notAccessible(ex);
        }
    }

    private static Object invokeStatic(String className, String name, Object... args) {
        try {
            return method(jdkClass(className), name).invoke(null, args);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw notAccessible(ex);
        }
    }

    /** The public method of the JDK class (or a superclass) with the name; the names used are unique. */
    private static Method method(Class<?> cls, String name) {
        String key = cls.getName() + '.' + name;
        synchronized (methods) {
            Method method = methods.get(key);
            if (method == null) {
                Method[] candidates = cls.getMethods();
                for (int i = 0; i < candidates.length; i++) {
                    if (candidates[i].getName().equals(name)) {
                        method = candidates[i];
                        break;
                    }
                }
                if (method == null) {
                    throw new IllegalStateException("JDK PKCS#11 wrapper has no method " + key);
                }
                methods.put(key, method);
            }
            return method;
        }
    }

    private static Class<?> jdkClass(String simpleName) {
        try {
            return Class.forName(PACKAGE + simpleName);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("The JDK's PKCS#11 wrapper (module jdk.crypto.cryptoki) is not available",
                ex);
        }
    }

    private static Object newInstance(Class<?> cls, Class<?>[] parameterTypes, Object... args) {
        try {
            Constructor<?> constructor = cls.getConstructor(parameterTypes);
            return constructor.newInstance(args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalStateException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw notAccessible(ex);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("JDK PKCS#11 wrapper: " + ex, ex);
        }
    }

    private static PKCS11Exception convert(InvocationTargetException ex) {
        Throwable cause = ex.getCause();
        if (cause != null && cause.getClass().getName().equals(PACKAGE + "PKCS11Exception")) {
            try {
                long code = ((Long) cause.getClass().getMethod("getErrorCode").invoke(cause)).longValue();
                PKCS11Exception result = new PKCS11Exception(code, cause.getMessage());
                result.initCause(cause);
                return result;
            } catch (ReflectiveOperationException reflectionError) {
                throw new IllegalStateException(cause);
            }
        }
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new IllegalStateException(cause);
    }

    private static IllegalStateException notAccessible(Exception ex) {
        return new IllegalStateException("The JDK's PKCS#11 wrapper is not accessible; run the JVM with "
            + "--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED", ex);
    }
}
