// Replacement of the absent toolkit class iaik.utils.Factory, written from its callers in this tree.
package iaik.utils;

import java.util.Hashtable;

/**
 * A registry of implementation classes: for a service class (key) and an implementation id,
 * the registered implementation class is instantiated on request.
 */
public abstract class Factory {

    private final Hashtable registry = new Hashtable();

    protected Factory() {
    }

    /**
     * Registers the implementation class for the given service class and implementation id.
     */
    protected void register(Class key, Object implementationId, Class implementation) {
        Hashtable impls;
        synchronized (registry) {
            impls = (Hashtable) registry.get(key);
            if (impls == null) {
                impls = new Hashtable();
                registry.put(key, impls);
            }
        }
        impls.put(implementationId, implementation);
    }

    /**
     * Creates an instance of the implementation registered for the service class and id.
     *
     * @param throwException if true, errors while instantiating are reported with their cause
     * @throws InstantiationException if nothing is registered or the instance cannot be created
     */
    protected Object create(Class key, Object implementationId, boolean throwException)
        throws InstantiationException {
        Hashtable impls = (Hashtable) registry.get(key);
        Class impl = (impls == null || implementationId == null) ? null : (Class) impls.get(implementationId);
        if (impl == null) {
            throw new InstantiationException("No implementation registered for " + implementationId);
        }
        try {
            return create(impl);
        } catch (RuntimeException ex) {
            InstantiationException ie = new InstantiationException("Cannot create " + impl.getName()
                + ": " + ex.getMessage());
            if (throwException) {
                ie.initCause(ex);
            }
            throw ie;
        }
    }

    /**
     * Creates an instance of the given implementation class with its no-argument constructor.
     */
    protected Object create(Class implementation) {
        try {
            return implementation.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new InternalErrorException("Error creating " + implementation.getName(), ex);
        }
    }
}
