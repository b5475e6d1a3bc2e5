// Replacement of the absent toolkit class iaik.xsect.com.fourthpass.ReflectionUtils, written from its callers in this tree.
package iaik.xsect.com.fourthpass;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ReflectionUtils {

    /**
     * Returns the public method of the given name and parameter types, or null if the class has
     * none.
     */
    public static Method findMethod(Class clazz, String name, Class[] parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Loads a class through the context class loader, falling back to the loader of this class.
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return cl.loadClass(className);
            } catch (ClassNotFoundException e) {
                // fall through
            }
        }
        return Class.forName(className);
    }
}
