/*
 * Finds the install directory of a smart-card software suite on Windows. It first runs the reg
 * query command for the registry key's ProductFolder value and parses the text output. If that
 * fails or names a directory that does not exist, it tries a fixed folder under the PROGRAMFILES
 * directory. It returns null on other systems or when neither location exists. Errors are logged,
 * never thrown.
 */
package pl.pelritec.procertum.pkcs11;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11Utils {

    private static final Logger logger = LoggerFactory.getLogger(Pkcs11Utils.class);

    /**
     * Zwraca katalog instalacji oprogramowania CryptoCard Suite (tylko Windows).
     * Ścieżka jest odczytywana z rejestru, a w razie niepowodzenia sprawdzana
     * jest domyślna ścieżka instalacji. Zwraca null, jeśli katalogu nie odnaleziono.
     */
    public static File getCryptoCardSuiteHome() {
        if (!SystemUtils.IS_OS_WINDOWS)
            return null;

        File cryptoCardSuiteHome = null;
        try {
            String REG_PRODUCT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\CryptoTech\\CCSuite";
            final String PRODUCT_FOLDER = "ProductFolder";
            String CHARSET = "CP852";
            String query = String.format("reg query \"%s\" /v \"%s\"", REG_PRODUCT, PRODUCT_FOLDER);
            Process process = Runtime.getRuntime().exec(query);
            // Waits for the command to finish, then treats any text written to stderr as failure.
            process.waitFor();
            String er = IOUtils.toString(process.getErrorStream(), CHARSET);
            if (StringUtils.isNotBlank(er))
                throw new IOException(er);

            String out = IOUtils.toString(process.getInputStream(), CHARSET);
            LineIterator lineIterator = new LineIterator(new StringReader(out));
            // reg query prints the key path on one line and the value on the next, e.g. "
            // ProductFolder    REG_SZ    D:\Apps\Suite". Removing the value name and the type
            // label and then trimming leaves "D:\Apps\Suite".
            while (lineIterator.hasNext()) {
                if (lineIterator.nextLine().equals(REG_PRODUCT)) {
                    if (lineIterator.hasNext()) {
                        StrBuilder strBuilder = new StrBuilder(lineIterator.nextLine());
                        strBuilder.deleteAll(PRODUCT_FOLDER);
                        strBuilder.deleteAll("REG_SZ");
                        strBuilder.trim();
                        cryptoCardSuiteHome = new File(strBuilder.toString());
                    }
                    // Stops at the first line equal to the key path, even when no value line
                    // follows it.
                    break;
                }
            }
        } catch (Exception e1) {
            logger.warn("Bład podczas wyszukiwania instalacji oprogramowania CryptoCard Suite", e1);
        }


        // The fallback also runs when the registry lookup succeeded but named a directory that
        // does not exist.
        if (cryptoCardSuiteHome == null || cryptoCardSuiteHome.exists() == false) {
            logger.warn("Bład podczas wczytywania z rejestru ścieżki instalacji oprogramowania CryptoCard Suite");
            logger.info("Wyszukiwanie oprogramowania CryptoCard Suite w domyślnej ścieżce instalacji");
            File programFiles = AccessController.doPrivileged(new PrivilegedAction<File>() {

                public File run() {
                    // If PROGRAMFILES is unset, getenv returns null and File treats the child
                    // alone as the path, so it resolves against the working directory.
                    return new File(System.getenv("PROGRAMFILES"), "CryptoTech");
                }
            });
            cryptoCardSuiteHome = new File(programFiles, "CryptoCard");
        }

        if (cryptoCardSuiteHome != null && cryptoCardSuiteHome.exists()) {
            logger.info("Odnaleziono oprogramowanie CryptoCard Suite zainstalowane w ścieżce: " + cryptoCardSuiteHome);
            return cryptoCardSuiteHome;
        } else {
            logger.info("Nie odnaleziono oprogramowania CryptoCard Suite");
            return null;
        }
    }
}
