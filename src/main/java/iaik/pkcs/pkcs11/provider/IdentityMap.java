/*
 * Stores values in a HashMap under IdentityObject wrappers built around each key, so put, get and
 * remove all match keys through that wrapper's equality instead of the key's own; keySet unwraps
 * the stored wrappers through getObject.
 */
package iaik.pkcs.pkcs11.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A map implementation that is based on comparing the instance identities (==) 
 * of the key as opposed to key equivalency (<CODE>.equals(Object)</CODE>).
 * Caution: This class implementation is intentionally not synchronized.
 *
 */
class IdentityMap {

    private Map map_;

    IdentityMap() {
	map_ = new HashMap();
    }

    IdentityMap(int initalCapacity) {
	map_ = new HashMap(initalCapacity);
    }

    Object get(Object key) {
	return map_.get(new IdentityObject(key));
    }

    Collection keySet() {
	Vector collection = new Vector(map_.size());
	for (Iterator iterator = map_.keySet().iterator();
	     iterator.hasNext(); ) {
	    // Unwrapping fills a new Vector, so later edits to the returned collection never touch the
	    // map.
	    collection.addElement(((IdentityObject) iterator.next()).
				  getObject());
	}
	return collection;
    }

    Object put(Object key, Object value) {
	return map_.put(new IdentityObject(key), value);
    }

    Object remove(Object key) {
	return map_.remove(new IdentityObject(key));
    }

    int size() {
	return map_.size();
    }

}
