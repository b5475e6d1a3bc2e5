/*
 * Listener interface for reporting failures, optionally with an extra message.
 */
package pl.pelritec.procertum.applet;

import java.util.EventListener;

public interface FaultListener extends EventListener {
	void error(Throwable th);
	void error(String message, Throwable th);
}
