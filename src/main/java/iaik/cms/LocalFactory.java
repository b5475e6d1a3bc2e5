/*
 * Factory subclass whose register and keyed create only forward to Factory, redeclared here so
 * classes in this package can call them. The single-argument create instead builds an instance
 * directly from the given class.
 */
package iaik.cms;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

final class LocalFactory extends Factory
{
  protected LocalFactory()
  {
  }

  protected void register(Class key, Object implementationId, Class implementation)
  {
    super.register(key, implementationId, implementation);
  }

  protected Object create(Class key, Object implementationId, boolean throwException)
  throws InstantiationException
  {
    return super.create(key, implementationId, throwException);
  }

  protected Object create(Class key)
  {
    Object result = null;

    try
    {
      // Class.newInstance needs an accessible no-argument constructor; either failure is rethrown
      // as the unchecked InternalErrorException, so callers handle no checked exception.
      result = key.newInstance();
    }
    catch (InstantiationException ie)
    {
      throw new InternalErrorException("Error creating local implementation!", ie);
    }
    catch (IllegalAccessException iae)
    {
      throw new InternalErrorException("Error creating local implementation!", iae);
    }
    return result;
  }
}
