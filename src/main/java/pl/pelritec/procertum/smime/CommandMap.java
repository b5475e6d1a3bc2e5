package pl.pelritec.procertum.smime;

import javax.activation.MailcapCommandMap;

/**
 * Rejestruje w domyslnej mapie polecen JavaBeans Activation Framework obslugi tresci S/MIME
 * (podpisane, zaszyfrowane, zadania PKCS#10), potrzebne przy parsowaniu i zapisie wiadomosci.
 */
public class CommandMap {

    private static final String[] MAILCAP = {
        "multipart/signed;; x-java-content-handler=iaik.smime.signed_content",
        "application/pkcs7-signature;; x-java-content-handler=iaik.smime.signed_content",
        "application/x-pkcs7-signature;; x-java-content-handler=iaik.smime.signed_content",
        "application/pkcs7-mime;; x-java-content-handler=iaik.smime.encrypted_content",
        "application/x-pkcs7-mime;; x-java-content-handler=iaik.smime.encrypted_content",
        "application/pkcs10;; x-java-content-handler=iaik.smime.pkcs10_content",
        "application/x-pkcs10;; x-java-content-handler=iaik.smime.pkcs10_content"
    };

    private static boolean initialized = false;

    private CommandMap() {
    }

    /**
     * Adds the S/MIME entries to the default MailcapCommandMap (or installs a new one when the
     * default map is of another kind). Later calls do nothing.
     */
    public static synchronized void initDefaultCommandMap() {
        if (initialized) {
            return;
        }
        javax.activation.CommandMap current = javax.activation.CommandMap.getDefaultCommandMap();
        MailcapCommandMap mailcap;
        if (current instanceof MailcapCommandMap) {
            mailcap = (MailcapCommandMap) current;
        } else {
            mailcap = new MailcapCommandMap();
        }
        for (String entry : MAILCAP) {
            mailcap.addMailcap(entry);
        }
        javax.activation.CommandMap.setDefaultCommandMap(mailcap);
        initialized = true;
    }
}
