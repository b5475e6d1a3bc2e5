// Replacement of the absent toolkit class iaik.cms.com.fourthpass.ClassLocator, written from its callers in this tree.
package iaik.cms.com.fourthpass;

/**
 * Loads implementation classes by name.
 */
public class ClassLocator {

    private ClassLocator() {
    }

    /**
     * Loads a class through the context class loader, falling back to the loader of this class.
     *
     * @param className the fully qualified class name
     * @return the class
     * @throws ClassNotFoundException if the class cannot be found
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(className, true, cl);
            } catch (ClassNotFoundException e) {
                // fall through to the loader of this class
            }
        }
        return Class.forName(className);
    }
}
