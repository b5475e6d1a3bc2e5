/*
 * Discards the containers: execute only writes an info log line and ignores its argument. The
 * action label is read from the bundle when the instance is created and has no setter.
 */
package pl.pelritec.procertum.applet.callback;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.io.SignDataContainer;

public class NullCallback implements DataForwardCallback {

	private final Logger LOG = LoggerFactory.getLogger(NullCallback.class);
	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");
	private String actionString = bundle.getString("NullCallback.actionString");
	
	public void execute(SignDataContainer[] datas) throws Exception {
		LOG.info("Wysylanie danych do nikad...");
	}
	
	public String getActionString() {
		return actionString;
	}
}
