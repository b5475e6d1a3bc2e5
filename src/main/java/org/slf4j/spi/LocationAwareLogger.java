/*
 * Extends Logger with one log call taking a marker, fqcn, numeric level, message and throwable.
 */
package org.slf4j.spi;

import org.slf4j.Logger;
import org.slf4j.Marker;

public interface LocationAwareLogger extends Logger {

	
	public void log(Marker marker, String fqcn, int level, String message,
			Throwable t);
}
