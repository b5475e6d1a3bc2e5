/*
 * Runs a signing workflow inside a browser page. It reads its settings from applet parameters and
 * builds a list of data sources from URLs, inline page data, or files the user picks. It then
 * walks the user through data retrieval, certificate selection, PIN entry and signing, and finally
 * passes the resulting signatures to a configurable callback object. The steps are chained through
 * showPanel: retrieval, then certificate, then PIN, then sign, each advanced by a listener built
 * in initListeners. The steps share the certificate, privateKey, dataSources and UI fields. Page
 * JavaScript is notified at every stage and can drive the applet through its public privileged
 * methods.
 */
package pl.pelritec.procertum.applet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.applet.callback.DataForwardCallback;
import pl.pelritec.procertum.applet.crypto.KeyStoreManager;
import pl.pelritec.procertum.applet.io.DataSource;
import pl.pelritec.procertum.applet.io.MultiDataSource;
import pl.pelritec.procertum.applet.io.SignDataContainer;
import pl.pelritec.procertum.applet.js.JSEngine;
import pl.pelritec.procertum.applet.ui.JListerDialog;
import pl.pelritec.procertum.applet.ui.RetriveDataDialog;
import pl.pelritec.procertum.applet.ui.RetriveDataPanel;
import pl.pelritec.procertum.applet.ui.SignProgressDialog;
import pl.pelritec.procertum.applet.ui.SignProgressPanel;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.RefreshCertificatesListener;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.smime.UniSMime;
import pl.pelritec.procertum.smime.UniSMimeFactory;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.xades.Reference;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.LanguageSupport;

/**
 * Implements RefreshCertificatesListener so the certificate selection dialog can call
 * getCertificates on this applet, which is passed to the dialog as its listener. Almost every
 * method reads conf and bundle, which only init assigns. Page calls are therefore meaningful only
 * after init has finished without error.
 */
public class SignerApplet extends JApplet implements RefreshCertificatesListener {
    private static Logger log = LoggerFactory.getLogger(SignerApplet.class);
    private static final long serialVersionUID = 5645175569236761638L;
    public final static String APPLET_NAME = "proCertum Signer Applet";
    /**
     * Icon loaded in init and set on the hidden owner frame when the image is found. It stays null
     * otherwise.
     */
    public Image appletIcon;
    /**
     * Messages for the configured GUI language. It is loaded only after the default locale has
     * been changed in init. It stays null if init fails before that point, and init's error
     * handler checks for this.
     */
    private ResourceBundle bundle;
    /**
     * Applet configuration built from the applet parameters in init. Every step reads it again on
     * each call, so changes made through setSignFormat affect the next signing run.
     */
    private Configuration conf = null;
    /**
     * Instance of the configured callback class, created and populated by initCallback. It
     * supplies the approve button text and receives the signed data in executeCallback.
     */
    private DataForwardCallback callback = null;
    /**
     * The listeners up to retriveingErrorsListener are created once in initListeners. They are
     * attached to each new dialog or panel instance, because every step builds a fresh component.
     */
    private ActionListener okCertSelectionListener;
    private ActionListener cancelCertSelectionListener;
    private ActionListener pinActionListener;
    private ActionListener approveRetriveDataListener;
    private ActionListener approveSigningListener;
    private FaultListener retriveingErrorsListener;
    /**
     * The embedded dialog style uses retriveDataPanel and signPanel, which are added to the applet
     * itself. The other style uses the modal retriveDataDialog and signDialog. The certificate and
     * PIN dialogs are separate windows in both styles. clearRootPane disposes these components and
     * nulls the fields, and the public file methods test those null values.
     */
    private RetriveDataDialog retriveDataDialog;
    private RetriveDataPanel retriveDataPanel;
    private CertificateSelectionDialog certificateSelectionDialog;
    private EnterPinDialog enterPinDialog;
    private SignProgressDialog signDialog;
    private SignProgressPanel signPanel;
    /**
     * Step names dispatched by showPanel. EMPTY_PANEL reaches the default branch, which only
     * clears the current components.
     */
    private static enum PANELS {
      EMPTY_PANEL, 
      CERT_PANEL, 
      PIN_PANEL, 
      SIGN_PANEL,
      RETRIVE_DATA_PANEL;
    };
    /**
     * Everything that will be signed. For URL and SITE data it is filled in init. For FILE data it
     * starts empty and grows through the retrieval UI or addFileToSign and addFileToAddSign.
     */
    private MultiDataSource dataSources = new MultiDataSource();
    /**
     * In-memory threshold in bytes for each DeferredFileOutputStream that receives a signature. Up
     * to 5120 bytes stay in memory; a larger signature is moved into the temporary file.
     */
    private static int BUFFER_SIZE = 5120;
    /** Pamięta zaznaczony certyfikat */
    private X509Certificate certificate;
    /** Klucz prywatny do certyfikatu */
    private PrivateKey privateKey;
    /** Podpisywacz XAdES */
    private UniXAdES xades;
    /** Podpisywacz ETSI */
    private UniETSI etsi;
    /**
     * Invisible frame that owns every dialog and message box, so they have a common parent even
     * when the applet area has size zero. It is centred on screen and carries the applet icon.
     */
    private JFrame globalParent = null;
    /**
     * Shared bridge for calling page JavaScript functions. init registers the applet with it
     * before making the first call.
     */
    private JSEngine jsEngine = JSEngine.getInstance();
    
    public void init() {
      
        // Changing the class loader comes first, so later class and resource loads already go
        // through the changed loader. A failure is only logged and initialisation continues.
        try {
          fixClassLoader();
        } catch (Exception e) {
          log.warn("", e);
        }
        
        log.debug("SignerApplet init()");
        
        globalParent = new JFrame();
        globalParent.setLocationRelativeTo(null);
            
        appletIcon = JFCUtils.loadImage("conf/signerApplet.png");
        if (appletIcon != null) {
          globalParent.setIconImage(appletIcon);
        }

        // Any Throwable raised from here to the end of init lands in the outer catch. That catch
        // reports the error, notifies the page when conf exists, and destroys the applet.
        try {
            conf = new Configuration(this);
            if (conf==null) {
                throw new NullPointerException("Nie powiod\u0142o si\u0119 wczytywanie konfiguracji apletu");
            }
            
            // The locale change runs inside a privileged block because Locale.setDefault checks
            // write permission on the user language properties, and calls that originate from the
            // page lack that permission.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                    Locale defaultLocale = conf.getGuiLocale();
                    log.info("Pr\u00f3buj\u0119 ustawi\u0107 j\u0119zyk apletu na: "+defaultLocale.toString());
                    new LanguageSupport(defaultLocale);
                    Locale.setDefault(defaultLocale);
                    setLocale(defaultLocale);
                    return null;
                }});

            // Loaded after Locale.setDefault, so getBundle resolves the translation for the
            // configured GUI language rather than the browser's language.
            this.bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");
            
            setLookAndFeel();
            //Pozwala na poruszanie się między przyciskami klawiaturą, takim jak używanie Spacji czy Entera
            UIManager.getDefaults().put("Button.defaultButtonFollowsFocus", true);

            // Parameter validation runs after the look and feel and bundle are ready, so a failure
            // can be shown with localized text in a styled dialog.
            conf.verifyParameters();

            // Failing to reach page JavaScript is only logged. The applet then keeps working
            // without page notifications.
            try{
              log.debug("Nawiazuje komunikacje z JavaScript'em. ");
              jsEngine.setApplet(this);
              jsEngine.callFunction(conf.getJavaScriptGuiInitApplet(), this);
            } catch (Exception ex) {
              log.warn("Brak kontekstu dla JSObject", ex);
            }
            
            // URL and SITE data need at least one configured item. FILE data may start at zero
            // because files are added later by the user or by script.
            int dataCount = conf.getDataCount();
            if (!conf.getDataType().equals(Configuration.DataType.FILE)) {
              if (dataCount == 0) {
                throw new IllegalArgumentException("Nie podano prawid\u0142owego \u017ar\u00f3d\u0142a danych");
              }
            }
            
            // czyta dane do podpisania z dowolnego źródła
            switch (conf.getDataType()) {
                // Each configured URL becomes one DataSource carrying that index's content type,
                // description, sign type and XPath. A proposed output name is set only when one is
                // configured, so the DataSource keeps its own default otherwise.
                case URL:
                    try {
                      for (int i = 0; i < dataCount; i++) {
                        DataSource d = new DataSource((URL) conf.getData(i));
                        d.setDataContentType(conf.getDataContentType(i));
                        String dataSourceFileName = conf.getSignDataFileName(i);
                        if (dataSourceFileName != null) {
                          d.setProposedOutputFileName(dataSourceFileName);
                        }
                        
                        d.setDescription(conf.getSignDataDescription(i));
                        d.setSignType(conf.getSignType(i));
                        d.setXPath(conf.getSignDataXPath(i));
                        this.dataSources.addDataSource(d);
                      }
                      
                      // This break sits inside the try. On any failure while building URL sources,
                      // the catch reports the error, calls the failed-retrieval script function
                      // instead of the generic error function, destroys the applet and returns
                      // before the PKCS#11 setup.
                      break;
                    } catch (Throwable e) {
                      log.error("", e);
                      showStatus(bundle.getString("SignerApplet.status.init") + FaultUtils.getFaultString(e));
                      FaultUtils.showFault(bundle.getString("SignerApplet.launchError"), e);

                      jsEngine.callFunction(conf.getJavaScriptCallbackAfterFailedDataRetrieving(), FaultUtils.getFaultString(e));
                      this.destroy();
                      return;
                    }
                // Inline page data arrives as bytes. When isDataFromSiteBased is true, those bytes
                // are UTF-8 text in Base64 and are decoded before wrapping. Unlike the URL branch,
                // the proposed file name is set even when the configuration returns none.
                case SITE:
                  for (int i = 0; i < dataCount; i++) {
                    DataSource d = null;

                    if (conf.isDataFromSiteBased()) {
                      d = new DataSource(Base64.decode(new String((byte[]) conf.getData(i), "UTF-8")));
                    } else {
                      d = new DataSource((byte[]) conf.getData(i));
                    }

                    d.setDataContentType(conf.getDataContentType(i));
                    d.setProposedOutputFileName(conf.getSignDataFileName(i));
                    d.setDescription(conf.getSignDataDescription(i));
                    d.setSignType(conf.getSignType(i));
                    d.setXPath(conf.getSignDataXPath(i));
                    this.dataSources.addDataSource(d);
                  }

                break;
                // FILE mode creates no sources here. The retrieval UI or the script methods add
                // them later.
                case FILE: {break;}
                default:
                    throw new IllegalArgumentException("Nieprawid\u0142owe \u017ar\u00f3d\u0142o danych");
            }
            
            log.debug("Wczytywanie listy sterownik\u00f3w PKCS#11 z konfiguracji");
            
            // The driver list and the embed/local flags are static settings of KeyStoreManager.
            // They must be in place before the first KeyStoreManager.getInstance call, which
            // happens later in getCertificates or showPinSelection.
            List<String> drivers = conf.getPkcs11Drivers();
            KeyStoreManager.setPkcs11Drivers(drivers.toArray(new String[0]));
            KeyStoreManager.setUseEmbedDrivers(conf.getUseEmbedDrivers());
            KeyStoreManager.setUseLocalDrivers(conf.getUseLocalDrivers());
            // inicjuje obiekt odpowiedzialny za zwrotne przesłanie danych
            initCallback();

            // initComponents has an empty body. Listeners must exist before showPanel because the
            // retrieval UI attaches approveRetriveDataListener and retriveingErrorsListener when
            // it is built.
            initComponents();
            initListeners();

            log.debug("Ustawiewnie widocznosci apletu na: "+conf.isGuiVisible());
            
            // In hidden mode the applet shrinks to zero size and asks the page to hide it.
            // showRetriveData then retrieves the data synchronously with no UI.
            setVisible(conf.isGuiVisible());
            if (conf.isGuiVisible()) {
                setSize(550, 250);
            } else {
                setSize(0,0);
                jsEngine.callFunction(conf.getJavaScriptGuiHideApplet());
            }
            
            // Starts the workflow. Every later step is triggered by listeners or by page calls
            // such as sign and approve.
            showPanel(PANELS.RETRIVE_DATA_PANEL);            

        } catch (Throwable e) {
            log.error("", e);
            // bundle is still null when the failure happened before it was loaded, so the fault is
            // shown without a localized title. The script error callback is skipped when even conf
            // could not be built.
            if (bundle != null) {
                showStatus(bundle.getString("SignerApplet.status.init") + FaultUtils.getFaultString(e));
                FaultUtils.showFault(bundle.getString("SignerApplet.launchError"), e);
            } else {
                FaultUtils.showFault(e);
            }

            if (conf != null) {
                jsEngine.callFunction(conf.getJavaScriptCallbackOnError(), FaultUtils.getFaultString(e));
            }
            this.destroy();
        }
    }
    
    /**
     * Applies the configured look and feel by class name. A blank value keeps the current one, and
     * a loading failure is only logged. sign calls it again before certificate selection, so
     * dialogs opened from page calls use the same look.
     */
    private void setLookAndFeel() {
        try {
            String lookAnfFeelClass = conf.getLookAndFeel();
            if (StringUtils.isNotBlank(lookAnfFeelClass)) {
                log.debug("Probuje zaladowac wskazany Look & Feel: "+lookAnfFeelClass);
                UIManager.setLookAndFeel(lookAnfFeelClass);
                log.debug("Zaladowano Look & Feel: "+lookAnfFeelClass);
            }
        } catch (Exception ex) {
            log.error("B\u0142ad podczas \u0142adowania Look & Feel", ex);
        }        
    }
    
    /**
     * Gathers every system property as a "name=value" string into a TreeSet, so the log lists them
     * sorted alphabetically and without duplicates.
     */
    public static void printSystemProperties() {
      
        log.info("System properties:");
        Properties props = System.getProperties();
        Enumeration<?> names = props.propertyNames();
        
        Set<String> propSet = new TreeSet<String>();
        
        while (names.hasMoreElements()) {
            String propName = (String) names.nextElement();
            String propValue = (String) props.get(propName);
            propSet.add(propName + "=" + propValue);
        }
        
        for (String string : propSet) {
            log.info(string);
        }
    }

    /**
     * Queued on the event thread. Because the event queue runs runnables in FIFO order, the
     * components are removed before any component that the caller's next step queues afterwards.
     * Disposing and nulling the fields makes the null checks in addFileToSign and the related
     * methods treat the retrieval UI as gone.
     */
    private void clearRootPane() {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                // The embedded style removes its panels from the applet and disposes the separate
                // certificate and PIN dialogs. The dialog style disposes all four dialogs.
                if (conf.isDialogStyleEmbedded()) {
                    if (retriveDataPanel != null) {
                        remove(retriveDataPanel);
                        retriveDataPanel = null;
                    }
                    
                    if (certificateSelectionDialog != null) {
                        certificateSelectionDialog.dispose();
                        certificateSelectionDialog = null;
                    }
                    if (enterPinDialog != null) {
                        enterPinDialog.dispose();
                        enterPinDialog = null;
                    }
                    if (signPanel != null) {
                        remove(signPanel);
                        signPanel = null;
                    }
                    
                }
                else {
                  if (retriveDataDialog != null) {
                    retriveDataDialog.dispose();
                    retriveDataDialog = null;
                }
                if (certificateSelectionDialog != null) {
                    certificateSelectionDialog.dispose();
                    certificateSelectionDialog = null;
                }
                if (enterPinDialog != null) {
                    enterPinDialog.dispose();
                    enterPinDialog = null;
                }
                if (signDialog != null) {
                    signDialog.dispose();
                    signDialog = null;
                }
                }
                // Re-lays out the applet after embedded panels were removed, so the freed area is
                // repainted.
                validate();
            }
        });
    }
    
    /**
     * Moves the workflow to the given step. Any exception thrown while starting a step is only
     * logged, so the user stays on the current screen.
     */
    private void showPanel(PANELS panelName) {
        log.debug("Ustawiam panel: "+panelName.toString());
        try {
        
            switch (panelName) {
                // Each visit to the retrieval step rebuilds the retrieval UI after clearing the
                // old one. Returning here after a cancel therefore shows a fresh panel over the
                // same dataSources.
                case RETRIVE_DATA_PANEL:
                    clearRootPane();

                    showStatus(bundle.getString("SignerApplet.status.showPanel.RetriveDataPanel"));
                    jsEngine.callFunction(conf.getJavaScriptCallbackBeforeDataRetrieving());
                    showRetriveData();
                    break;
                // The retrieval UI is kept and switched to an indeterminate progress bar while
                // certificates load in the background. The certificate dialog opens on top of it.
                case CERT_PANEL: {
                    if (true == conf.isDialogStyleEmbedded() && retriveDataPanel != null) {
                      retriveDataPanel.setShowProgressIndeterminate(true);
                    }
                    else if (false == conf.isDialogStyleEmbedded() && retriveDataDialog != null) {                        
                      retriveDataDialog.setShowProgressIndeterminate(true);
                    }
                    
                    showCertSelection();
                    break;
                }
                // The certificate dialog is only hidden, not cleared, at this point. The PIN
                // dialog appears next, or signing starts directly when a cached PIN works.
                case PIN_PANEL:
                    showStatus(bundle.getString("SignerApplet.status.showPanel.PinPanel"));
                    jsEngine.callFunction(conf.getJavaScriptCallbackBeforePinEntering());
                    showPinSelection();
                    break;
                // Clearing removes the retrieval UI and the hidden certificate and PIN dialogs
                // before the signing progress UI is created.
                case SIGN_PANEL:
                    clearRootPane();

                    showStatus(bundle.getString("SignerApplet.status.showPanel.SignPanel"));
                    jsEngine.callFunction(conf.getJavaScriptCallbackBeforeSigning());
                    showSignProgress();
                    break;
                default:
                    clearRootPane();
                    break;
            }
            
        } catch (Exception e) {
            log.error("", e);
        }
    }
    
    /**
     * Certificates are read from the key stores in a background worker so the event thread stays
     * responsive. The selection dialog is then built on the event thread. A loading error is
     * reported, but the dialog still opens with an empty list.
     */
    private void showCertSelection() {
        SwingWorker<Object,Object> work = new SwingWorker<Object,Object>() {
    
            @Override
            protected Object doInBackground() throws Exception {

              // Final so the event-thread runnable can read it. It stays empty when
              // getCertificates throws.
              final List<CertificateEntry> certs = new ArrayList<CertificateEntry>(); 
              
              try {
                setCursor(Configuration.WAIT_CURSOR);
                Collection<CertificateEntry> tmpCerts = getCertificates();
                certs.addAll(tmpCerts);
                log.debug("Pobrano list\u0119 certyfikat\u00f3w: "+certs.size());
              } catch (Exception e) {
                log.error("B\u0142\u0105d podczas pobierania listy certyfikat\u00f3w: ", FaultUtils.getFaultString(e));
                showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.error") + FaultUtils.getFaultString(e));
                FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.CertificatePanel.error"), e);
                jsEngine.callFunction(conf.getJavaScriptCallbackOnError(), FaultUtils.getFaultString(e));
              } finally {
                setCursor(null);
              }
              
              SwingUtilities.invokeLater(new Runnable() {

                  @Override
                  public void run() {
                  showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel"));
                  jsEngine.callFunction(conf.getJavaScriptCallbackBeforeCertificateSelection());
                  
                  // Modal dialog owned by the hidden frame. The applet is passed as its
                  // RefreshCertificatesListener, so a refresh inside the dialog calls
                  // getCertificates again.
                  certificateSelectionDialog = new CertificateSelectionDialog(globalParent, true, certs, SignerApplet.this);
                  certificateSelectionDialog.setTitle("proCertum Signer Applet - " + bundle.getString("SignerApplet.CertificateSelectionDialog.title"));
                  certificateSelectionDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                  
                  certificateSelectionDialog.addOkButtonActionListener(okCertSelectionListener);
                  certificateSelectionDialog.addCancelButtonActionListener(cancelCertSelectionListener);
                  
                  // The qualified-only filter starts on when signing with a qualified certificate
                  // is forced. The user may switch it, and sees the switch, only when the
                  // configuration allows the change.
                  certificateSelectionDialog.setFilterQualifiedCertificatesSelected(conf.isSignQualifiedForced());
                  if (conf.isSignQualifiedForced()) {
                    certificateSelectionDialog.setFilterQualifiedCertificatesChangable(conf.isSignQualifiedForcedChangeAllowed());
                    certificateSelectionDialog.setShowFilterQualifiedCertificatesButton(conf.isSignQualifiedForcedChangeAllowed());                    
                  }

                  JFCUtils.centerOnScreen(certificateSelectionDialog);
                  certificateSelectionDialog.setVisible(true);
                  }});
                
                return null;
            }
        };
        work.execute();
    }
    
    /**
     * Runs on the event thread. When PIN caching is on (any nonzero time), it first tries a cached
     * PIN for the selected certificate and skips the dialog if that PIN opens the key. A stale
     * cached PIN makes getPrivateKey report an authorization error, and then the dialog is shown
     * anyway.
     */
    private void showPinSelection() {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                if (conf.getPinCachingTime().intValue() != 0) {
                    char[] pin = loadPin(certificate);
                    if (pin != null) {
                        privateKey = getPrivateKey(certificate, pin);
                        if (privateKey != null) {
                            showPanel(PANELS.SIGN_PANEL);
                            return;
                        }
                    }
                }
                try {
                  
                    // Looks up the token entry for the selected certificate so the PIN dialog can
                    // show which token the PIN is for. The same pinActionListener serves approve
                    // and cancel, and it tells them apart by whether getPin returns null.
                    KeyStoreManager mgr = KeyStoreManager.getInstance(false);
                    CertificateEntry ce = mgr.getCertificateEntry(certificate);
                    
                    enterPinDialog = new EnterPinDialog(globalParent, ce.getCertificate(), ce.getTokenInfo());
                    enterPinDialog.setTitle("proCertum Signer Applet - " + bundle.getString("SignerApplet.EnterPinDialog.title"));
                    enterPinDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    enterPinDialog.addApproveActionListener(pinActionListener);            
                    enterPinDialog.addCancelActionListener(pinActionListener);
                    JFCUtils.centerOnScreen(enterPinDialog);
                    enterPinDialog.setVisible(true);
                    
                } catch (Exception e) {
                    log.error("Wystapil blad podczas wyswietlenia okna do wprowadzenia PIN'u", e);
                    showStatus(bundle.getString("SignerApplet.status.showPanel.PinPanel.error") + FaultUtils.getFaultString(e));
                    FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.PinPanel.error"), e);
                    jsEngine.callFunction(conf.getJavaScriptCallbackOnError(), FaultUtils.getFaultString(e));
                    showPanel(PANELS.CERT_PANEL);
                }
                
            }
        });        
        


    }
    
    /**
     * In the dialog style the certificate dialog is disposed here. In the embedded style, the
     * clearRootPane call made by the retrieval step disposes it. The selected certificate is
     * dropped so no later step can use it.
     */
    private void certificateSelectionCanceled() {
        if (!conf.isDialogStyleEmbedded()) {
          certificateSelectionDialog.dispose();
        }
        certificate = null;
        
        showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.canceled"));
        jsEngine.callFunction(conf.getJavaScriptCallbackAfterCertificateSelectionCanceled());
        
        showPanel(PANELS.RETRIVE_DATA_PANEL);
    }

    /**
     * Prepares the data that will be signed. In hidden mode retrieval runs on the calling thread
     * and blocks until it ends. The success callback fires only when all data arrived without
     * error, and no failure callback is issued from this branch.
     */
    private void showRetriveData() {
        try {
          
            if (!conf.isGuiVisible()) {
                if (!dataSources.isRetrived()) {
                    dataSources.startRetriveing();
                    dataSources.waitWhileRetriveing();
                }
                if (dataSources.isRetrived() && ! dataSources.isErrorOccured()) {
                    showStatus(bundle.getString("SignerApplet.status.showPanel.RetriveDataPanel.prepared"));
                    jsEngine.callFunction(conf.getJavaScriptCallbackAfterSuccessfulDataRetrieving());
                }
            } else {
              
                  
              // The embedded style builds a RetriveDataPanel and adds it to the centre of the
              // applet. The other style builds a modal dialog owned by the hidden frame.
              if (conf.isDialogStyleEmbedded())
              {
               SwingUtilities.invokeLater(new Runnable() {
                      
                      @Override
                      public void run() {
                          retriveDataPanel = new RetriveDataPanel(dataSources);
                    
                          retriveDataPanel.addApproveButtonActionListener(approveRetriveDataListener);
                          retriveDataPanel.addRetriveingErrorListener(retriveingErrorsListener);
                          retriveDataPanel.setShowFileSelectComponent(conf.getShowSelectFileComponent());
                          retriveDataPanel.setColumnsToShow(conf.getShowFilesToSignColumns());
                          retriveDataPanel.setSignMode(conf.getSignMode());
                          // Index -1 is passed wherever a default is needed that is not tied to
                          // one configured data item. The same value is used for files added
                          // later.
                          retriveDataPanel.setSignType(conf.getSignType(-1));
                          retriveDataPanel.setConfiguration(conf);

                          // A progress bar is shown only for URL downloads. For FILE mode the
                          // panel is told the content type to give to files the user adds.
                          if (conf.getDataType().equals(Configuration.DataType.URL)) {
                              retriveDataPanel.setProgressBarVisible(true);
                          } else if (conf.getDataType().equals(Configuration.DataType.FILE)) {
                              retriveDataPanel.setNewFilesDataContentType(conf.getDataContentType(-1));
                          }
              
                          add(retriveDataPanel, BorderLayout.CENTER);
               
                          // Starts retrieval before validate shows the panel, so downloads begin
                          // as soon as the panel appears.
                          retriveDataPanel.start();
                          validate();
                      }});
              }
              else {
                SwingUtilities.invokeLater(new Runnable() {
                  
                  @Override
                  public void run() {
                          retriveDataDialog = new RetriveDataDialog(globalParent, true);
                          retriveDataDialog.setTitle("proCertum Signer Applet - " + bundle.getString("SignerApplet.RetriveDataDialog.title"));
                          // DISPOSE_ON_CLOSE lets the user close the retrieval dialog. The data
                          // sources stay in the applet, so sign can still be called from the page.
                          retriveDataDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                
                          retriveDataDialog.addApproveButtonActionListener(approveRetriveDataListener);
                          retriveDataDialog.addRetriveingErrorListener(retriveingErrorsListener);
                          retriveDataDialog.setShowFileSelectComponent(conf.getShowSelectFileComponent());
                          retriveDataDialog.setColumnsToShow(conf.getShowFilesToSignColumns());
                          retriveDataDialog.setMultiDataSource(dataSources);
                          retriveDataDialog.setSignMode(conf.getSignMode());
                          retriveDataDialog.setSignType(conf.getSignType(-1));

                          if (conf.getDataType().equals(Configuration.DataType.URL)) {
                              retriveDataDialog.setProgressBarVisible(true);
                          } else if (conf.getDataType().equals(Configuration.DataType.FILE)) {
                              retriveDataDialog.setNewFilesDataContentType(conf.getDataContentType(-1));
                          }
              
                          JFCUtils.centerOnScreen(retriveDataDialog);
               
                          // start must precede setVisible. On a modal dialog, setVisible blocks
                          // this runnable until the dialog closes, so a later start would only
                          // begin after the user had left.
                          retriveDataDialog.start();
                          retriveDataDialog.setVisible(true);
                      }
                  });
              }
            }
        } catch (Exception e) {
            log.error("", e);
            FaultUtils.showFault(bundle.getString("SignerApplet.status.showPanel.RetriveDataPanel.error"), e);
            jsEngine.callFunction(conf.getJavaScriptCallbackAfterFailedDataRetrieving(), FaultUtils.getFaultString(e));
        }
    }
        
    /**
     * Builds the signing progress UI and a SwingWorker that signs every source off the event
     * thread. The embedded and dialog branches do the same work and differ only in the component
     * they update. done then reports the outcome, notifies the page and optionally auto-approves.
     */
    private void showSignProgress() {
      if (conf.isDialogStyleEmbedded())
      {
        
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                signPanel = new SignProgressPanel();
                signPanel.addApproveButtonActionListener(approveSigningListener);
                
                signPanel.setApproveButtonText(callback.getActionString());
                
                
                
                
                // The worker field e holds the Throwable caught in doInBackground, so done can
                // show it and pass its text to the page.
                final SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {
                    Throwable e;
                    
                    @Override
                    protected Boolean doInBackground() throws Exception {
                      boolean status = true;
                      // Read once per run. true means one shared XAdES signature covers all
                      // sources; false means each source gets its own signature.
                      boolean oneSignMode = conf.isOneSignForManyDataEnabled();
                      
                      try {
                          setCursor(Configuration.WAIT_CURSOR);                          
                          // One-signature mode counts a single step (0 to 1). The one signature
                          // stream is wrapped in a container for every source, and each container
                          // gets the same configured name plus ".xades". getSigns therefore
                          // returns that signature once per source.
                          if (oneSignMode) {
                            signPanel.setIndeterminate(false);
                            signPanel.setMinimun(0);
                            signPanel.setMaximum(1);
                            signPanel.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signing"));
                            
                            signPanel.clear();

                            DeferredFileOutputStream stream = null;
                            File tempSign = null;
                            try {
                              log.info("Generowanie podpisu wsp\u00f3lnego dla wielu danych");

                              // createTempFile makes an empty file with a random 20-character
                              // alphanumeric prefix. The deferred stream writes into it only after
                              // BUFFER_SIZE is exceeded. forceDeleteOnExit is a backstop;
                              // removingTemporaryFiles deletes the file earlier, after the
                              // callback has run.
                              tempSign = File.createTempFile(RandomStringUtils.randomAlphanumeric(20), ".dat");
                              log.debug("Tworze plik tymczasowy cache dla pliku podpisu: " + tempSign.getAbsolutePath());

                              stream = new DeferredFileOutputStream(BUFFER_SIZE, tempSign);

                              log.info("Stworzony strumie\u0144 podpisu: " + stream);
                              DataSource[] sources = dataSources.toArray();
                              signMultipleSources(Arrays.asList(sources), stream);

                              for (int i = 0; i < sources.length; i++) {
                                DataSource dataSource = sources[i];

                                SignDataContainer dataContainer = new SignDataContainer(dataSource, stream, conf.getSignFormat(), conf.getSignType(i), oneSignMode);
                                dataContainer.setSignFileName(conf.getOneSignForManyDataName() + ".xades");
                                log.info("Ustawiam nazw\u0119 pliku podpisu na: " + dataContainer.getSignFileName());

                                signPanel.addSignDataContainer(dataContainer);
                              }

                              signPanel.setValue(signPanel.getValue() + 1);

                            } finally {
                              // The stream is closed before done reads the containers. A closed
                              // DeferredFileOutputStream still exposes its in-memory data or its
                              // file.
                              IOUtils.closeQuietly(stream);

                              if (tempSign != null) {
                                FileUtils.forceDeleteOnExit(tempSign);
                              }
                            }
                          }
                          else {
                            // Per-source mode counts one step per source. For 3 sources the bar
                            // goes 0, 1, 2, 3, and each source gets its own temporary file and
                            // container.
                            signPanel.setIndeterminate(false);
                            signPanel.setMinimun(0);
                            signPanel.setMaximum(dataSources.getSize());
                            signPanel.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signing"));
                            
                            signPanel.clear();

                            DataSource[] sources = dataSources.toArray();

                            for (int i = 0; i < sources.length; i++) {
                                
                                DataSource dataSource = sources[i];

                                DeferredFileOutputStream stream = null;
                                File tempSign = null;
                                try {
                                  log.info("Generowanie podpisu dla: " + dataSource.getProposedOutputFileName());

                                  tempSign = File.createTempFile(RandomStringUtils.randomAlphanumeric(20), ".dat");
                                  log.debug("Tworze plik tymczasowy cache dla pliku podpisu: " + tempSign.getAbsolutePath());

                                  stream = new DeferredFileOutputStream(BUFFER_SIZE, tempSign);

                                  log.info("Stworzony strumie\u0144 podpisu: " + stream);

                                  // An exception from sign leaves the loop, so the remaining
                                  // sources are not signed. Containers already added stay on the
                                  // panel until done clears them.
                                  sign(dataSource, stream);                                
                                  signPanel.addSignDataContainer(new SignDataContainer(dataSource, stream, conf.getSignFormat(), conf.getSignType(i),oneSignMode));

                                  signPanel.setValue(signPanel.getValue() + 1);

                                } finally {
                                  IOUtils.closeQuietly(stream);
                              
                                  if (tempSign != null) {
                                    FileUtils.forceDeleteOnExit(tempSign);
                                  }
                                }

                            }
                          }
                      } catch (Throwable ex) {
                          log.error("Wystapil blad podczas podpisywania danych:", ex);
                          status = false;
                          e = ex;
                      } finally {
                          setCursor(null);
                      }
    
                      return status;
                    }

                    // Runs on the event thread. On success the bar is filled, a confirmation is
                    // shown when the GUI is visible, and the success callback fires. On failure
                    // the containers are cleared, so approveAfterSign finds none and skips the
                    // data callback, and the approve button gets the error text. The after-signing
                    // callback and the optional auto-approve run on either outcome.
                    @Override
                      protected void done() {
    
                        super.done();
                           try {
                               log.debug("Ostatnie faza podpisywania");

                               signPanel.setIndeterminate(false);
                               
                               if (get().booleanValue()) {
                                 
                                 signPanel.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signed"));
                                 signPanel.setValue(signPanel.getMaximum());
                                 
                                 if (conf.isGuiVisible()) {
                                     JOptionPane.showMessageDialog(globalParent, 
                                                                   bundle.getString("SignerApplet.showPanel.SingProgresPanel.InfoDialog.message"), 
                                                                   bundle.getString("SignerApplet.showPanel.SingProgresPanel.InfoDialog.title"), 
                                                                   JOptionPane.INFORMATION_MESSAGE);
                                 }
                                 
                                 showStatus(bundle.getString("SignerApplet.status.showPanel.SignPanel.signed"));
                                 jsEngine.callFunction(conf.getJavaScriptCallbackAfterSuccessfulSigning());
                               
                               } else {
                                 
                                 signPanel.clear();
                                 signPanel.setValue(signPanel.getMinimun());
                                 signPanel.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.error"));
                                 signPanel.setApproveButtonText(bundle.getString("SignerApplet.sign.approveButtonTextOnError"));
                                 
                                 showStatus(bundle.getString("SignerApplet.status.showPanel.SignPanel.error") + FaultUtils.getFaultString(e));
                                 FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.SingProgresPanel.error"), e);
    
                                 jsEngine.callFunction(conf.getJavaScriptCallbackAfterFailedSigning(), FaultUtils.getFaultString(e));
                               }
                               jsEngine.callFunction(conf.getJavaScriptCallbackAfterSigning());

                               if (conf.getAutoApproveAfterSign()) {
                                   approveAfterSign();                           
                               }
                           } catch (Exception ex) {
                               log.error("", ex);
                           } finally {
    
                               // Button states are refreshed in finally, so the panel stays usable
                               // even if reporting threw.
                               signPanel.refreshButtonsState();
                               
                           }
    
                      }

                };

                    
                // The worker is registered with the panel before it starts, so the panel can
                // relate its buttons to the running job. The panel is then added to the applet
                // centre.
                signPanel.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signing"));
                
                signPanel.setWorker(worker);
                
                add(signPanel, BorderLayout.CENTER);
                validate();
    
                worker.execute();
            }            
        });          
        
      }
      else {

          // Same flow for the modal SignProgressDialog. Here execute must run before setVisible,
          // because setVisible on a modal dialog blocks until it closes and signing would
          // otherwise start only after the user closed the window.
          SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {

                  signDialog = new SignProgressDialog(globalParent);
                  signDialog.setTitle("proCertum Signer Applet - " + bundle.getString("SignerApplet.SignDialog.title"));
                  signDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                  
                  signDialog.addApproveButtonActionListener(approveSigningListener);

                  signDialog.setApproveButtonText(callback.getActionString());                           
      
                  final SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {

                      Throwable e;
                      @Override
                      protected Boolean doInBackground() throws Exception {
                        boolean status = true;
                        boolean oneSignMode = conf.isOneSignForManyDataEnabled();
                        
                        try {
                            setCursor(Configuration.WAIT_CURSOR);                          
                            if (oneSignMode) {
                              signDialog.setIndeterminate(false);
                              signDialog.setMinimun(0);
                              signDialog.setMaximum(1);
                              signDialog.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signing"));                              
                              signDialog.clear();

                              DeferredFileOutputStream stream = null;
                              File tempSign = null;
                              try {
                                log.info("Generowanie podpisu wsp\u00f3lnego dla wielu danych");

                                tempSign = File.createTempFile(RandomStringUtils.randomAlphanumeric(20), ".dat");
                                log.debug("Tworze plik tymczasowy cache dla pliku podpisu: " + tempSign.getAbsolutePath());

                                stream = new DeferredFileOutputStream(BUFFER_SIZE, tempSign);

                                log.info("Stworzony strumie\u0144 podpisu: " + stream);
                                DataSource[] sources = dataSources.toArray();
                                signMultipleSources(Arrays.asList(sources), stream);

                                for (int i = 0; i < sources.length; i++) {
                                  DataSource dataSource = sources[i];

                                  SignDataContainer dataContainer = new SignDataContainer(dataSource, stream, conf.getSignFormat(), conf.getSignType(i), oneSignMode);
                                  dataContainer.setSignFileName(conf.getOneSignForManyDataName() + ".xades");
                                  log.info("Ustawiam nazw\u0119 pliku podpisu na: " + dataContainer.getSignFileName());

                                  signDialog.addSignDataContainer(dataContainer);
                                }

                                signDialog.setValue(signDialog.getValue() + 1);

                              } finally {
                                IOUtils.closeQuietly(stream);

                                if (tempSign != null) {
                                  FileUtils.forceDeleteOnExit(tempSign);
                                }
                              }
                            }
                            else {
                              signDialog.setIndeterminate(false);
                              signDialog.setMinimun(0);
                              signDialog.setMaximum(dataSources.getSize());
                              signDialog.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signing"));
                              
                              signDialog.clear();

                              DataSource[] sources = dataSources.toArray();

                              for (int i = 0; i < sources.length; i++) {
                                  DataSource dataSource = sources[i];

                                  DeferredFileOutputStream stream = null;
                                  File tempSign = null;
                                  try {
                                    log.info("Generowanie podpisu dla: " + dataSource.getProposedOutputFileName());

                                    tempSign = File.createTempFile(RandomStringUtils.randomAlphanumeric(20), ".dat");
                                    log.debug("Tworze plik tymczasowy cache dla pliku podpisu: " + tempSign.getAbsolutePath());

                                    stream = new DeferredFileOutputStream(BUFFER_SIZE, tempSign);

                                    log.info("Stworzony strumie\u0144 podpisu: " + stream);

                                    sign(dataSource, stream);                                
                                    signDialog.addSignDataContainer(new SignDataContainer(dataSource, stream, conf.getSignFormat(), conf.getSignType(i),oneSignMode));

                                    signDialog.setValue(signDialog.getValue() + 1);

                                  } finally {
                                    IOUtils.closeQuietly(stream);
                                
                                    if (tempSign != null) {
                                      FileUtils.forceDeleteOnExit(tempSign);
                                    }
                                  }

                              }
                            }
                        } catch (Throwable ex) {
                            log.error("Wystapil blad podczas podpisywania danych:", ex);
                            status = false;
                            e = ex;
                        } finally {
                            setCursor(null);
                        }

                        return status;
                  }

                  @Override
                  protected void done() {

                      super.done();
                         try {
                             log.debug("Ostatnie faza podpisywania");

                             signDialog.setIndeterminate(false);
                             
                             if (get().booleanValue()) {
                                 
                                 signDialog.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signed"));
                                 signDialog.setValue(signDialog.getMaximum());
                                 
                                 if (conf.isGuiVisible()) {
                                     JOptionPane.showMessageDialog(globalParent, 
                                                                   bundle.getString("SignerApplet.showPanel.SingProgresPanel.InfoDialog.message"), 
                                                                   bundle.getString("SignerApplet.showPanel.SingProgresPanel.InfoDialog.title"), 
                                                                   JOptionPane.INFORMATION_MESSAGE);
                                 }
                                 
                                 showStatus(bundle.getString("SignerApplet.status.showPanel.SignPanel.signed"));
                                 jsEngine.callFunction(conf.getJavaScriptCallbackAfterSuccessfulSigning());
                             
                             } else {
                                 
                                 signDialog.clear();
                                 signDialog.setValue(signDialog.getMinimun());
                                 signDialog.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.error"));
                                 signDialog.setApproveButtonText(bundle.getString("SignerApplet.sign.approveButtonTextOnError"));
                                 
                                 showStatus(bundle.getString("SignerApplet.status.showPanel.SignPanel.error") + FaultUtils.getFaultString(e));
                                 FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.SingProgresPanel.error"), e);

                                 jsEngine.callFunction(conf.getJavaScriptCallbackAfterFailedSigning(), FaultUtils.getFaultString(e));
                             }
                             jsEngine.callFunction(conf.getJavaScriptCallbackAfterSigning());

                             if (conf.getAutoApproveAfterSign()) {
                                 approveAfterSign();                           
                             }
                         } catch (Exception ex) {
                             log.error("", ex);
                         } finally {

                             signDialog.refreshButtonsState();                                
                         }

                  }

              };

                  
                  signDialog.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.signing"));              
                  signDialog.setWorker(worker);

                  worker.execute();

                  JFCUtils.centerOnScreen(signDialog);
                  signDialog.setVisible(true);
              }
          });              
      }
      
    }

    /**
     * Page-callable entry point, also used by the retrieval approve button. It opens certificate
     * selection only when retrieval has finished. An empty list shows an error, and retrieval
     * still in progress shows an information message. When the data is neither retrieved nor
     * retrieving, nothing happens.
     */
    public void sign() {      
      AccessController.doPrivileged(new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                  
                  if ((dataSources == null) || (dataSources.getSize() == 0)) {
                    JErrorDialog.show(globalParent, 
                                      bundle.getString("SignerApplet.sign.error.title"), 
                                      bundle.getString("SignerApplet.sign.error.message"));
                  }                
                  else if (dataSources.isRetriveing()) {
                    JOptionPane.showMessageDialog(globalParent,bundle.getString("SignerApplet.sign.info.message"));                
                  }
                  else if (dataSources.isRetrived()) {
                    setLookAndFeel();
                    showPanel(PANELS.CERT_PANEL); //Pobranie danych do podpisania
                  }
                  
                  return null;
                }});

    }

    /**
     * Writes one signature for source into out, using the configured format and mode. The digest
     * is checked before and after signing, so an IOException is thrown if the content no longer
     * matches the digest held by the DataSource. A blank proposed name becomes "Document" and is
     * used as the content file name or reference URI.
     */
    private void sign(DataSource source, OutputStream out) throws Exception {
        
        logProviders();
        checkIsDigestCorrect(source);
        
        String proposedOutputFileName = source.getProposedOutputFileName();
        
        if (StringUtils.isBlank(proposedOutputFileName))
        {
          proposedOutputFileName = "Document";
        }
        
        //podpis ETSI
        if (conf.getSignFormat().isETSI()) {
            log.debug("Podpis ETSI");
            etsi = UniETSIFactory.getInstance();
            
            if (conf.getSignFormat().equals(Configuration.SignFormat.ETSI_T)) {
              InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/cades_t.spol");
              if (null == policy){
                throw new RuntimeException("B\u0142\u0105d podczas wczytywania pliku polityki podpisu cades_t.spol");
              }
              etsi.setSignaturePolicy(policy);                  
              System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTsaServerAddress());
              log.debug("Wczytano plik polityki podpisu policy/cades_t.spol");
            }
            else {
              InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/cades.spol");            
              if (null == policy){
                throw new RuntimeException("B\u0142\u0105d podczas wczytywania pliku polityki podpisu cades.spol");
              }
              etsi.setSignaturePolicy(policy);            
              log.debug("Wczytano plik polityki podpisu policy/cades.spol");            
            }

            SignatureType signedType = null;

            // Only IMPLICIT and EXPLICIT exist for this format. ENVELOPED or any other type throws
            // IllegalArgumentException before anything is written.
            if (source.getSignType().equals(Configuration.SignType.IMPLICIT)) {
                log.debug("- wewnetrzny");
                signedType = SignatureType.IMPLICIT;
            }
            else if (source.getSignType().equals(Configuration.SignType.EXPLICIT)) {
                log.debug("- zewnetrzny");
                signedType = SignatureType.EXPLICIT;
            }
            else {
                throw new IllegalArgumentException("Nieprawid\u0142owy typ podpisu");
            }
            
            SignProperties signProperties = new SignProperties();
            signProperties.put("content.filename", proposedOutputFileName);                        
            etsi.setSignProperties(signProperties);
            
            switch (conf.getSignMode()) {
                case SIGN:
                {
                    InputStream in = null;
                    try {
                      in = source.getInputStream();
                        
                      // The qualified signing call is used when qualified signing is forced or
                      // when the certificate itself is qualified. Otherwise the ordinary call is
                      // used.
                      if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
                          log.debug("- kwalifikowany");                    
                          etsi.signQualified(in, certificate, privateKey, signedType, out);
                      }  else {
                          log.debug("- niekwalifikowany");
                          etsi.sign(in, certificate, privateKey, signedType, out);
                      }
                    }
                    finally {
                      IOUtils.closeQuietly(in);
                    }
                    
                  break;
                }
                // The source is read twice. The first pass only confirms that it already holds
                // signatures and is then closed. A fresh stream is opened for the
                // counter-signature, because the first one has been consumed.
                case COUNTER_SIGN:
                {
                    InputStream in = null;
                    try {
                      in = source.getInputStream();
                      if (etsi.getSignatures(in).isEmpty()) {
                        throw new IllegalStateException("Nie mo\u017cna kontrasygnowa\u0107 pliku podpisu bez podpis\u00f3w");
                      }
                    } finally {
                      IOUtils.closeQuietly(in);
                    }
                    
                    try {
                      in = source.getInputStream();                    
                      
                      // kontrasygnata ostatniego na liście podpisu
                      if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
                          log.debug("- kwalifikowany");                    
                          etsi.counterSignQualified(in, "-1", certificate, privateKey, out);
                      } 
                      else {
                          log.debug("- nie kwalifikowany");
                          etsi.counterSign(in, "-1", certificate, privateKey, out);
                      }
                    }
                    finally {
                      IOUtils.closeQuietly(in);
                    }
                    break;
                }
                // Modes other than SIGN and COUNTER_SIGN write nothing, and the method ends after
                // the second digest check.
                default:break;
            }
        } else if (conf.getSignFormat().isXAdES()) {  //podpis XAdES
            log.debug("Podpis XADES");
            xades = UniXAdESFactory.getInstance();

            String commitment = conf.getSignCommitmentTypeIndication();
            if (StringUtils.isNotBlank(commitment)) {
              xades.getSignProperties().put("pl.pelritec.procertum.sign.commitmentTypeIndication", commitment);
            }
            String keyName = conf.getSignKeyName();
            if (StringUtils.isNotBlank(keyName)) {
              xades.getSignProperties().put("pl.pelritec.procertum.unixades.keyName", keyName);
            }
                        
            if (conf.getSignFormat().equals(Configuration.SignFormat.XADES_T)) {
              InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/xades_t.xml");
              if (null == policy){
                throw new RuntimeException("B\u0142\u0105d podczas wczytywania pliku polityki podpisu policy/xades_t.xml");
              }
              xades.setSignaturePolicy(policy);                  
              System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTsaServerAddress());
              log.debug("Wczytano plik polityki podpisu policy/xades_t.xml");
            }
            else {
              InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/xades.xml");            
              if (null == policy){
                throw new RuntimeException("B\u0142\u0105d podczas wczytywania pliku polityki podpisu policy/xades.xml");
              }
              xades.setSignaturePolicy(policy);            
              log.debug("Wczytano plik polityki podpisu policy/xades.xml");            
            }
            pl.pelritec.procertum.xades.SignatureType signedType = null;

            // Maps the configured type to XAdES terms: IMPLICIT becomes ENVELOPING, ENVELOPED
            // stays ENVELOPED, and EXPLICIT becomes DETACHED. Any other type throws.
            if (source.getSignType().equals(Configuration.SignType.IMPLICIT)) {
                log.debug("- wewnetrzny");
                signedType = pl.pelritec.procertum.xades.SignatureType.ENVELOPING;
            } else if (source.getSignType().equals(Configuration.SignType.ENVELOPED)) {
                log.debug("- enveloped");
                signedType = pl.pelritec.procertum.xades.SignatureType.ENVELOPED;
            } else if (source.getSignType().equals(Configuration.SignType.EXPLICIT)) {
                log.debug("- zewnetrzny");
                signedType = pl.pelritec.procertum.xades.SignatureType.DETACHED;
            } else {
                throw new IllegalArgumentException("Nieprawid\u0142owy typ podpisu");
            }            
            switch (conf.getSignMode()) {
                case SIGN:
                    // XADES and XADES_T write the signature straight to out. Content typed
                    // text/xml (any letter case) is signed as XML, at the XPath when one is set;
                    // anything else is signed as binary. The reference URI is the proposed name
                    // turned into an absolute file URI.
                    if (conf.getSignFormat().equals(Configuration.SignFormat.XADES) ||
                        conf.getSignFormat().equals(Configuration.SignFormat.XADES_T)) {
                        InputStream in = null;
                        try {
                          in = source.getInputStream();
                            if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
                              log.debug("- kwalifikowany");                    
                              if (source.getDataContentType().equalsIgnoreCase("text/xml")) {
                                if (source.getXPath() == null) {
                                  xades.signXMLQualified(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, out);
                                }
                                else {
                                  xades.signXMLQualified(in, new File(proposedOutputFileName).toURI(), source.getXPath(), certificate, privateKey, signedType, out);
                                }                                
                              }
                              else {
                                xades.signBinaryQualified(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, out);
                              }  
                            }
                            else {  
                              log.debug("- niekwalifikowany");
                            
                              if (source.getDataContentType().equalsIgnoreCase("text/xml")) {
                                if (source.getXPath() == null) {
                                  xades.signXML(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, out);
                                }
                                else {
                                  xades.signXML(in, new File(proposedOutputFileName).toURI(), source.getXPath(), certificate, privateKey, signedType, out);
                                }                                                      
                              }
                              else {
                                xades.signBinary(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, out);
                              }                          
                            }                        
                        }
                        finally {
                          IOUtils.closeQuietly(in);
                        }
                    }
                    else if (conf.getSignFormat().equals(Configuration.SignFormat.XADES_C)) { 
                      ByteArrayOutputStream signedContent = null;
                      try {
                        signedContent = new ByteArrayOutputStream();
                        
                        InputStream in = null;
                        try {
                          in = source.getInputStream();
                            if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
                              log.debug("- kwalifikowany");                    
                              if (source.getDataContentType().equalsIgnoreCase("text/xml")) {
                                if (source.getXPath() == null) {
                                  xades.signXMLQualified(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, signedContent);
                                }
                                else {
                                  xades.signXMLQualified(in, new File(proposedOutputFileName).toURI(), source.getXPath(), certificate, privateKey, signedType, signedContent);
                                }                                
                              }
                              else {
                                xades.signBinaryQualified(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, signedContent);
                              }                              
                            }
                            else {            
                              log.debug("- niekwalifikowany");
                            
                              if (source.getDataContentType().equalsIgnoreCase("text/xml")) {
                                if (source.getXPath() == null) {
                                  xades.signXML(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, signedContent);
                                }
                                else {
                                  xades.signXML(in, source.getXPath(), certificate, privateKey, signedType, signedContent);
                                }                                                  
                              }
                              else {
                                xades.signBinary(in, new File(proposedOutputFileName).toURI(), certificate, privateKey, signedType, signedContent);                                
                              }                                                      
                            }                        
                        }
                        finally {
                          IOUtils.closeQuietly(in);
                        }

                        try {
                          in = source.getInputStream();
                          if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
                            xades.verifyQualified(new ByteArrayInputStream(signedContent.toByteArray()), in, ValidationDataFormat.XADES_C, out);                    
                          }
                          else {
                            xades.verify(new ByteArrayInputStream(signedContent.toByteArray()), in, ValidationDataFormat.XADES_C, out);
                          }
                        }
                        finally {
                          IOUtils.closeQuietly(in);
                        }
                      }
                      finally {
                        IOUtils.closeQuietly(signedContent); 
                      }

                    }
                      
                    
                    break;

                // Counter-signing uses the same two-pass read as in the ETSI branch. XADES and
                // XADES_T counter-sign the existing signatures, and XADES_C throws
                // UnsupportedOperationException.
                case COUNTER_SIGN:
                    {        
                      InputStream in = null;
                      try {
                        in = source.getInputStream();
                        if (xades.getSignatures(in).isEmpty()) {
                          throw new IllegalStateException("Nie mo\u017cna kontrasygnowa\u0107 pliku podpisu bez podpis\u00f3w");
                        }
                      } finally {
                        IOUtils.closeQuietly(in);
                      }
                      
                      try {
                        in = source.getInputStream();                    

                        if (conf.getSignFormat().equals(Configuration.SignFormat.XADES) ||
                            conf.getSignFormat().equals(Configuration.SignFormat.XADES_T)) {                    
                          if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
                            log.debug("- kwalifikowany");                    
                            xades.counterSignQualified(in, certificate, privateKey, out);
                          } 
                          else {
                            log.debug("- niekwalifikowany");                    
                            xades.counterSign(in, certificate, privateKey, out);
                          }
                        }
                        else if (conf.getSignFormat().equals(Configuration.SignFormat.XADES_C)) {
                          throw new UnsupportedOperationException("Kontrasygnata dla XADES_C jest jeszcze nie zaimplementowana.");
                        }
                      }
                      finally {
                        IOUtils.closeQuietly(in);
                      }
                    
                    
                    break;
                    }
                default:break;
            }
        } 
        // SMIME extension
        else if (conf.getSignFormat().isSMIME()) {
            
            log.debug("Podpis SMIME");
            
            UniSMime smime = UniSMimeFactory.getInstance();
            
            InputStream in = null;
            try {
              in = source.getInputStream();
              smime.generateSMimeFromMime(in, certificate, privateKey, out);  
            }
            finally {
              IOUtils.closeQuietly(in);
            }
        } else {
            throw new IllegalArgumentException("Incorrect sign format");
        }
        
        // The second digest check catches a source whose content changed during signing.
        checkIsDigestCorrect(source);
    }
    
    /**
     * Produces one XAdES signature in out that covers every source through one Reference each.
     * Only XAdES formats in SIGN mode are accepted. Digests are checked for all sources before and
     * after signing.
     */
    private void signMultipleSources(Collection<DataSource> sources, OutputStream out) throws Exception {
      
        logProviders();
        
        for (DataSource dataSource : sources) {
          checkIsDigestCorrect(dataSource);          
        }

        if (!conf.getSignFormat().isXAdES() || !conf.getSignMode().equals(Configuration.SignMode.SIGN)) {
            throw new IllegalArgumentException("Generowanie jednego podpisu dla wielu danych mo\u017cliwe jest tylko dla formatu podpisu XAdES");
        }
    
        log.debug("Podpis Multiple XADES");
        xades = UniXAdESFactory.getInstance();

        if (conf.getSignFormat().equals(Configuration.SignFormat.XADES_T)) {
          InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/xades_t.xml");
          if (null == policy){
            throw new RuntimeException("B\u0142\u0105d podczas wczytywania pliku polityki podpisu policy/xades_t.xml");
          }
          xades.setSignaturePolicy(policy);                  
          System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTsaServerAddress());
          log.debug("Wczytano plik polityki podpisu policy/xades_t.xml");
        }
        else {
          InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/xades.xml");            
          if (null == policy){
            throw new RuntimeException("B\u0142\u0105d podczas wczytywania pliku polityki podpisu policy/xades.xml");
          }
          xades.setSignaturePolicy(policy);            
          log.debug("Wczytano plik polityki podpisu policy/xades.xml");            
        }

        // Each Reference owns an open input stream from its source. The finally block closes every
        // stream opened so far, including when building a later reference or rejecting XADES_C
        // fails.
        List<Reference> refs = new ArrayList<Reference>();
        
        try {
          for (DataSource dataSource : sources) {
            Reference ref = getReferenceFor(dataSource);
            refs.add(ref);          
          }
          
          if (conf.getSignFormat().equals(Configuration.SignFormat.XADES) ||
                  conf.getSignFormat().equals(Configuration.SignFormat.XADES_T)) {

            if (conf.isSignQualifiedForced() || CertificateUsage.isQualified(certificate)) {
              xades.signQualified(certificate, privateKey, out, refs.toArray(new Reference[0]));    
            }
            else {
              log.debug("- niekwalifikowany");                          
              xades.sign(certificate, privateKey, out, refs.toArray(new Reference[0]));        
            }
          }
          else if (conf.getSignFormat().equals(Configuration.SignFormat.XADES_C)) { 
            throw new IllegalArgumentException("Generowanie jednego podpisu dla wielu danych nie jest mo\u017cliwe dla formatu podpisu XAdES-C");
          }
          else {
            throw new IllegalArgumentException("Nieprawid\u0142owy format podpisu");
          }
        }
        finally {
          for (Reference reference : refs) {
            IOUtils.closeQuietly(reference.getDataToSign());
          }
        }
        
        for (DataSource dataSource : sources) {
          checkIsDigestCorrect(dataSource);          
        }
    }
    
    /**
     * Builds one XAdES reference for a data source. The sign type mapping is the same as in sign.
     * The reference is marked binary unless the content type is text/xml, and its stream is opened
     * here; the caller must close it through getDataToSign.
     */
    private Reference getReferenceFor(DataSource dataSource) throws Exception {      
        
        pl.pelritec.procertum.xades.SignatureType signedType = null;
        
        if (dataSource.getSignType().equals(Configuration.SignType.IMPLICIT)) {
            signedType = pl.pelritec.procertum.xades.SignatureType.ENVELOPING;
        } else if (dataSource.getSignType().equals(Configuration.SignType.ENVELOPED)) {
            signedType = pl.pelritec.procertum.xades.SignatureType.ENVELOPED;
        } else if (dataSource.getSignType().equals(Configuration.SignType.EXPLICIT)) {
            signedType = pl.pelritec.procertum.xades.SignatureType.DETACHED;
        } else {
            throw new IllegalArgumentException("Nieprawid\u0142owy typ podpisu");
        }            
      
      // The reference URI is the proposed output name turned into an absolute file URI, so each
      // source in a shared signature is identified by its own name.
      URI uriId = new File(dataSource.getProposedOutputFileName()).toURI();
      boolean binaryDocument = !dataSource.getDataContentType().equalsIgnoreCase("text/xml");
      
      Reference ref = null;
      if (binaryDocument) {
        ref = new Reference(binaryDocument, signedType, uriId, dataSource.getInputStream());
      }
      else {
        ref = new Reference(binaryDocument, signedType, uriId, dataSource.getInputStream());                
      }
      
      return ref;
    }
    
    /**
     * Reads the thread's context class loader in a privileged action. If the loader is one of the
     * two browser plug-in loader classes, it calls their superclass's non-public
     * setCodebaseLookup(false) through reflection, which stops lookups of classes and resources at
     * the codebase location. Any other loader is left unchanged.
     */
    private static void fixClassLoader() {
      
      
      
      log.info("Wy\u0142aczanie wyszukiwania kodu w lokalizacji codeBase");

      final PrivilegedAction<ClassLoader> getContextClassLoader = new PrivilegedAction<ClassLoader>() {

           @Override
           public ClassLoader run() {
               ClassLoader cl = Thread.currentThread().getContextClassLoader();
               return cl;
           }


       };
       ClassLoader classLoader = AccessController.doPrivileged(getContextClassLoader);
       log.info("classLoader: {}",classLoader);
       
       if (classLoader.getClass().getName().equals("sun.plugin.security.PluginClassLoader")) {
         log.debug("Aplet u\u017cywa classLoadera: {}",classLoader.getClass().getName());
         Class<?> cls = classLoader.getClass().getSuperclass();
         Method method = null;
         try {
          // getDeclaredMethod looks only at methods declared directly on the superclass. A missing
          // method raises NoSuchMethodException, which the catch below only logs.
          method = cls.getDeclaredMethod("setCodebaseLookup", boolean.class);
          if (method != null) {
            method.setAccessible(true);
            log.debug("Wywo\u0142ywanie metody PluginClassLoader.setCodebaseLookup(false)");
            method.invoke(classLoader, false);
          }
          else {
            log.error("Nie odnaleziono metody PluginClassLoader.setCodebaseLookup");
          }
         } catch (Exception ex) {
          log.error("B\u0142\u0105d podczas wywo\u0142ywania metody PluginClassLoader.setCodebaseLookup(false)", ex);
         }
       }
       else if (classLoader.getClass().getName().equals("sun.plugin2.applet.Applet2ClassLoader")) {
         log.debug("Aplet u\u017cywa classLoadera: {}",classLoader.getClass().getName());
         log.info("Wy\u0142aczanie wyszukiwania kodu w lokalizacji codeBase");
         
         Class<?> cls = classLoader.getClass().getSuperclass();
         Method method = null;
         try {
          method = cls.getDeclaredMethod("setCodebaseLookup", boolean.class);
          if (method != null) {
            method.setAccessible(true);
            log.debug("Wywo\u0142ywanie metody Applet2ClassLoader.setCodebaseLookup(false)");
            method.invoke(classLoader, false);
          }
          else {
            log.error("Nie odnaleziono metody Applet2ClassLoader.setCodebaseLookup");
          }
         } catch (Exception ex) {
          log.error("B\u0142\u0105d podczas wywo\u0142ywania metody Applet2ClassLoader.setCodebaseLookup(false)", ex);
         }

        } else {
         log.debug("PluginClassLoader ani Applet2ClassLoader nie s\u0105 u\u017cywane");
        }
            
    }

    /**
     * Recomputes a SHA1 digest over a fresh stream of the source and compares it with the digest
     * the DataSource reports. A mismatch throws IOException with a localized message. If SHA1 is
     * unavailable, the error is only logged and the check does not fail.
     */
    private void checkIsDigestCorrect(DataSource source) throws Exception {
      InputStream is = null;
      
      try {
        is = source.getInputStream();
        byte[] expectedDigest = source.getDigest();
        if (!Arrays.equals(expectedDigest, Digest.digest(is, "SHA1"))) {
          throw new IOException(bundle.getString("SignerApplet.checkIsDigestCorrect.errorMessge"));
        }
      } catch (NoSuchAlgorithmException e) {
        log.error("", e);  
      } finally {
        IOUtils.closeQuietly(is);
      }
    }
    
    /**
     * Applet lifecycle hooks only log. getJarVersion returns null when the package manifest has no
     * implementation version, and "null" is then logged.
     */
    @Override
    public void start() {
      log.info("SignerApplet " + getJarVersion() + " start ");
    }
    
    @Override
    public void stop() {
      log.info("SignerApplet " + getJarVersion() + " stop");
    }

    /**
     * Hands the signed data to the callback, with page notifications before and after. Temporary
     * signature files are deleted in finally, whether the callback succeeds or throws. Exceptions
     * reach approveAfterSign, which reports them.
     */
    private void executeCallback(SignDataContainer[] signData) throws Exception {        
        showStatus(bundle.getString("SignerApplet.status.callback.start"));
        jsEngine.callFunction(conf.getJavaScriptCallbackBeforeSignCallbackHandling());

        try {
          setCursor(Configuration.WAIT_CURSOR);                          

          callback.execute(signData);
          showStatus(bundle.getString("SignerApplet.status.callback.end"));
          jsEngine.callFunction(conf.getJavaScriptCallbackAfterSignCallbackHandled());
        } finally {
          removingTemporaryFiles(signData);
          setCursor(null);
        }
    }

    /**
     * Each container may or may not have a temporary file. A missing or already deleted file is
     * only logged at debug level, and a failed deletion is only warned, so cleanup of one file
     * never stops the others.
     */
    private void removingTemporaryFiles(SignDataContainer[] signData) {
      
      for (SignDataContainer signDataContainer : signData) {
        File temporaryFile = signDataContainer.getSingTemporaryFile();
  
        if (temporaryFile == null) {
          log.debug("Brak pliku tymczasowego do usuni\u0119cia");
        } else if (!temporaryFile.exists())  {
          log.debug("Plik tymczasowy nie istnieje, musia\u0142 zosta\u0107 ju\u017c usuni\u0119ty.");
        } else {
          try {
            FileUtils.forceDelete(temporaryFile);
            log.debug("Plik tymczasowy [" + temporaryFile.getName() + "] zosta\u0142 usuni\u0119ty.");
          } catch (IOException e) {
            log.warn("Nie mo\u017cna usun\u0105\u0107 pliku tymczasowego [" + temporaryFile.getName() + "]", e);
          }
        }        
      }
      
    }
    
    /**
     * Creates the configured callback through its no-argument constructor and injects settings by
     * convention. Every method declared on that class (inherited ones are excluded) whose name
     * starts with "set" and takes one parameter gets the parameter of the derived name. For
     * example, setServerUrl(String) receives the parameter "serverUrl", converted to String.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initCallback() throws ClassNotFoundException {
        log.debug("Inicjalizowanie obiektu DataForwardCallback");
        
        Class callbackClass = conf.getCallbackClass();

        try
        {
          this.callback = ((DataForwardCallback)callbackClass.newInstance());
        }catch (Exception ex){
          log.error("Nie mozna utworzyc obiektu klasy", ex);
          throw new IllegalStateException("Nie mozna utworzyc obiektu klasy", ex);
        }
        
        if (this.callback != null) {
            Method[] methods = this.callback.getClass().getDeclaredMethods();
            log.debug("Metody obslugiwane przez DataForwardCallback: " + Arrays.toString(methods));
            
            for (int m = 0; m < methods.length; m++) {
                String methodname = methods[m].getName();
                
                if (methodname.startsWith("set")) {
                    Class[] parameterTypes = methods[m].getParameterTypes();
                    if ((parameterTypes == null) || (parameterTypes.length != 1)) {
                        continue;
                    }
                    
                    log.debug("Znaleziono metod\u0119 "+methodname);
                    
                    Class paramType = parameterTypes[0];
                    String property = methods[m].getName().substring(3);
                    String paramName = property.substring(0, 1).toLowerCase() + property.substring(1);
                    
                    log.debug("Znaleziono parametr callback'a: "+paramName);

                    Object parameterValue = null;
                    parameterValue = conf.getCallbackParam(paramName, paramType);

                    // Setters whose parameter is absent are skipped. A setter that throws is
                    // logged, and the remaining setters are still called.
                    if (parameterValue != null) {
                        
                        Object[] args = { parameterValue };
                        
                        try {
                          log.debug("Wywo\u0142ywanie metody "+methods[m].toGenericString()+" z parametrem "+args[0]);
                          methods[m].invoke(this.callback, args);
                          log.debug("Ustawiono parametr dla metody "+methodname);
                        } catch (Exception e) {
                          log.error("Blad podczas ustawiania parametru " + paramName, e);
                        }
                    } else {
                      log.info("Parametr o nazwie " + paramName + " nie znaleziony w parametrach appletu");
                    }
                }
            }
        }
    }

    /**
     * Page-callable version of the approve button, run in a privileged block so the callback can
     * use local resources.
     */
    public void approve() {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {

        @Override
        public Object run() {
          approveAfterSign();          
          return null;
        }});      
    }
    
    /**
     * Takes the signature containers from whichever signing UI the style uses. When there are any,
     * the callback runs; a callback failure is reported and returns early, so the applet stays
     * alive. With no containers, the error callback is called without a message. Otherwise the UI
     * is cleared, the configured redirect URL is opened, and the applet is destroyed.
     */
    private void approveAfterSign() {
      
      String redirectURL = conf.getRedirectURL();
      try {
          SignDataContainer[] signData = null;
          if (conf.isDialogStyleEmbedded())
          {
              signPanel.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.handling"));                
                signData = signPanel.getSignDataContainer();              
          }
          else {
              signDialog.setMessage(bundle.getString("SignerApplet.showPanel.SingProgresPanel.handling"));                
              signData = signDialog.getSignDataContainer(); 
          }
          
          if (signData.length > 0) {
              log.debug("Obs\u0142uga callback'a dla danych podpisanych");
              try {
                executeCallback(signData);
              } catch (Exception e) {
                  log.error("Wyst\u0105pi\u0142 b\u0142\u0105d podczas przetwarzania callback handlera");
                  showStatus(bundle.getString("SignerApplet.showPanel.SingProgresPanel.handlingError") + ": " + FaultUtils.getFaultString(e));
                  FaultUtils.showFault(globalParent, bundle.getString("SignerApplet.showPanel.SingProgresPanel.handlingError"), e);
                  jsEngine.callFunction(conf.getJavaScriptCallbackAfterErrorWhileSignCallbackHandling(), FaultUtils.getFaultString(e));
                  return;
              }
          } else {
              log.debug("Pomini\u0119to obs\u0142ug\u0119 callback'a z powodu b\u0142\u0119d\u00f3w w trakcie podpisywania danych");              
              jsEngine.callFunction(conf.getJavaScriptCallbackAfterErrorWhileSignCallbackHandling());              
          }

          clearRootPane();

          // The redirect is parsed only here. A malformed URL is reported by its own catch, and
          // destroy is then not reached.
          if (!StringUtils.isBlank(redirectURL)) {
              URL u = new URL(redirectURL);
              getAppletContext().showDocument(u);
          }

          this.destroy();
      } catch (MalformedURLException ex) {
          log.error("B\u0142\u0119dny adres URL podany w parametrze redirectURL: "+redirectURL, ex);
          showStatus(bundle.getString("SignerApplet.showPanel.SingProgresPanel.approveSign.urlError") + ": " + FaultUtils.getFaultString(ex));
          FaultUtils.showFault(globalParent, bundle.getString("SignerApplet.showPanel.SingProgresPanel.approveSign.urlError"), ex);
      } catch (Throwable e) {
          log.error("Wystapi\u0142 b\u0142\u0105d podczas przetwarzania pliku podpisu", e);
          showStatus(bundle.getString("SignerApplet.showPanel.SingProgresPanel.approveSign.error") + ": " + FaultUtils.getFaultString(e));
          FaultUtils.showFault(globalParent, bundle.getString("SignerApplet.showPanel.SingProgresPanel.approveSign.error"), e);
      } 
    }
    
    private void initListeners() {
        
        // Both error variants show the fault and report its text through the failed-retrieval page
        // callback.
        retriveingErrorsListener = new FaultListener() {
        
          @Override
          public void error(String description, Throwable fault) {
            showError(description, fault);
          }
      
          @Override
          public void error(Throwable fault) {
            showError(fault);
          }
          
          private void showError(Throwable fault) {
              FaultUtils.showFault(fault);
              jsEngine.callFunction(conf.getJavaScriptCallbackAfterFailedDataRetrieving(), FaultUtils.getFaultString(fault));
          }

          private void showError(String description, Throwable fault) {
              FaultUtils.showFault(description, fault);
              jsEngine.callFunction(conf.getJavaScriptCallbackAfterFailedDataRetrieving(), FaultUtils.getFaultString(fault));
          }
        };

        // Hides the certificate dialog and reads the choice. It then checks, in order: the signer
        // role, the accepted issuer and serial number, and qualified status when qualified signing
        // is forced. Any failed check shows a message and reopens certificate selection, which
        // reloads the list. A null choice is treated as a cancel and returns to the retrieval
        // step.
        okCertSelectionListener =  new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    
                    // Cleared first, so the field holds only the value this dialog returns and
                    // never a choice from an earlier round.
                    certificate = null;
                    
                    certificateSelectionDialog.setVisible(false);
                    
                    certificate = certificateSelectionDialog.getCertificate();

                    if (certificate != null) {
                        
                        if (!certificateRoleValidation(certificate,conf.getSignerRoleName(),conf.getSignerRoleAuthority())) {
                            String message = String.format(bundle.getString("SignerApplet.showPanel.CertificatePanel.signerRoleNotValid.message"),conf.getSignerRoleName());
                            JOptionPane.showMessageDialog(globalParent, 
                                                          message, 
                                                          bundle.getString("SignerApplet.showPanel.CertificatePanel.signerRoleNotValid.title"), 
                                                          JOptionPane.ERROR_MESSAGE);
                            showPanel(PANELS.CERT_PANEL);
                            return;                            
                        }
                        else if (!isCertificateAccepted(certificate)) {                            
                            JOptionPane.showMessageDialog(globalParent, 
                                                          bundle.getString("SignerApplet.showPanel.CertificatePanel.certificateNotAccepted.message"), 
                                                          bundle.getString("SignerApplet.showPanel.CertificatePanel.certificateNotAccepted.title"), 
                                                          JOptionPane.ERROR_MESSAGE);
                            showPanel(PANELS.CERT_PANEL);
                            return;                                                                        
                        }
                        else if (conf.isSignQualifiedForced()) { //jesli forceQualified jest wlaczone
                            // Any exception while checking qualified status is treated like a
                            // cancel for the page notification, and selection is then offered
                            // again.
                            try {
                                boolean isQualified = CertificateUsage.isQualified(certificate);
                                
                                if (!isQualified) { // czy dany certyfikat nie jest kwalifikowany?
                                        
                                        JOptionPane.showMessageDialog(globalParent, 
                                                                      bundle.getString("SignerApplet.showPanel.CertificatePanel.selectedNotQualified.message"), 
                                                                      bundle.getString("SignerApplet.showPanel.CertificatePanel.selectedNotQualified.title"), 
                                                                      JOptionPane.ERROR_MESSAGE);
                                        
                                        showPanel(PANELS.CERT_PANEL);

                                } else {
                                                                    
                                  showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.selected") + certificate.getSubjectDN());
                                  jsEngine.callFunction(conf.getJavaScriptCallbackAfterCertificateSelected(), certificate.getSubjectDN());
                                  
                                  showPanel(PANELS.PIN_PANEL);
                                }
                                
                            } catch (Exception ex) { //jeśli przypadkiem jest wyjątek to wróć do wyboru certyfikatu
                                log.warn("B\u0142ad podczas wyboru certyfikatu", ex);
                                showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.canceled"));
                                FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.CertificatePanel.validationError"), ex);
                                jsEngine.callFunction(conf.getJavaScriptCallbackAfterCertificateSelectionCanceled());
                  
                                showPanel(PANELS.CERT_PANEL);
                            }
                        }
                        else { // jeśli nie, nie sprawdzaj czy certyfikat jest kwalifikowany i przejdź do PIN
                            showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.selected") + certificate.getSubjectDN());
                            jsEngine.callFunction(conf.getJavaScriptCallbackAfterCertificateSelected(), certificate.getSubjectDN());
                            
                            showPanel(PANELS.PIN_PANEL);
                        }
                    }
                    else {
                        showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.canceled"));
                        jsEngine.callFunction(conf.getJavaScriptCallbackAfterCertificateSelectionCanceled());
                        
                        showPanel(PANELS.RETRIVE_DATA_PANEL);
                    }
                }
        };
        cancelCertSelectionListener = new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    certificateSelectionCanceled();
                }
        };
        // Shared by the approve and cancel buttons of the PIN dialog; a null PIN means cancel. A
        // wrong PIN makes getPrivateKey report the error and return null, and the user then goes
        // back to certificate selection, not to the PIN dialog. The PIN is cached only after it
        // has opened the key.
        pinActionListener = new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent e) {
                    
                    char[] pin = null;
                    
                    privateKey = null;
                    
                    enterPinDialog.setVisible(false);
                    
                    // pobiera pin dla klucza prywatnego
                    pin = enterPinDialog.getPin();
                    if (pin != null) {
                        privateKey = getPrivateKey(certificate, pin);
                    }
                    
                    // jeżeli pin jest pobrany i klucz prywatny poprawny, przejdź do podpisywania
                    if (privateKey != null) {
                        if (conf.getPinCachingTime().intValue() != 0) {
                          storePin(certificate, pin);
                        }
                        
                        showStatus(bundle.getString("SignerApplet.status.showPanel.PinPanel.entered"));
                        jsEngine.callFunction(conf.getJavaScriptCallbackAfterPinEntered());
                        
                        showPanel(PANELS.SIGN_PANEL);
                    } else { // w przeciwnym wypadku zwroc uzytkownika do wyboru certyfikatu
                        if (pin == null) {
                            showStatus(bundle.getString("SignerApplet.status.showPanel.PinPanel.canceled"));
                            jsEngine.callFunction(conf.getJavaScriptCallbackAfterPinEnteringCanceled());
                        }
                        showPanel(PANELS.CERT_PANEL);
                    }
                }
        };
        // Once data is retrieved, this button starts signing. If retrieval is neither finished nor
        // running (for example after an error), it restarts retrieval. A click during retrieval
        // does nothing.
        approveRetriveDataListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    
                    if (dataSources.isRetrived()) {
                        showStatus(bundle.getString("SignerApplet.status.showPanel.RetriveDataPanel"));
                        sign();
                    } 
                    else if (!dataSources.isRetriveing()) {
                      if (conf.isDialogStyleEmbedded()) {
                        retriveDataPanel.start();
                      }
                      else {
                        retriveDataDialog.start();
                      }
                    }
                }
        };
        approveSigningListener = new ActionListener() {
          
          @Override
          public void actionPerformed(ActionEvent e) {
              approveAfterSign();
          }
        };
    }

    /**
     * Any exception from the key store, such as a wrong PIN, is shown to the user and sent to the
     * incorrect-PIN page callback, and null is returned. Callers treat null as a failed
     * authorization.
     */
    private PrivateKey getPrivateKey(X509Certificate cert, char[] pin) {
        PrivateKey privateKey = null;
        KeyStoreManager ksMgr = KeyStoreManager.getInstance(false);
        try {
          privateKey = ksMgr.getPrivateKey(cert, pin);
        } catch (Exception e) {
            log.error("B\u0142ad podczas pobierania klucza prywatnego", e);
            showStatus(bundle.getString("SignerApplet.status.showPanel.PinPanel.authorizationError") + FaultUtils.getFaultString(e));
            FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.PinPanel.authorizationError"), e);
            jsEngine.callFunction(conf.getJavaScriptCallbackAfterIncorrectPinEntered(), FaultUtils.getFaultString(e));
            privateKey = null;
        }
        return privateKey;
    }
    
    /**
     * A blank required role accepts any certificate. Otherwise the certificate's role name must
     * equal it exactly, and the authority lists must hold the same names with the same counts in
     * any order. For example, {"B","A"} matches {"A","B"}, but {"A","A"} does not match {"A","B"}.
     * Both arrays are sorted in place.
     */
    private boolean certificateRoleValidation(X509Certificate certificate, String selectedRole, String[] selectedAuthorities) {
        if (certificate == null || selectedRole == null || selectedAuthorities == null) {
            throw new IllegalArgumentException("Arguments can't be null");
        }
        if (StringUtils.isBlank(selectedRole)) {
            return true;
        } else {
            String role = CertificateInfoUtil.getRoleName(certificate);
            if (!selectedRole.equals(role)) {
                return false;
            } else {
                String[] authority = CertificateInfoUtil.getRoleAuthorityNames(certificate);
                if (authority == null || selectedAuthorities.length != authority.length) {
                    return false;
                } else {
                    Arrays.sort(selectedAuthorities);
                    Arrays.sort(authority);
                    return Arrays.equals(selectedAuthorities, authority);
                }
            }
        }   
    }
    
    /**
     * Returns false if an issuer is configured and the certificate's issuer differs. With no
     * serial configured, the certificate is accepted. Otherwise both serials are normalized and
     * compared as hexadecimal numbers. For example, "0x 01 A2" becomes "01a2", which is 418 and
     * equals "1A2". Any exception, such as a non-hex value, counts as not accepted.
     */
    private boolean isCertificateAccepted(X509Certificate certificate) {
    	try {
	    if (conf.getAcceptedCertificateIssuer() != null
	    		&& !PrincipalUtils.equals(conf.getAcceptedCertificateIssuer(), certificate.getIssuerX500Principal())) {
	    	return false;
	    }
	    
	    if (conf.getAcceptedCertificateSerialNumber() == null) {
	    	return true;
	    }
	    
	    String num1 = conf.getAcceptedCertificateSerialNumber().toLowerCase();
	    num1 = num1.replaceAll(" ", "");
	    num1 = num1.replaceFirst("0x", "");
	    
	    String num2 = CertificateInfoUtil.getSerialNumberString(certificate).toLowerCase();
	    num2 = num2.replaceAll(" ", "");
	    num2 = num2.replaceFirst("0x", "");

	    BigInteger nr1 = new BigInteger(num1, 16);
	    BigInteger nr2 = new BigInteger(num2, 16);
	    
	    return nr1.equals(nr2);
    	}catch(Exception ex){
    		return false;
    	}
    }
    
    private void initComponents() {
      
    }
    
    /**
     * Called from the certificate worker and by the selection dialog on refresh. The loading and
     * loaded notices surround only KeyStoreManager.getInstance; the certificates themselves are
     * enumerated after the loaded notice.
     */
    @Override
    public Collection<CertificateEntry> getCertificates() throws IOException, CertificateException {

        showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.loading"));
        jsEngine.callFunction(conf.getJavaScriptCallbackBeforeCertificatesLoading());
        
        KeyStoreManager ksMgr = KeyStoreManager.getInstance();
        
        showStatus(bundle.getString("SignerApplet.status.showPanel.CertificatePanel.loaded"));
        jsEngine.callFunction(conf.getJavaScriptCallbackAfterCertificatesLoading());

        return ksMgr.getCertificates();
    }
    
    /**
     * Returns each signature as Base64, in container order. It returns an empty array when no
     * signing UI exists yet. After a failure partway through, the signatures gathered so far are
     * returned and the error is logged.
     */
    public String[] getSigns() {
      return AccessController.doPrivileged(new PrivilegedAction<String[]>() {

        public String[] run() {

          
          List<String> signList = new ArrayList<String>();
          
          try {
            
            SignDataContainer[] signData = null;
          
            if (conf.isDialogStyleEmbedded()) { 
              if (signPanel != null)
              {
                signData = signPanel.getSignDataContainer();              
              }
            } else {
              if (signDialog != null) {
                signData = signDialog.getSignDataContainer();
              }
            }
            
            if (signData != null) {
              
              signList = new ArrayList<String>();
              for (SignDataContainer signDataContainer : signData) {
                InputStream signIn = signDataContainer.getSignInputStream();
                try {
                  signList.add(Base64.encode(signIn));
                } finally {
                  IOUtils.closeQuietly(signIn);
                }
              }
            }
          } catch (Throwable e) {
            log.error(StringUtils.EMPTY,e);
          }
  
          return signList.toArray(new String[0]);
        }});
      
    }
    
    /**
     * Same as the two-argument form, without a proposed output name.
     */
    public boolean addFileToSign(String path) {
        return addFileToSign(path, null);
    }

    /**
     * Adds an existing file as a new source, using the default content type and sign type. This is
     * allowed only while a retrieval UI exists or the GUI is hidden. A file already in the list is
     * not added again. Returns true only when the file was added; every error is logged and yields
     * false.
     */
    public boolean addFileToSign(String path, String fileName) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

            public Boolean run() {
                boolean result = false;
                try {

                    File file = null;
                    if (StringUtils.isBlank(path) || !(file = new File(path)).exists()) {
                        throw new IllegalArgumentException("Pr\u00f3ba dodania do podpisania pustej lub nieistniej\u0105cej \u015bcie\u017cki");
                    }
                    if ((retriveDataPanel != null || retriveDataDialog != null) || !conf.isGuiVisible()) {
                        if (dataSources != null) {
                            DataSource d = new DataSource(file);
                            d.setDataContentType(conf.getDataContentType(-1));
                            d.setSignType(conf.getSignType(-1));                      
                            if (StringUtils.isNotBlank(fileName)) {
                                d.setProposedOutputFileName(fileName);                        
                            }

                            if (!dataSources.contains(d)) {
                                dataSources.addDataSource(d);

                                // A visible retrieval UI is refreshed so it lists the new file.
                                if (conf.isGuiVisible()) {
                                    if (conf.isDialogStyleEmbedded()) {
                                        retriveDataPanel.refresh();
                                    } else {
                                        retriveDataDialog.refresh();
                                    }
                                }

                                log.debug("Dodano nowy plik do podpisania: " + path);
                                result = true;
                            } else {
                                log.debug("Taki plik ju\u017c znajduje si\u0119 na li\u015bcie plik\u00f3w do podpisania: " + path);
                            }

                        } else {
                            throw new IOException("Obiekt DataSource nie zosta\u0142 poprawnie zainicjalizowany");
                        }
                    } else {
                        throw new IOException(bundle.getString("SignerApplet.addFileToSign.errorMessage"));
                    }
                } catch (Throwable e) {
                    log.error("B\u0142\u0105d podczas dodawania pliku do podpisania z poziomu JS", e);
                }
                return result;
            }
        });

    }
    
    /**
     * Lets the user choose a file and adds it as a source under the same rules as addFileToSign.
     * Returns the chosen path. It returns null when the chooser is cancelled, the file is a
     * duplicate, or an error occurs.
     */
    public String addFileToAddSign() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            
                 public String run() {
                   String result = null;
                   try{
                     if ((retriveDataPanel == null && retriveDataDialog == null) &&
                         conf.isGuiVisible()) {
                       
                       throw new IOException(bundle.getString("SignerApplet.addFileToSign.errorMessage"));
                     }
                     if (dataSources==null) {
                         throw new IOException("Obiekt DataSource nie zosta\u0142 poprawnie zainicjalizowany");
                     }

                     File selectedFile = Dialogs.getInstance().showSelectFileDialog();
                     
                     if (selectedFile == null) {
                       return null;
                     }

                     DataSource d = new DataSource(selectedFile);
                     d.setDataContentType(conf.getDataContentType(-1));
                     d.setSignType(conf.getSignType(-1));

                     if (dataSources.contains(d)) {
                       log.debug("Taki plik ju\u017c znajduje si\u0119 na li\u015bcie plik\u00f3w do dodania podpisu: {}", selectedFile);
                       return null;
                     }

                     dataSources.addDataSource(d);

                     if (conf.isGuiVisible()) {
                       if (conf.isDialogStyleEmbedded()) {
                         retriveDataPanel.refresh();
                       }
                       else {
                         retriveDataDialog.refresh();
                       }
                     }
                   
                     log.debug("Dodano nowy plik do podpisania: {}", selectedFile);
                     result = selectedFile.getPath();
                   }
                   catch (Throwable e) {
                       log.error("B\u0142\u0105d podczas dodawania pliku do podpisania z poziomu JS", e);
                   }
                   return result;
                }});
    }
    
    
    
    /**
     * Shows one source in a modal viewer; idx counts from zero. Data held in memory is shown as
     * UTF-8 text, and file sources are read from the file. XML content gets syntax colouring. An
     * index at or beyond the list size is only warned.
     */
    public void showSourceFile(final int idx) {

        AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

            public Boolean run() {
                
                boolean result = false;
                
                try {
                    
                    if ((retriveDataPanel != null || retriveDataDialog != null) ||
                        !conf.isGuiVisible()) {
                        if (dataSources == null) {
                            throw new IOException("Obiekt DataSource nie zosta\u0142 poprawnie zainicjalizowany");
                        }
                        if (dataSources.getSize() > idx) { 

                            DataSource dataSource = dataSources.getDataSource(idx);
                            
                            JListerDialog sourceViewer = new JListerDialog(null, true);
                            sourceViewer.setTitle(bundle.getString("SignerApplet.showPanel.SingProgresPanel.showSource.title"));
                            sourceViewer.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                            
                            if (dataSource.getDataContentType().equalsIgnoreCase("text/xml")) {
                              sourceViewer.setSyntaxColorEnabled(true);
                            }
                            
                            if (dataSource.getFile() == null) {
                              sourceViewer.setText(new String(dataSource.getData(),"UTF-8"));                                                                                              
                            }
                            else {
                              sourceViewer.setSourceFile(dataSource.getFile());
                            }
                            
                            sourceViewer.setSize(new Dimension(640,480));                            
                            JFCUtils.centerOnScreen(sourceViewer);
                            // setVisible blocks until the modal viewer closes, so the refresh
                            // below runs after the user has looked at the source.
                            sourceViewer.setVisible(true);

                            result = true;
                            
                            if (conf.isGuiVisible()) {
                            if (conf.isDialogStyleEmbedded()) {
                              retriveDataPanel.refresh();
                            }
                            else {
                              retriveDataDialog.refresh();
                            }
                          }
                        }
                        else {
                          log.warn(String.format("Brak dokumentu \u017ar\u00f3d\u0142owego o wybranym indeksie %d", idx));
                        }
                    }
                    else {
                        throw new IOException(bundle.getString("SignerApplet.showSourceFile.errorMessage"));
                    }
                    
                } catch (Throwable e) {
                    log.error("B\u0142\u0105d podczas pokazywania \u017ar\u00f3d\u0142a dokumentu", e);
                    result = false;
                }
                return result;
            }
        });
        
    }
    
    /**
     * Empties the list of sources and refreshes a visible retrieval UI. It refuses while the GUI
     * is visible but no retrieval UI exists. Returns false on any error, or when dataSources is
     * null.
     */
    public boolean removeAllFilesToSign() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {

            public Boolean run() {
                boolean result = false;
                try {
                    if ((retriveDataPanel == null && retriveDataDialog == null) &&
                        conf.isGuiVisible()) {
                        throw new IOException(bundle.getString("SignerApplet.removeAllFilesToSign.errorMessage"));
                    }
                    if (dataSources != null) {
                        dataSources.removeAll();

                        if (conf.isGuiVisible()) {
                            if (conf.isDialogStyleEmbedded()) {
                                retriveDataPanel.refresh();
                            } else {
                                retriveDataDialog.refresh();
                            }
                        }

                        log.debug("Usuni\u0119to wszystkie pliki z listy plik\u00f3w do podpisania");
                        result = true;
                    }
                } catch (Throwable e) {
                    log.error("B\u0142\u0105d podczas usuwania wszystkich plik\u00f3w do podpisania", e);
                }
                return result;
            }
        });

    }

    /**
     * Prints each installed security provider with its position to standard output rather than to
     * the logger. It runs at the start of every signing.
     */
    public static void logProviders() {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            System.out.println("[" + i + "] " + providers[i]);
        }
    }
    
    public String getJarVersion() {
        Package p = this.getClass().getPackage();
        return p.getImplementationVersion();
    }
    
    
    /**
     * Caches the PIN in the applet context under the certificate's decimal serial number. The
     * expiry goes under that key plus "-expiration-time". A positive caching time in minutes
     * stores now plus minutes times 60000 ms, so 5 minutes gives now+300000. A negative time
     * stores "-1", which loadPin treats as no expiry. Errors are only logged.
     */
    private void storePin(X509Certificate certificate, char[] pin) {
        try {
            String key = certificate.getSerialNumber().toString();
            String keyExpire = key + "-expiration-time";      

            String val = new String(pin);
            
            getAppletContext().setStream(key, new ByteArrayInputStream(val.getBytes("UTF-8")));
            
            Long expireTime = null;
            String tmpVal = null;

            if (conf.getPinCachingTime().intValue() > 0) {
                expireTime = Long.valueOf((long)(conf.getPinCachingTime().intValue() * 60 * 1000));
                expireTime = Long.valueOf(System.currentTimeMillis() + expireTime.longValue());
                tmpVal = Long.toString(expireTime.longValue());
            } else if (conf.getPinCachingTime().intValue() == 0) {
                tmpVal = "0";
            } else {
                tmpVal = "-1";
            }

            getAppletContext().setStream(keyExpire, new ByteArrayInputStream(tmpVal.getBytes("UTF-8")));
        } catch (Throwable e) {
            log.error("", e);
        }
    }
    
    /**
     * Returns the cached PIN while it is valid, otherwise null. With no stored expiry, the value
     * stays Long.MIN_VALUE and fails both tests. An expiry of "0" is also in the past, so no PIN
     * is returned. Each value is read with a single read of up to 512 bytes, and any error yields
     * null.
     */
    private char[] loadPin(X509Certificate certificate) {
        char[] pin = null;

        long expireTime = Long.MIN_VALUE;
        
        try {
            String key = certificate.getSerialNumber().toString();
            
            String keyExpire = key + "-expiration-time";

            
            InputStream is = getAppletContext().getStream(keyExpire);
            if (is != null) {
                byte[] buf = new byte[512];
                int length = is.read(buf);
                expireTime = Long.parseLong(new String(buf, 0, length, "UTF-8"));
            }
            
            if (expireTime == -1 || System.currentTimeMillis() < expireTime) {
              is = getAppletContext().getStream(key);
                
              if (is != null) {
                  byte[] buf = new byte[512];
                  int length = is.read(buf);
                  pin = new String(buf, 0, length, "UTF-8").toCharArray();
              }
            }
        } catch (Throwable e) {
            log.error("", e);
        }

        return pin;
    }

    /**
     * Status bar messages are shown only when enabled in the configuration. init's error handler
     * calls this only after bundle has been loaded, and conf already exists by then.
     */
    public void showStatus(String s) {
      if (conf.isShowStatusBarMessages()) {
        super.showStatus(s);
      }
    }

    /**
     * Lets the page change the signature format. sign reads the format from conf on every call, so
     * the change applies to the next signing.
     */
    public void setSignFormat(final String signFormat) {
      log.debug("Ustawianie formatu podpisu: {}",signFormat);
      AccessController.doPrivileged(new PrivilegedAction<Object>() {

        @Override
        public Object run() {
          conf.setSignFormat(signFormat);
          return null;
        }
      });
      
    }
    
  /*
   * (non-Javadoc)
   * 
   * @see java.applet.Applet#getParameterInfo()
   */
  @Override
  public String[][] getParameterInfo() {
    // Parameter descriptions come from Configuration, so they stay alongside the code that reads
    // the parameters.
    return Configuration.getParameterInfo();
  }
  
  /**
   * Releases the key store before the applet is torn down, so tokens opened for signing are
   * closed. A failure there is only warned, and super.destroy still runs. init calls this after a
   * failed start, and approveAfterSign calls it after finishing.
   */
  @Override
  public void destroy() {
    try {
      KeyStoreManager.getInstance(false).destroy();
    } catch(Exception ex) {
      log.warn("B\u0142\u0105d podczas niszczenia magazynu kluczy",ex);
    }
    super.destroy();    
  }
}
