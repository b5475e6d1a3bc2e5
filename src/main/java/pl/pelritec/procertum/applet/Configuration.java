package pl.pelritec.procertum.applet;

import java.applet.Applet;
import java.awt.Cursor;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.web.AppletConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.io.MultiDataSourceTableModel;
import pl.pelritec.procertum.util.Base64;

/**
 * Obiekt typu <code>pl.pelritec.procertum.applet.Configuration</code>
 * zawiera aktualną, wczytaną za pomocą klasy {@link #conf} konfigurację aplikacji.
 * Zawira również wartości domyślne parametrów konfiguracyjnych.
 */
public final class Configuration {
    /**
     * Lookup chain over several configurations. A key is answered by the first configuration in
     * append order that holds a non-null value for it, so earlier entries shadow later ones.
     */
    class CompositeConfiguration2 extends AbstractConfiguration {

        List<org.apache.commons.configuration.Configuration> configs = new ArrayList<org.apache.commons.configuration.Configuration>();

        public void append(org.apache.commons.configuration.Configuration config) {
            configs.add(config);
        }

        @Override
        protected void addPropertyDirect(String key, Object value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Key enumeration is not supported, so anything in the base class that iterates keys
         * throws on this object.
         */
        public Iterator getKeys() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public Object getProperty(String key) {
            // The search runs in append order. The first configuration holding the key wins, and
            // null is returned only when none of them holds it.
            for (int i = 0; i < configs.size(); i++) {
                org.apache.commons.configuration.Configuration cfg = configs
                        .get(i);
                if (cfg.getProperty(key) != null) {
                    return cfg.getProperty(key);
                }
            }
            return null;
        }

        @Override
        public boolean containsKey(String key) {
            return getProperty(key) != null;
        }

        @Override
        public boolean isEmpty() {
            for (org.apache.commons.configuration.Configuration cfg : configs) {
                if (!cfg.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void setProperty(String key, Object value) {
            // Writes always go to the first appended configuration. Because reads search that one
            // first, a value set here shadows the same key from every later source.
            configs.get(0).setProperty(key, value);
        }
    }
    private static final Logger log = LoggerFactory.getLogger(Configuration.class);

    private final static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");

    private AbstractConfiguration conf = null;

    /**
     * Domyślne wartości parametrów konfiguracji
     */
    private final static Boolean GUI_VISIBLE_DEFAULT_VALUE = true;

    private final static String GUI_LOOK_AND_FEEL_DEFUALT_VALUE = null;

    private final static Boolean GUI_SHOW_SELECT_FILE_COMPONENT_DEFAULT_VALUE = true;

    private final static Boolean GUI_SHOW_STATUS_BAR_MESSAGES_DEFAULT_VALUE = Boolean.TRUE;

    private final static Boolean SIGN_DATA_TYPE_SITE_BASE64_DEFAULT_VALUE = Boolean.FALSE;

    private final static Boolean SIGN_QUALIFIED_FORCED_DEFAULT_VALUE = false;
    
    private final static Boolean SIGN_QUALIFIED_FORCED_CHANGE_ALLOWED_DEFAULT_VALUE = true;

    private final static String SIGN_FORMAT_DEFAULT_VALUE = SignFormat.XADES.name();

    private final static String SIGN_TYPE_DEFAULT_VALUE = SignType.IMPLICIT
            .name();

    private final static String SIGN_MODE_DEFAULT_VALUE = SignMode.SIGN.name();

    private final static Integer SIGN_PIN_CACHING_TIME_DEFAULT_VALUE = 0;

    private final static String SIGN_DATA_XPATH_DEFAULT_VALUE = null;

    private final static String SIGN_KEY_NAME_DEFAULT_VALUE = null;

    private final static Boolean SIGN_ONE_SIGN_FOR_MANY_DATA_DEFAULT_VALUE = Boolean.FALSE;

    private final static String SIGN_ONE_SIGN_FOR_MANY_DATA_NAME_DEFAULT_VALUE = bundle.getString("Configuration.oneSignForManyData.defaultName");

    private final static String SIGN_COMMITENT_TYPE_INDICATION_DEFAULT_VALUE = null;

    /**
     * Chosen once per JVM in the static block below, according to the operating system. The list
     * comes from Arrays.asList, so it is fixed-size.
     */
    private static List<String> SIGN_PKCS11_DEFAULT_DRIVERS = null;
    
    private final static Boolean SIGN_PKCS11_USE_LOCAL_DRIVERS_DEFAULT_VALUE = false;
    
    private final static Boolean SIGN_PKCS11_USE_EMBED_DRIVERS_DEFAULT_VALUE = true;

    public static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

    static {
        // Windows and other systems get different default PKCS#11 library names. The list order is
        // kept as given.
        if (SystemUtils.IS_OS_WINDOWS) {
            SIGN_PKCS11_DEFAULT_DRIVERS = Arrays.asList("cryptoCertumPKCS11",
                    "aetpkss1", "cryptoCertum3PKCS", "crypto3PKCS", "CCPkiP11");
        } else {
            SIGN_PKCS11_DEFAULT_DRIVERS = Arrays.asList("opensc-pkcs11",
                    "cryptoCertum3PKCS", "crypto3PKCS");
        }
    }

    /**
     * Tablica zawierająca listę parametrów używanych w konfiguracji.
     * <p>
     * Parametr konfiguracyjny jest wpisywany w tagu <code>param</code> jako
     * wartość atrybutu <code>name</code>.
     */
    @SuppressWarnings("unused")
	public static String[][] getParameterInfo() {
        // Name table of recognised parameters. Each row is {name, type, description}; only the
        // name column is filled.
        String pinfo[][] = { 
            { "gui.visible", "", "" },
            { "gui.initApplet", "", ""},
            { "gui.hideApplet", "", ""},
            { "gui.dialogStyle", "", ""},
            
            { "gui.lookAndFeel", "", "" },
            { "gui.showSelectFileComponent", "", ""},
            { "gui.showFilesToSignColumns", "", ""},
            { "gui.showStatusBarMessages", "", ""},
            { "gui.locale", "", ""},
            { "sign.dataType", "", "" },
            { "sign.dataType.site.base64", "", ""},
            { "sign.data", "", "" },
            { "sign.dataFileName", "", ""},
            { "sign.dataDescription", "", ""},
            { "sign.data.contentType", "", ""},
            { "sign.qualifiedForced", "", "" },
            { "sign.qualifiedForcedChangeAllowed", "", "" },
            { "sign.format", "", "" },
            { "sign.type", "", ""},
            { "sign.mode", "", ""},
            { "sign.tsaAddress", "", ""},
            { "sign.pkcs11.drivers", "", ""},
            { "sign.pinCachingTime", "", ""},
            { "sign.data.xpath", "", "" },
            { "sign.keyName", "", ""},
            { "sign.oneSignForManyData", "", ""},
            { "sign.oneSignForManyData.name", "", ""},
            { "sign.commitmentTypeIndication", "", ""},
            { "sign.pkcs11.useLocalDrivers", "", ""},
            { "sign.pkcs11.useEmbedDrivers", "", ""},
            { "sign.signerRole", "", ""},
            { "sign.acceptedCertificate.serialNumber", "", ""},
            { "sign.acceptedCertificate.issuer", "", ""},
            { "callback.class", "", "" },
            { "callback.javascript.beforeDataRetrieving", "", "" },
            { "callback.javascript.afterSuccessfulDataRetrieving", "", ""},
            { "callback.javascript.afterFailedDataRetrieving", "", ""},
            { "callback.javascript.beforeCertificatesLoading", "", ""},
            { "callback.javascript.afterCertificatesLoading", "", ""},
            { "callback.javascript.beforeCertificateSelection", "", ""},
            { "callback.javascript.afterCertificateSelected", "", ""},
            { "callback.javascript.afterCertificateSelectionCanceled", "", ""},
            { "callback.javascript.beforePinEntering", "", ""},
            { "callback.javascript.afterPinEntered", "", ""},
            { "callback.javascript.afterIncorrectPinEntered", "", ""},
            { "callback.javascript.afterPinEnteringCanceled", "", ""},
            { "callback.javascript.beforeSigning", "", ""},
            { "callback.javascript.afterSuccessfulSigning", "", ""},
            { "callback.javascript.afterFailedSigning", "", ""},
            { "callback.javascript.afterSigning", "", ""},
            { "callback.javascript.onError", "", ""},
            { "callback.javascript.beforeSignCallbackHandling", "", ""},
            { "callback.javascript.afterSignCallbackHandled", "", ""},
            { "callback.javascript.afterErrorWhileSignCallbackHandling", "", ""},
            { "redirectURL", "", "" }, 
            { "sign.type", "", ""}, 
            { "sign.type", "", ""}, 
            { "sign.type", "", ""} 
          };
        return pinfo;
    }

    /**
     * <code>pl.pelritec.procertum.applet.Configuration.SignFormat</code> -
     * enumeracja która zawiera kolejne formaty podpisu obsługiwane przez apleta:
     * <ul>
     * <li>{@link #ETSI}</li>
     * <li>{@link #XADES}</li>
     * <li>{@link #ETSI_T}</li>
     * <li>{@link #XADES_T}</li>
     * <li>{@link #XADES_C}</li>
     * <li>{@link #SMIME}</li>
     * </ul>
     *
     * Posiada metody umożliwiające identyfikują tzw. rodzine formatów:
     * <ul>
     * <li>{@link #isETSI()}</li>
     * <li>{@link #isXAdES()}</li>
     * </ul>
     */
    public static enum SignFormat {

        /**
         * ETSI
         */
        ETSI,
        /**
         * XADES
         */
        XADES,
        /**
         * ETSI_T
         */
        ETSI_T,
        /**
         * XADES_T
         */
        XADES_T,
        /**
         * XADES_C
         */
        XADES_C, 

        SMIME;
        /**
         * Zwraca <code>true</code> jeżeli format podpisu należy do rodziny
         * formatów ETSI.
         * @return <code>true</code> jeżeli format podpisu należy do rodziny
         * formatów ETSI
         * <p>
         */
        public boolean isETSI() {
            // Only the ETSI and ETSI_T constants form this family.
            return this.equals(ETSI) || this.equals(ETSI_T);
        }

        /**
         * Zwraca <code>true</code> jeżeli format podpisu należy do rodziny
         * formatów XAdES.
         * @return <code>true</code> jeżeli format podpisu należy do rodziny
         * formatów XAdES
         * <p>
         */
        public boolean isXAdES() {
            // XADES, XADES_T and XADES_C form this family. SMIME belongs to neither family.
            return this.equals(XADES) || this.equals(XADES_T)
                    || this.equals(XADES_C);
        }

        boolean isSMIME() {
            return this.equals(SMIME);
        }
    }

    /**
     * <code>pl.pelritec.procertum.applet.Configuration.SignType</code> - 
     * enumeracja, która zawiera kolejne rodzaje podpisu obsługiwane przez apleta:
     * <ul>
     * <li>{@link #IMPLICIT}</li>
     * <li>{@link #EXPLICIT}</li>
     * <li>{@link #ENVELOPED}</li>
     * </ul>
     * Posiada metode umożliwiającą weryfikacje wartości parametru ze strony:
     * <ul>
     * <li>{@link #getSignTypeForName(String)}</li>
     * </ul>
     */
    public static enum SignType {

        /**
         * IMPLICIT
         */
        IMPLICIT,
        /**
         * EXPLICIT
         */
        EXPLICIT,
        /**
         * ENVELOPED
         */
        ENVELOPED;

        /**
         * Zwraca typ podpisu na podstawie nazwy typu
         * @param name Wartość podana w konfiguracji apletu dla parametru sign.type
         * <p>
         * @return SignType jeśli znaleziono odpowiadający typ podpisu, null jeśli nie znaleziono
         * <p>
         */
        public static SignType getSignTypeForName(String name) {
            // Matching ignores case and accepts aliases: ENVELOPING maps to IMPLICIT and DETACHED
            // maps to EXPLICIT. The name must be non-null because it is dereferenced directly.
            if (name.equalsIgnoreCase("IMPLICIT")
                    || name.equalsIgnoreCase("ENVELOPING")) {
                return IMPLICIT;
            } else if (name.equalsIgnoreCase("EXPLICIT")
                    || name.equalsIgnoreCase("DETACHED")) {
                return EXPLICIT;
            } else if (name.equalsIgnoreCase("ENVELOPED")) {
                return ENVELOPED;
            } else {
                // Unknown names give null rather than an exception, so the caller decides how to
                // fail.
                return null;
            }
        }
    }

    /**
     * <code>pl.pelritec.procertum.applet.Configuration.DataType</code> -
     * zawiera informacje o pochodzeniu danych do podpisania przez apleta:
     * <ul>
     * <li>{@link #FILE}</li>
     * <li>{@link #URL}</li>
     * <li>{@link #SITE}</li>
     * </ul>
     * Posiada metodę:
     * <ul>
     * <li>{@link #isSite()}</li>
     * </ul>
     */
    public static enum DataType {

        /**
         * FILE
         */
        FILE,
        /**
         * URL
         */
        URL,
        /**
         * SITE
         */
        SITE;

        /**
         * Zwraca <code>true</code> w przypadku ustawienia wartości
         * <code>SITE</code> w konfiguracji apletu
         * @return <code>true</code> w przypadku ustawienia wartości
         * <code>SITE</code> w konfiguracji apletu
         * <p>
         */
        public boolean isSite() {
            return this.equals(SITE);
        }
    }

    /**
     * Opcje jak do podpisu przystąpić: podpis, kontrasygnata
     */
    public static enum SignMode {

        SIGN, COUNTER_SIGN;
    }

    /**
     * Konstruktor obikektu <code>Configuration</code>
     * @param applet - uruchomiona instancja klasy Applet
     * <p>
     */
    public Configuration(Applet applet) {
        // Any failure while building the sources is only logged. In that case conf stays null, and
        // every getter would then fail on its first access.
        try {
            AppletConfiguration ac = new AppletConfiguration(applet);
            // The applet source splits (and trims) its values itself unless told not to.
            ac.setDelimiterParsingDisabled(true);
            // Source order decides precedence. The empty in-memory HierarchicalConfiguration comes
            // first so that values written at run time, such as the sign format, override the
            // applet parameters. The applet's param tags are consulted second.
            conf = new CompositeConfiguration2();
            conf.append(new HierarchicalConfiguration());
            conf.append(ac);

            conf.setDelimiterParsingDisabled(false);
            // The list delimiter is set to the zero character, so in practice parameter values are
            // not split into lists on commas. Values such as sign.signerRole therefore arrive
            // whole and are split by hand.
            conf.setListDelimiter((char) 0);
            log.debug("Wczytano plik konfiguracyjny");
        } catch (Exception e) {
            log.error("Nie udało się wczytać konfiguracji", e);
        }

    }

    /**
     * Weryfikuje poprawność parametrów roli podpisującego oraz nazw plików
     * danych podpisywanych
     */
    public void verifyParameters() {
        // These calls are made for their exceptions only. Each one throws IllegalArgumentException
        // on a malformed value, and the returned values are discarded.
        getSignerRoleName();
        getSignerRoleAuthority();
        verifySignDataFileName();
    }

    /**
     * Weryfikuje unikalność nazw plików do podpisywania
     */
    protected void verifySignDataFileName() {
        ArrayList<String> names = new ArrayList<String>();
        int count = getDataCount();
        // Each file name is compared with every earlier one. Null names are skipped, so only names
        // that are present must be distinct. Exact, case-sensitive equality decides a duplicate.
        for (int index = 0; index < count; ++index) {
            // Under the SITE data type this call itself throws when a name is missing. It also
            // throws when sign.dataType is unset or unknown.
            String name = getSignDataFileName(index);
            if (name != null) {
                if (names.contains(name)) {
                    throw new IllegalArgumentException(
                            "Nazwy plików danych podpisywanych muszą być unikalne");
                }

                names.add(name);
            }
        }
    }

    /**
     * Zwraca ilość danych do podpisania
     * @return ilość danych do podpisania
     * <p>
     */
    public int getDataCount() {
        int count = 0;
        // The loop ends at the first missing index. Example: with sign.data[0], sign.data[1] and
        // sign.data[3] set, the count is 2 and index 3 is never reached.
        for (int index = 0;; ++index) {
            String data = null;
            // An unindexed sign.data counts as exactly one item and ends the count at once, so any
            // indexed sign.data[n] values are then ignored.
            if (index == 0) {
                data = conf.getString("sign.data", null);
                if (data != null) {
                    count++;
                    return count;
                }
            }

            data = conf.getString("sign.data[" + index + "]", null);

            if (data == null) {
                return count;
            }
            ++count;
        }
    }

    /**
     * Zwraca wartość zawartości danych do podpisania odzyskaną z pliku
     * konfiguracyjnego przy pomocy unikalnego indeksu
     * @param index - indeks danych do podpisania
     * @return Object - zawartość danych do podpisania
     * <p>
     * @throws java.io.IOException
     */
    public Object getData(int index) throws IOException {
        String data = null;
        // Index 0 prefers the unindexed sign.data and falls back to sign.data[0]. Other indexes
        // read only their indexed key.
        if (index == 0) {
            //Parametr sign.data bez indeksu
            data = conf.getString("sign.data", null);

            if (data == null) {
                data = conf.getString("sign.data[" + index + "]", null);
            }
        } else {
            data = conf.getString("sign.data[" + index + "]", null);
        }

        if (data == null) {
            throw new IllegalArgumentException(
                    "Nie ustawiono danych dla indeksu: " + index);
        }

        // This never returns null, because it falls back to application/octet-stream.
        String contentType = getDataContentType(index);

        switch (getDataType()) {
            case SITE:

                // For SITE data, a content type starting with "text" (any case), such as text/xml,
                // is taken as UTF-8 text. Any other type is treated as Base64 and decoded.
                if (contentType.toLowerCase().startsWith("text")) {
                    return data.getBytes("UTF-8");
                } else {
                    return pl.pelritec.procertum.util.Base64.decode(data);
                }
            case URL:
                // Under the URL data type the value must be a well-formed URL, otherwise
                // MalformedURLException, an IOException, is thrown.
                return new URL(data);
            case FILE:
                // The FILE data type returns null here, so callers must obtain FILE content from
                // another source.
                return null;
            default:
                throw new IllegalArgumentException("Ustawiono nieprawidłowe źródło danych");
        }
    }

    /**
     * Zwraca typ MIME danych do podpisania o danym unikalnym indeksie
     * @param index - indeks danych do podpisania
     * @return String - typ MIME danych do podpisania
     * <p>
     */
    public String getDataContentType(int index) {

        // A per-index content type overrides the shared sign.data.contentType. The final fallback
        // is application/octet-stream.
        String contentType = conf.getString("sign.data.contentType[" + index + "]", null);

        if (contentType == null) {
            contentType = conf.getString("sign.data.contentType", "application/octet-stream");
        }

        return contentType;
    }

    /**
     * Zwraca wartość <code>pl.pelritec.procertum.applet.Configuration.DataType</code>
     * jeżeli została poprawnie ustawiona w konfiguracji apletu, w przeciwnym wypadku
     * rzuca wyjątek
     * @return DataType - wartość <code>pl.pelritec.procertum.applet.Configuration.DataType</code>
     * ustawiona w konfiguracji
     * @throws java.lang.IllegalArgumentException
     * <p>
     */
    public DataType getDataType() {
        
    	// There is no default. A missing or unrecognised value throws IllegalArgumentException,
    	// and every caller depending on the data type fails with it.
    	String sDataType = conf.getString("sign.dataType");

        log.debug("dataType: {}", sDataType);

        if (sDataType != null
                && sDataType.equalsIgnoreCase(DataType.SITE.name())) {
            return DataType.SITE;
        } else if (sDataType != null
                && sDataType.equalsIgnoreCase(DataType.FILE.name())) {
            return DataType.FILE;
        } else if (sDataType != null
                && sDataType.equalsIgnoreCase(DataType.URL.name())) {
            return DataType.URL;
        } else {
            throw new IllegalArgumentException("Ustawiono nieprawidłowy typ danych");
        }
    }

    /**
     * Zwraca wartość parametru <code>sign.dataType.site.base64</code>
     * z konfiguracji apletu
     * @return wartość parametru <code>sign.dataType.site.base64</code>
     * <p>
     */
    public Boolean isDataFromSiteBased() {
    	
        return conf.getBoolean("sign.dataType.site.base64",
                SIGN_DATA_TYPE_SITE_BASE64_DEFAULT_VALUE);
    }

    /**
     * Zwraca obiekt <code>java.lang.Class</code> definiującej implementację
     * oryginalnego interfejsu pl.pelritec.procertum.applet.callback.SignerCallback
     * @return Obiekt <code>java.lang.Class</code> definiującej implementację
     * oryginalnego interfejsu pl.pelritec.procertum.applet.callback.SignerCallback.
     * Jeżeli parametr nie jest ustawiony, zwracana jest domyślna implementacja
     * klasy pl.pelritec.procertum.applet.callback.NullCallback
     * <p>
     * @throws java.lang.ClassNotFoundException
     * @see pl.pelritec.procertum.applet.callback.SignerCallback
     * @see pl.pelritec.procertum.applet.callback.NullCallback
     * <p>
     */
    public Class<?> getCallbackClass() throws ClassNotFoundException {
        String className;

        // Without callback.class, the NullCallback class name is used. The name is loaded with
        // Class.forName, so a name that is not on the classpath throws ClassNotFoundException.
        className = conf
                .getString("callback.class",
                        "pl.pelritec.procertum.applet.callback.NullCallback");

        Class<?> cl = null;
        cl = Class.forName(className);
        return cl;
    }

    /**
     * Zwraca <code>true</code> jeżeli został ustawiony odpowiedni parametr
     * konfiguracji gui.visible
     * @return <code>true</code> jeżeli został ustawiony odpowiedni parametr
     * konfiguracji gui.visible
     * <p>
     */
    public Boolean isGuiVisible() {
        Boolean value;
        value = conf.getBoolean("gui.visible", GUI_VISIBLE_DEFAULT_VALUE);
        return value;
    }

    /**
     * Zwraca <code>true</code> jeżeli wymagane jest aby podpis był kwalifikowany
     * @return <code>true</code> jeżeli wymagane jest aby podpis był kwalifikowany
     * <p>
     */
    public Boolean isSignQualifiedForced() {
        Boolean value;
        value = conf.getBoolean("sign.qualifiedForced", SIGN_QUALIFIED_FORCED_DEFAULT_VALUE);
        return value;
    }

    /**
     * Zwraca <code>pl.pelritec.procertum.applet.Configuration.SignFormat</code>
     * z konfiguracji apletu
     * @return <code>pl.pelritec.procertum.applet.Configuration.SignFormat</code> z konfiguracji apletu
     * <p>
     */
    public SignFormat getSignFormat() {
        String value;
        // The default is XADES. A value written by setSignFormat shadows the applet parameter
        // because it lands in the first source.
        value = conf.getString("sign.format", SIGN_FORMAT_DEFAULT_VALUE);
        log.debug(
                "Pobieranie formatu podpisu. Wartość zapisana w konfiguracji: {}",
                value);
        // Comparison ignores case and matches whole names only, so ETSI_T is never mistaken for
        // ETSI.
        if (value.equalsIgnoreCase(SignFormat.ETSI_T.name())) {
            return SignFormat.ETSI_T;
        } else if (value.equalsIgnoreCase(SignFormat.ETSI.name())) {
            return SignFormat.ETSI;
        } else if (value.equalsIgnoreCase(SignFormat.XADES_C.name())) {
            return SignFormat.XADES_C;
        } else if (value.equalsIgnoreCase(SignFormat.XADES_T.name())) {
            return SignFormat.XADES_T;
        } else if (value.equalsIgnoreCase(SignFormat.XADES.name())) {
            return SignFormat.XADES;
        } else if (value.equalsIgnoreCase(SignFormat.SMIME.name())) {
            return SignFormat.SMIME;
        } else {
            throw new IllegalArgumentException(
                    "Ustawiono nieprawidłowy format podpisu");
        }
    }

    /**
     * Ustawia format podpisu w konfiguracji apletu
     * @param signFormat Format podpisu
     * <p>
     */
    public void setSignFormat(String signFormat) {
        log.debug("Ustawianie formatu podpisu na {}", signFormat);
        // This goes into the first, in-memory source, so later getSignFormat calls return this
        // value instead of the page parameter. The value is not checked here; an unknown name only
        // fails on the next getSignFormat.
        conf.setProperty("sign.format", signFormat);
    }

    /**
     * Zwraca <code>pl.pelritec.procertum.applet.Configuration.SignType</code>
     * z konfiguracji apletu
     * @param index Indeks podpisywanego pliku
     * @return <code>pl.pelritec.procertum.applet.Configuration.SignType</code> z konfiguracji apletu
     * <p>
     */
    public SignType getSignType(int index) {
        String typeName;
        SignType signType;

        // A per-index sign.type[n] overrides the shared sign.type, and the shared value defaults
        // to IMPLICIT. Because of that default, getSignTypeForName always receives a non-null
        // name.
        typeName = conf.getString("sign.type[" + index + "]", null);

        if(typeName == null){
            typeName = conf.getString("sign.type", SIGN_TYPE_DEFAULT_VALUE);
        }

        signType = SignType.getSignTypeForName(typeName);
        if (signType != null) {
            return signType;
        } else {
            throw new IllegalArgumentException(
                    "Ustawiono nieprawidłowy typ podpisu dla indeksu " + index);
        }
    }

    /**
     * Zwraca <code>pl.pelritec.procertum.applet.Configuration.SignMode</code>
     * z konfiguracji apletu
     * @return <code>pl.pelritec.procertum.applet.Configuration.SignMode</code> z konfiguracji apletu
     * <p>
     */
    public SignMode getSignMode() {
        String value;
        // The default is SIGN. Any value other than SIGN or COUNTER_SIGN (ignoring case) throws.
        value = conf.getString("sign.mode", SIGN_MODE_DEFAULT_VALUE);

        if (value.equalsIgnoreCase(SignMode.SIGN.name())) {
            return SignMode.SIGN;
        } else if (value.equalsIgnoreCase(SignMode.COUNTER_SIGN.name())) {
            return SignMode.COUNTER_SIGN;
        } else {
            throw new IllegalArgumentException(
                    "Ustawiono nieprawidłowy tryb podpisu");
        }
    }

    /**
     * Zwraca adres serwera TSA (Time Stamp Authority) w przypadku podpisów 
     * o formatach wymagających opatrzenia podpisu znacznikiem czasu.
     * @return Adres serwera TSA
     * <p>
     */
    public String getTsaServerAddress() {
        
    	// This default address is used when sign.tsaAddress is absent.
    	return conf.getString("sign.tsaAddress", "http://time.certum.pl");
    }

    /**
     * Odzyskuje parametr z nazwą <code>String</code> zdefiniowany w konfiguracji 
     * apletu oraz wartość parametru 
     * @param name Nazwa parametru
     * @param valueType Klasa, która zawiera wartość parametru
     * <p>
     * @return Obiekt zawierający wartość parametru
     * <p>
     */
    public Object getCallbackParam(String name, Class<?> valueType) {
        
        // The value is read under the key "callback." + name with the requested type. Types other
        // than Integer, Boolean and Long are read as String, and a missing key gives null for
        // every type.
        if (valueType.equals(Integer.class)) {
            
        	return conf.getInteger("callback." + name, null);
        } else if (valueType.equals(Boolean.class)) {
            
        	return conf.getBoolean("callback." + name, null);
        } else if (valueType.equals(Long.class)) {
            
        	return conf.getLong("callback." + name, null);
        } else {
            
        	return conf.getString("callback." + name, null);
        }
    }
    
    
    
    /**
     * Zwraca <code>true</code> jeżeli w parametrze <code>gui.dialogStyle</code> 
     * ustawiona jest wartość embed, co umożliwia osadzanie zawartości okien dialogowych
     * apletu w oknie przeglądarki jako kontenerze.
     * @return <code>true</code> jeżeli w parametrze <code>gui.dialogStyle</code> 
     * ustawiona jest wartość embed
     */
    public boolean isDialogStyleEmbedded() {
        
    	// Embedded is the default, and the comparison ignores case. Any other value means
    	// non-embedded.
    	String value = conf.getString("gui.dialogStyle", "embed");
        return value.toLowerCase().equals("embed".toLowerCase());
    }

    public String getLookAndFeel() {
        // With no gui.lookAndFeel set, the platform's system look-and-feel class name from Swing
        // is used.
        String value = conf.getString("gui.lookAndFeel", GUI_LOOK_AND_FEEL_DEFUALT_VALUE);
        if (value == null) {
            value = javax.swing.UIManager.getSystemLookAndFeelClassName();
        }
        return value;
    }

    public boolean getShowSelectFileComponent() {
        Boolean value = conf.getBoolean("gui.showSelectFileComponent", GUI_SHOW_SELECT_FILE_COMPONENT_DEFAULT_VALUE);
        return value;
    }

    public String getSignDataDescription(int index) {
        String description = null;

        // Same index-0 rule as getData: the unindexed key first, then sign.dataDescription[0].
        if (index == 0) {
            description = conf.getString("sign.dataDescription", null);

            if (description == null) {
                description = conf.getString("sign.dataDescription[" + index + "]", null);
            }
        } else {
            description = conf.getString("sign.dataDescription[" + index + "]", null);
        }

        if (description != null) {
            // The two-character sequence backslash-n in the parameter becomes a real line break.
            // Example: "Line1\nLine2" given literally in the page yields two lines.
            return description.replaceAll("\\\\n", "\n");
        } else {
            return null;
        }
    }

    public String getSignDataFileName(int index) {
        String fileName = null;

        // Same index-0 rule as getData: the unindexed key first, then sign.dataFileName[0].
        if (index == 0) {
            fileName = conf.getString("sign.dataFileName", null);

            if (fileName == null) {
                fileName = conf.getString("sign.dataFileName[" + index + "]", null);
            }
        } else {
            fileName = conf.getString("sign.dataFileName[" + index + "]", null);
        }

        // A file name is mandatory only for SITE data. This also makes the method throw whenever
        // sign.dataType is missing or invalid, even when a name is present.
        if (getDataType().isSite() && fileName == null) {
            throw new IllegalArgumentException("Nie ustawiono nazwy pliku danych podpisywanych dla indeksu: " + index);
        }

        return fileName;
    }

    public String getJavaScriptCallbackBeforeDataRetrieving() {
        return conf.getString("callback.javascript.beforeDataRetrieving", null);
    }

    public String getJavaScriptCallbackAfterSuccessfulDataRetrieving() {
        return conf.getString("callback.javascript.afterSuccessfulDataRetrieving", null);
    }

    public String getJavaScriptCallbackAfterFailedDataRetrieving() {
        return conf.getString("callback.javascript.afterFailedDataRetrieving", null);
    }

    public String getJavaScriptCallbackBeforeCertificatesLoading() {
        return conf.getString("callback.javascript.beforeCertificatesLoading", null);
    }

    public String getJavaScriptCallbackAfterCertificatesLoading() {
        return conf.getString("callback.javascript.afterCertificatesLoading", null);
    }

    public String getJavaScriptCallbackBeforeCertificateSelection() {
        return conf.getString("callback.javascript.beforeCertificateSelection", null);
    }

    public String getJavaScriptCallbackAfterCertificateSelected() {
        return conf.getString("callback.javascript.afterCertificateSelected", null);
    }

    public String getJavaScriptCallbackAfterCertificateSelectionCanceled() {
        return conf.getString("callback.javascript.afterCertificateSelectionCanceled", null);
    }

    public String getJavaScriptCallbackBeforePinEntering() {
        return conf.getString("callback.javascript.beforePinEntering", null);
    }

    public String getJavaScriptCallbackAfterPinEntered() {
        return conf.getString("callback.javascript.afterPinEntered", null);
    }

    public String getJavaScriptCallbackAfterIncorrectPinEntered() {
        return conf.getString("callback.javascript.afterIncorrectPinEntered", null);
    }

    public String getJavaScriptCallbackAfterPinEnteringCanceled() {
        return conf.getString("callback.javascript.afterPinEnteringCanceled", null);
    }

    public String getJavaScriptCallbackBeforeSigning() {
        return conf.getString("callback.javascript.beforeSigning", null);
    }

    public String getJavaScriptCallbackAfterSuccessfulSigning() {
        return conf.getString("callback.javascript.afterSuccessfulSigning", null);
    }

    public String getJavaScriptCallbackAfterFailedSigning() {
        return conf.getString("callback.javascript.afterFailedSigning", null);
    }

    public String getJavaScriptCallbackAfterSigning() {
        return conf.getString("callback.javascript.afterSigning", null);
    }

    public String getJavaScriptCallbackOnError() {
        return conf.getString("callback.javascript.onError", null);
    }

    public String getJavaScriptCallbackBeforeSignCallbackHandling() {
        return conf.getString("callback.javascript.beforeSignCallbackHandling", null);
    }

    public String getJavaScriptCallbackAfterSignCallbackHandled() {
        return conf.getString("callback.javascript.afterSignCallbackHandled", null);
    }

    public String getJavaScriptCallbackAfterErrorWhileSignCallbackHandling() {
        return conf.getString("callback.javascript.afterErrorWhileSignCallbackHandling", null);
    }

    public String getJavaScriptGuiInitApplet() {
        return conf.getString("gui.initApplet", null);
    }

    public String getJavaScriptGuiHideApplet() {
        return conf.getString("gui.hideApplet", null);
    }

    public List<String> getPkcs11Drivers() {
        List<String> drivers = new ArrayList<String>();
        String paramValue = conf.getString("sign.pkcs11.drivers", null);
        // Whitespace-only values count as unset and select the OS-dependent defaults.
        paramValue = org.apache.commons.lang.StringUtils.trimToNull(paramValue);
        
        if (paramValue == null) {
            // The shared, fixed-size default list itself is returned, so adding to the result
            // throws UnsupportedOperationException.
            drivers = SIGN_PKCS11_DEFAULT_DRIVERS;
        } else {
            // Entries are split on ';', with empty tokens dropped, and then stripped. Example: "
            // a.dll ; ;b " yields [a.dll, b].
            String[] driversArray = org.apache.commons.lang.StringUtils.split(paramValue, ";");
            driversArray = org.apache.commons.lang.StringUtils.stripAll(driversArray);
            log.debug("Parametr apletu: " + paramValue);
            if (driversArray.length == 0) {
                drivers = SIGN_PKCS11_DEFAULT_DRIVERS;
            } else {
                for (String driver : driversArray) {
                    if (StringUtils.isNotBlank(driver)) {
                        drivers.add(driver);
                    }
                }
            }
        }
        if(log.isDebugEnabled()){
            log.debug("Sterowniki PKCS#11:");

            for(String driver: drivers){
                log.debug(driver);
            }
        }
        
        return drivers;
    }
    
    /**
     * Informuje, czy używać sterownika lokalnego (zainstalowanego w systemie 
     * operacyjnym komputera) 
     * 
     * @return true, jeżeli używać sterownika lokalnego - false w p.p.
     */
    public boolean getUseLocalDrivers() {
        return conf.getBoolean("sign.pkcs11.useLocalDrivers", SIGN_PKCS11_USE_LOCAL_DRIVERS_DEFAULT_VALUE);
    }
    
    /**
     * Informuje, czy używać sterownika wbudowanego (zdefiniowanego w konfiguracji apletu) 
     * 
     * @return true, jeżeli używać sterownika wbudowanego - false w p.p.
     */
    public boolean getUseEmbedDrivers() {
        return conf.getBoolean("sign.pkcs11.useEmbedDrivers", SIGN_PKCS11_USE_EMBED_DRIVERS_DEFAULT_VALUE);
    }

    public String getRedirectURL() {
        return conf.getString("redirectURL", "");
    }
    /**
     * Zwraca nazwę roli lub pusty napis, gdy nie jest zdefiniowana.
     *
     * @return nazwa roli lub pusty napis
     *
     * @throws IllegalArgumentException gdy parametr roleName jest zdefiniowany, ale nie zawiera określonej wartości
     */
    public String getSignerRoleName(){
        // Format: comma-separated items, e.g. "roleName=Manager,roleAuthority=X". Items are not
        // trimmed, so a space after a comma stops the prefix from matching.
        String rolesString = conf.getString("sign.signerRole");

        // sign.signerRole = [roleName=<rola>][,roleAuthority=<roleAuthority2>]

        if(StringUtils.isNotBlank(rolesString)){
            String[] roles = rolesString.split(",");

            log.debug("Pobieram role: " + Arrays.toString(roles) + ", rozmiar: " + roles.length);

            String roleName = null;

            // zczytujemy roleName
            for(int i=0; i<roles.length; i++){
                // The first roleName item wins, and later ones are ignored.
                if(roles[i].startsWith("roleName=")){
                    // replace removes every occurrence of "roleName=", not just the prefix.
                    // Example: "roleName=Manager" gives "Manager".
                    roleName = roles[i].replace("roleName=", "");

                    if(StringUtils.isBlank(roleName)){
                        throw new IllegalArgumentException("Parametr roleName nie może być pusty");
                    }

                    return roleName;
                }
            }
        }

        // The empty string, not null, means no role was given.
        return "";
    }

    /**
     * Zwraca wszystkie wartości roleAuthority podane w parametrze sign.signerRole.
     *
     * Wartości są odczytywane tylko wtedy, gdy parametr zawiera więcej niż jeden element.
     *
     * @return tablica wartości roleAuthority (pusta, gdy brak)
     *
     * @throws IllegalArgumentException gdy parametr roleAuthority jest zdefiniowany, ale nie zawiera określonej wartości
     */
    public String[] getSignerRoleAuthority(){
        ArrayList<String> roleAuthorieties = new ArrayList<String>();

        String rolesString = conf.getString("sign.signerRole");

        // sign.signerRole = [roleName=<rola>][,roleAuthority=<roleAuthority2>]

        if(StringUtils.isNotBlank(rolesString)){
            String[] roles = rolesString.split(",");

            log.debug("Pobieram role: " + Arrays.toString(roles) + ", rozmiar: " + roles.length);

            String roleAuthority = null;

            // With a single item, roleAuthority is never read, so "roleAuthority=X" on its own
            // yields an empty array.
            if(roles.length > 1){
                // zczytujemy roleAuthority
                for(int i=0; i<roles.length; i++){
                    // Every roleAuthority item is collected in order, so several authorities are
                    // allowed. A blank value throws.
                    if(roles[i].startsWith("roleAuthority=")){
                        roleAuthority = roles[i].replace("roleAuthority=", "");

                        if(StringUtils.isBlank(roleAuthority)){
                            throw new IllegalArgumentException("Parametr roleAuthority nie może być pusty");
                        }

                        roleAuthorieties.add(roleAuthority);
                    }
                }
            }
        }

        return roleAuthorieties.toArray(new String[roleAuthorieties.size()]);
    }

    public MultiDataSourceTableModel.Column[] getShowFilesToSignColumns() {
        List<MultiDataSourceTableModel.Column> columns = new ArrayList<MultiDataSourceTableModel.Column>();

        // Column names are ';'-separated and compared ignoring case. Unknown names are skipped
        // silently, and repeats are kept, so a column can appear twice.
        String value = conf.getString("gui.showFilesToSignColumns", "filename;description;size;downloaded");

        String[] columnsNames = value.split(";");

        for(String columnName: columnsNames){
            columnName = columnName.trim();

            if(columnName.equalsIgnoreCase(MultiDataSourceTableModel.Column.FILENAME.toString())){
                columns.add(MultiDataSourceTableModel.Column.FILENAME);
            }else if(columnName.equalsIgnoreCase(MultiDataSourceTableModel.Column.DESCRIPTION.toString())){
                columns.add(MultiDataSourceTableModel.Column.DESCRIPTION);
            }else if(columnName.equalsIgnoreCase(MultiDataSourceTableModel.Column.SIZE.toString())){
                columns.add(MultiDataSourceTableModel.Column.SIZE);
            }else if(columnName.equalsIgnoreCase(MultiDataSourceTableModel.Column.DOWNLOADED.toString())){
                columns.add(MultiDataSourceTableModel.Column.DOWNLOADED);
            }
        }

        return columns.toArray(new MultiDataSourceTableModel.Column[columns.size()]);
    }

    public Integer getPinCachingTime(){
        return conf.getInteger("sign.pinCachingTime", SIGN_PIN_CACHING_TIME_DEFAULT_VALUE);
    }

    public Boolean isSignQualifiedForcedChangeAllowed() {
        Boolean value;
        value = conf.getBoolean("sign.qualifiedForcedChangeAllowed", SIGN_QUALIFIED_FORCED_CHANGE_ALLOWED_DEFAULT_VALUE);
        return value;
    }

    public String getAcceptedCertificateSerialNumber(){
        return conf.getString("sign.acceptedCertificate.serialNumber", null);
    }

    public String getAcceptedCertificateIssuer(){
        return conf.getString("sign.acceptedCertificate.issuer", null);
    }

    public Locale getGuiLocale(){
        String localeString = conf.getString("gui.locale");

        // Only the exact form ll_CC is accepted, e.g. "en_US" gives Locale("en","US"). "en",
        // "en-US" or a missing value fall back to pl_PL with a warning.
        if(StringUtils.isBlank(localeString) || localeString.length() != 5 || localeString.charAt(2) != '_'){
            log.warn("Podano nieprawidłowy język dla GUI apletu: " + localeString + ". Zostanie załadowany domyślny: " + "pl_PL");

            localeString = "pl_PL";
        }

        String[] lang = localeString.split("[_]");

        return new Locale(lang[0], lang[1]);
    }

    public Boolean isShowStatusBarMessages(){
        return conf.getBoolean("gui.showStatusBarMessages", GUI_SHOW_STATUS_BAR_MESSAGES_DEFAULT_VALUE);
    }

    public String getSignDataXPath(int index){
        // A per-index XPath overrides the shared sign.data.xpath. Without either, the result is
        // null.
        String xpath = conf.getString("sign.data.xpath[" + index + "]", null);

        if(xpath == null){
            xpath = conf.getString("sign.data.xpath", SIGN_DATA_XPATH_DEFAULT_VALUE);
        }

        return xpath;
    }

    public Boolean isOneSignForManyDataEnabled(){
        return conf.getBoolean("sign.oneSignForManyData", SIGN_ONE_SIGN_FOR_MANY_DATA_DEFAULT_VALUE);
    }

    public String getOneSignForManyDataName(){
        return conf.getString("sign.oneSignForManyData.name", SIGN_ONE_SIGN_FOR_MANY_DATA_NAME_DEFAULT_VALUE);
    }

    public String getSignCommitmentTypeIndication(){
        return conf.getString("sign.commitmentTypeIndication", SIGN_COMMITENT_TYPE_INDICATION_DEFAULT_VALUE);
    }
   /**
     * Zwraca nazwę klucza do podpisu
     *
     * @return nazwa klucza do podpisu lub null
     */
    public String getSignKeyName(){
    	
        return conf.getString("sign.keyName", SIGN_KEY_NAME_DEFAULT_VALUE);
    }

    public boolean getAutoApproveAfterSign(){
    	return conf.getBoolean("sign.autoApproveAfterSign", false);
    }
}
