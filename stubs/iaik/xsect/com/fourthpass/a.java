// Replacement of the absent toolkit class iaik.xsect.com.fourthpass.a, written from its callers in this tree.
package iaik.xsect.com.fourthpass;

import java.lang.reflect.Method;

/**
 * Reflection helper: looks a public method up by name and parameter types.
 */
public class a {

    /**
     * Returns the public method of the given class with the given name and parameter types (null
     * means no parameters).
     */
    public static Method b(Class clazz, String name, Class[] parameterTypes)
            throws NoSuchMethodException {
        return clazz.getMethod(name, parameterTypes);
    }
}
