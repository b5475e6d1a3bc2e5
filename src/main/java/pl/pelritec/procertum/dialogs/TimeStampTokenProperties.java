/*
 * Turns a time-stamp token's TSTInfo into display rows of label and value properties for a
 * property table. The constructor calls one builder per field in a fixed order. Each builder
 * returns a Property or null, and only non-null results are appended to the inherited properties
 * list, so the order of calls is the row order and a missing field leaves no row. Labels come from
 * the Messages bundle, which is loaded first because every builder reads it. Optional fields are
 * null-checked, while most mandatory fields are read inside try/catch, so a failure is logged and
 * drops only that row.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.GeneralName;
import iaik.tsp.Accuracy;
import iaik.tsp.TimeStampToken;

import java.math.BigInteger;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Model wyświetlania informacji o znaczniku czasu
 */
class TimeStampTokenProperties extends PropertyTableModel {

    private static final Logger log = LoggerFactory.getLogger(TimeStampTokenProperties.class);

    /**
     * Pliki z komunikatami
     */
    private final ResourceBundle messages;

    /**
     * Tworzy model wyświetlania informacji o znaczniku czasu
     *
     * @param timeStampToken znacznik czasu
     */
    public TimeStampTokenProperties(TimeStampToken timeStampToken) {
        // Must be assigned before any builder runs, because each builder looks up its label in
        // this bundle.
        messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        Property p;

        p = versionProperty(timeStampToken);
        // A null result means the field was absent or could not be read; skipping it keeps empty
        // rows out of the table.
        if(p!=null) properties.add(p);

        p = serialNumberProperty(timeStampToken);
        if(p!=null) properties.add(p);

        p = genTimeProperty(timeStampToken);
        if(p!=null) properties.add(p);

        p = nonceProperty(timeStampToken);
        if(p!=null) properties.add(p);

        p = tsaProperty(timeStampToken);
        if(p!=null) properties.add(p);

        p = hashProperty(timeStampToken);
        if(p!=null) properties.add(p);

        p = policyProperty(timeStampToken);        
        if(p!=null) properties.add(p);

        p = accuracyProperty(timeStampToken);
        if(p!=null) properties.add(p);

        p = orderingProperty(timeStampToken);
        if(p!=null) properties.add(p);

    }

    private Property nonceProperty(TimeStampToken timeStampToken) {
        Property p = null;
        // The nonce is optional in a TSTInfo, so every link of the chain is checked instead of
        // relying on a catch; the value is shown as uppercase hexadecimal.
        if (timeStampToken != null && timeStampToken.getTSTInfo() != null && timeStampToken.getTSTInfo().getNonce() != null)
        {
            p = new Property(messages.getString("Token transakcji (nonce)"),
                    StringUtils.addSpaces(HexUtil.biToHex(timeStampToken.getTSTInfo().getNonce()).toUpperCase(), 2));
        }
        return p;
    }

    private Property orderingProperty(TimeStampToken timeStampToken) {
        Property p = null;
        if (timeStampToken != null && timeStampToken.getTSTInfo() != null)
        {
            // Ordering is a plain boolean, so this row exists whenever TSTInfo does and shows the
            // localized yes or no text.
            p = new Property(messages.getString("Uporządkowanie żądań"),
                    timeStampToken.getTSTInfo().getOrdering() ? messages.getString("tak") : messages.getString("nie"));
        }
        return p;
    }

    private Property policyProperty(TimeStampToken timeStampToken) {
        Property p = null;
        if(timeStampToken!=null && timeStampToken.getTSTInfo()!=null){
            p = new Property(messages.getString("Identyfikator polityki"), timeStampToken.getTSTInfo().getTSAPolicyID().getID());
        }
        return p;
    }

    private Property tsaProperty(TimeStampToken timeStampToken) {
        Property p = null;
        if(timeStampToken!=null && timeStampToken.getTSTInfo()!=null){
            GeneralName generalName = timeStampToken.getTSTInfo().getTsa();
            if(generalName!=null){
                // The TSA name is optional. When present, its string form is passed twice: once on
                // a single line, and once with every comma turned into a newline, so "CN=A,O=B"
                // becomes the two lines "CN=A" and "O=B".
                String tsaName = generalName.getName().toString();
                String tsaNameMultilined = tsaName.replace(',', '\n');
                p = new Property(messages.getString("Urząd znakowania czasem"), tsaName, tsaNameMultilined);
            }
        }
        return p;
    }

    private Property versionProperty(TimeStampToken timeStampToken) {
        Property p = null;
        // There are no null checks here: a null token or TSTInfo throws inside the try, is logged,
        // and the row is left out. The version number gets a "V" prefix, so 1 becomes "V1".
        try {
            p = new Property(messages.getString("Wersja"), "V" + new Integer(timeStampToken.getTSTInfo().getVersion()));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania wersji znacznika czasu", e);
        }
        return p;
    }

    private Property serialNumberProperty(TimeStampToken timeStampToken) {
        Property p = null;
        try {
            // The serial is formatted as hex by CertificateInfoUtil; any exception on the way is
            // logged and drops the row.
            BigInteger _serial = timeStampToken.getTSTInfo().getSerialNumber();
            p = new Property(messages.getString("Numer seryjny"), CertificateInfoUtil.getBigIntegerHexString(_serial));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania numeru seryjnego znacznika czasu", e);
        }
        return p;
    }

    private Property genTimeProperty(TimeStampToken timeStampToken) {
        Property p = null;
        try {
            Date _date = timeStampToken.getTSTInfo().getGenTime();
            // The pattern gives the date, the 24-hour time and the numeric zone offset (for
            // example ending "+0100"), formatted in the JVM's default time zone.
            String format = DateFormatUtils.format(_date, "yyyy-MM-dd HH:mm:ss Z");
            p = new Property(messages.getString("Czas"), format);
        } catch (Exception e) {
            log.error("Błąd podczas pobierania daty wygenerowania znacznika czasu", e);
        }
        return p;
    }

    private Property hashProperty(TimeStampToken timeStampToken) {
        Property p = null;
        try {
            // The row pairs the hash algorithm name, as its value, with the digest in uppercase
            // hex, as the third argument.
            byte[] hashedMsg = timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage();
            String algorithm = timeStampToken.getTSTInfo().getMessageImprint().getHashAlgorithm().getName();
            p = new Property(messages.getString("Skrót z oznakowanych danych"), algorithm, StringUtils.addSpaces(HexUtil.bytesToHex(hashedMsg).toUpperCase(), 2));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania skrótu podpisanej wiadomości ze znacznika czasu", e);
        }
        return p;
    }

    private Property accuracyProperty(TimeStampToken timeStampToken) {
        Property p = null;
        try {
            // Accuracy is optional; when it is null no row is built and nothing is logged.
            Accuracy accuracy = timeStampToken.getTSTInfo().getAccuracy();
            if(accuracy!=null){
                StringBuilder b = new StringBuilder();
                // Each part is followed by ", ", so the single-line text ends in a trailing
                // separator. For example, seconds 1, millis 500 and micros 0 give "Sekundy: 1,
                // Milisekundy: 500, Mikrosekundy: 0, " with the localized labels.
                b.append(messages.getString("Sekundy")+": "+accuracy.getSeconds()+", ");
                b.append(messages.getString("Milisekundy")+": "+accuracy.getMillis()+", ");
                b.append(messages.getString("Mikrosekundy")+": "+accuracy.getMicros()+", ");
                // The second form replaces every ", " with the platform line separator, which
                // gives one part per line plus a trailing line break.
                p = new Property(messages.getString("Dokładność"), b.toString(),
                        org.apache.commons.lang.StringUtils.replace(b.toString(), ", ", SystemUtils.LINE_SEPARATOR));
            }
        } catch (Exception e) {
            log.error("Błąd podczas pobierania dokładności znacznika czasu", e);
        }
        return p;
    }
}
