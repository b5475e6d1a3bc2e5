package pl.pelritec.procertum.util;

/**
 * Blad odczytu lub skladni wartosci w konfiguracji (pliku wlasciwosci).
 */
public class PropertiesUtilException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertiesUtilException(String message) {
        super(message);
    }

    public PropertiesUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
