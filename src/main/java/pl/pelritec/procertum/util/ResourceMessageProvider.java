/*
 * Looks up messages in the pl/pelritec/procertum/resources/Messages bundle, falls back to the
 * caller's default when the bundle or the key is missing, and fills %0, %1, … placeholders through
 * StringUtils.replaceParams.
 */
package pl.pelritec.procertum.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ResourceMessageProvider implements MessageProvider {
    public String getMessage(String key, String defaultMessage) {
        try {
            ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/resources/Messages");
            if (messages == null) {
                return defaultMessage;
            }
            return messages.getString(key);
        } catch (MissingResourceException ex) {
            return defaultMessage;
        }
    }

    /**
     * Uses the key itself as the default, so an unknown key comes back as the key text with its
     * parameters substituted.
     */
    public String getMessage(String key, String[] params) {
        return getMessage(key, key, params);
    }

    public String  getMessage(String key, String defaultMessage, String[] params) {
        String tmpMsg = getMessage(key, defaultMessage);
        return StringUtils.replaceParams(tmpMsg, params);
    }
}
