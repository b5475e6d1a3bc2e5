/*
 * Process-wide holder of the page's JavaScript window, taken from the applet context and used to
 * call page functions by name. setApplet must run first. Until then, or after it is given null,
 * callFunction only logs a warning and returns null.
 */
package pl.pelritec.procertum.applet.js;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSEngine {

  private final Logger log = LoggerFactory.getLogger(JSEngine.class);

  private static JSEngine instance;

  private JSObject appletWindow;

  /**
   * Lazily creates the single instance; synchronized so concurrent first calls share one object.
   */
  public static synchronized JSEngine getInstance() {
    if (instance == null) {
      instance = new JSEngine();
    }
    return instance;
  }

  /**
   * A host without a JavaScript window throws before assignment, so any previously set window
   * stays.
   */
  public synchronized void setApplet(JApplet applet) throws JSException {
    if (applet != null) {
      // Without the browser plug-in the page window comes from a host whose applet context is a JSObject.
      if (!(applet.getAppletContext() instanceof JSObject)) {
        throw new JSException("The applet's host offers no JavaScript window");
      }
      appletWindow = (JSObject) applet.getAppletContext();
    }
    else {
      appletWindow = null;
    }
  }

  /**
   * Returns null for a blank name, a missing window or a JavaScript error, and callers cannot tell
   * these apart from a function that returned null.
   */
  public Object callFunction(String functionName, Object... args) {
    if (StringUtils.isNotBlank(functionName)) {
      if (appletWindow != null) {
        try {
          log.debug(String.format("Uruchamiam funkcje %s", functionName));

          return appletWindow.call(functionName, args);
        } catch (JSException ex) {
          log.error("B\u0142ad podczas wywo\u0142ywania metody JavaScript: " + functionName, ex);
          return null;
        }
      } else {
        log.warn("Probowano wywolac funkcje JS przez niepoprawnie zainicjowany aplet: " + functionName);
      }
    }
    return null;
  }

}
