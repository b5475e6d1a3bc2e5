/*
 * Makes Factory's registration and creation methods reachable from this package, and creates a
 * service class directly through its no-argument constructor, turning any reflective failure into
 * an unchecked InternalErrorException.
 */
package iaik.x509.extensions.qualified.structures;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * Factory creating locally registered implementations.
 *
 */
final class LocalImplementationFactory extends Factory {
    
    /**
     * Overriding only to delegate lets classes in this package call this protected method, since
     * protected members also grant access within their own package.
     */
    protected void register(Class implementationClass, Object cookie, Class service) {
        super.register(implementationClass, cookie, service);
    }
    
    protected Object create(Class service, Object cookie, boolean reThrow) throws InstantiationException {
        return super.create(service, cookie, reThrow);
    }
    
    /**
     * @see iaik.utils.Factory#create(Class)
     */
    protected Object create(Class service) {
        try {
            // Fails when the class is abstract or has no accessible no-argument constructor; both
            // failures end in the same unchecked exception.
            return service.newInstance();
        }
        catch (InstantiationException ex) {
            throw new InternalErrorException("Error creating local implementation!", ex);
        }
        catch (IllegalAccessException ex) {
            throw new InternalErrorException("Error creating local implementation!", ex);
        }
    }    

    protected LocalImplementationFactory() {
    }

}
