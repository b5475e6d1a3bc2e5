package pl.pelritec.procertum.util;

/**
 * Dostarcza MessageProvider tlumaczacy kody bledow (PKIErrorCode) na komunikaty z pakietu
 * zasobow pl/pelritec/procertum/resources/Messages.
 */
public class MessageProviderFactory {

    private static final MessageProvider INSTANCE = new ResourceMessageProvider();

    private MessageProviderFactory() {
    }

    public static MessageProvider getInstance() {
        return INSTANCE;
    }
}
