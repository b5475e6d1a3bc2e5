/*
 * Opens each resource bundle in a fixed list and checks that every listed key resolves to
 * non-blank text. It checks the Polish locale and, for all bundles but SwingBundle, English as
 * well. A second test sets the JVM default locale in turn and asks MessageProviderFactory for its
 * provider. It then checks that every PKIErrorCode name yields a formatted message with no % left,
 * restoring the default locale and the bundle cache afterwards. A third test checks that
 * CommonProperties returns a value for each of six keys.
 */
package pl.pelritec.procertum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.junit.Test;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.MessageProvider;
import pl.pelritec.procertum.util.MessageProviderFactory;

/**
 * Every resource bundle the code opens holds every key the code reads, in Polish (the default)
 * and, where gui.locale may select it, in English.
 */
public class ResourceBundleKeysTest {

    /**
     * Language and country are both given, so getBundle tries a pl_PL candidate before pl and
     * before its other fallbacks.
     */
    private static final Locale PL = new Locale("pl", "PL");

    /**
     * Fails on the first key that is absent or whose value is only whitespace. The message joins
     * bundle, locale and key, for example "pl/pelritec/swing/Bundle/en: missing key
     * PdfFileFilter.description". Keys ending in Separator are exempt from the blank check only.
     */
    private static void check(String bundle, boolean english, String[] keys) {
        // When english is false, only the Polish locale is checked.
        Locale[] locales = english ? new Locale[] { PL, Locale.ENGLISH } : new Locale[] { PL };
        for (Locale locale : locales) {
            // Locale.ENGLISH has no country, so getBundle looks for an en candidate and then falls
            // back. A key found in any fallback bundle therefore passes the English check.
            ResourceBundle rb = ResourceBundle.getBundle(bundle, locale);
            for (String key : keys) {
                try {
                    // For an unknown key, getString throws MissingResourceException rather than
                    // returning null, so absence is caught by the catch below.
                    String value = rb.getString(key);
                    // For a value of "  ", FileChooser.newFolderErrorText fails, while
                    // FileChooser.newFolderErrorSeparator passes because its key ends in
                    // Separator.
                    assertFalse(bundle + "/" + locale + ": " + key, value.trim().length() == 0 && !key.endsWith("Separator"));
                } catch (MissingResourceException e) {
                    // A missing key fails at once, so later keys in the same bundle are not
                    // reported in that run.
                    fail(bundle + "/" + locale + ": missing key " + key);
                }
            }
        }
    }

    @Test
    public void bundlesHoldEveryKey() {
        // Lookup is by exact string, so each key here must match the bundle's key character for
        // character, spelling included.
        check("pl/pelritec/procertum/applet/Bundle", true, new String[] {
                "Configuration.oneSignForManyData.defaultName", "DataSource.retriveing.errorMessage",
                "DataSource.thresholdExceededListener.askForFileSave.canNotWrite.message",
                "DataSource.thresholdExceededListener.askForFileSave.fileExists.message",
                "DataSource.thresholdExceededListener.askForFileSave.message",
                "DataSource.thresholdExceededListener.askForFileSave.title", "FileSaveCallback.actionString",
                "FileSaveCallback.optionPane.alreadyExists.changeNameButton",
                "FileSaveCallback.optionPane.alreadyExists.message",
                "FileSaveCallback.optionPane.alreadyExists.rewriteButton",
                "FileSaveCallback.optionPane.alreadyExists.skipButton",
                "FileSaveCallback.optionPane.alreadyExists.title", "FileSaveCallback.optionPane.savingCanceled",
                "FileSaveCallback.optionPane.savingCanceled.title",
                "FileSaveCallback.saveToDirectioryFileChooser.approveButton",
                "FileSaveCallback.saveToDirectioryFileChooser.title", "HttpPostCallback.actionString",
                "JavaScriptCallback.actionString", "MultiDataSourceTableModel.fileDescription",
                "MultiDataSourceTableModel.fileDownloaded", "MultiDataSourceTableModel.fileName",
                "MultiDataSourceTableModel.fileSize", "MultiDataSourceTableModel.fileSize.unknown",
                "MultiDataSourceTableModel.no", "MultiDataSourceTableModel.yes", "NullCallback.actionString",
                "SignDataContainerTableModel.dataDescription", "SignDataContainerTableModel.dataFileName",
                "SignDataContainerTableModel.signFileName", "SignerApplet.CertificateSelectionDialog.title",
                "SignerApplet.EnterPinDialog.title", "SignerApplet.RetriveDataDialog.title",
                "SignerApplet.SignDialog.title", "SignerApplet.addFileToSign.errorMessage",
                "SignerApplet.checkIsDigestCorrect.errorMessge", "SignerApplet.launchError",
                "SignerApplet.removeAllFilesToSign.errorMessage",
                "SignerApplet.showPanel.CertificatePanel.certificateNotAccepted.message",
                "SignerApplet.showPanel.CertificatePanel.certificateNotAccepted.title",
                "SignerApplet.showPanel.CertificatePanel.error",
                "SignerApplet.showPanel.CertificatePanel.selectedNotQualified.message",
                "SignerApplet.showPanel.CertificatePanel.selectedNotQualified.title",
                "SignerApplet.showPanel.CertificatePanel.signerRoleNotValid.message",
                "SignerApplet.showPanel.CertificatePanel.signerRoleNotValid.title",
                "SignerApplet.showPanel.CertificatePanel.validationError",
                "SignerApplet.showPanel.PinPanel.authorizationError", "SignerApplet.showPanel.PinPanel.error",
                "SignerApplet.showPanel.SingProgresPanel.InfoDialog.message",
                "SignerApplet.showPanel.SingProgresPanel.InfoDialog.title",
                "SignerApplet.showPanel.SingProgresPanel.approveSign.error",
                "SignerApplet.showPanel.SingProgresPanel.approveSign.urlError",
                "SignerApplet.showPanel.SingProgresPanel.error",
                "SignerApplet.showPanel.SingProgresPanel.handling",
                "SignerApplet.showPanel.SingProgresPanel.handlingError",
                "SignerApplet.showPanel.SingProgresPanel.showSource.title",
                "SignerApplet.showPanel.SingProgresPanel.signed",
                "SignerApplet.showPanel.SingProgresPanel.signing", "SignerApplet.showSourceFile.errorMessage",
                "SignerApplet.sign.approveButtonTextOnError", "SignerApplet.sign.error.message",
                "SignerApplet.sign.error.title", "SignerApplet.sign.info.message",
                "SignerApplet.status.callback.end", "SignerApplet.status.callback.start",
                "SignerApplet.status.init", "SignerApplet.status.showPanel.CertificatePanel",
                "SignerApplet.status.showPanel.CertificatePanel.canceled",
                "SignerApplet.status.showPanel.CertificatePanel.error",
                "SignerApplet.status.showPanel.CertificatePanel.loaded",
                "SignerApplet.status.showPanel.CertificatePanel.loading",
                "SignerApplet.status.showPanel.CertificatePanel.selected",
                "SignerApplet.status.showPanel.PinPanel",
                "SignerApplet.status.showPanel.PinPanel.authorizationError",
                "SignerApplet.status.showPanel.PinPanel.canceled",
                "SignerApplet.status.showPanel.PinPanel.entered", "SignerApplet.status.showPanel.PinPanel.error",
                "SignerApplet.status.showPanel.RetriveDataPanel",
                "SignerApplet.status.showPanel.RetriveDataPanel.error",
                "SignerApplet.status.showPanel.RetriveDataPanel.prepared",
                "SignerApplet.status.showPanel.SignPanel", "SignerApplet.status.showPanel.SignPanel.error",
                "SignerApplet.status.showPanel.SignPanel.signed" });
        // SignerApplet.showPanel.SingProgresPanel.showSource.title is listed both here and for the
        // applet bundle. Each bundle is checked on its own, so the key must be present in both.
        check("pl/pelritec/procertum/applet/ui/Bundle", true, new String[] {
                "JListerPanel.closeButton.text", "RetriveDataPanel.addFileButton.text",
                "RetriveDataPanel.addingNewFile.extist.message", "RetriveDataPanel.addingNewFile.extist.title",
                "RetriveDataPanel.addingNewFiles", "RetriveDataPanel.addingNewFilesCanceled",
                "RetriveDataPanel.approveButton.download", "RetriveDataPanel.approveButton.text",
                "RetriveDataPanel.canceledDownloading.message", "RetriveDataPanel.canceledDownloading.title",
                "RetriveDataPanel.dataFileCacheAlreadyRunningError", "RetriveDataPanel.dataFileCacheNullError",
                "RetriveDataPanel.dataFileCacheStartedError", "RetriveDataPanel.errorWhileDownloading.message",
                "RetriveDataPanel.openButton.text", "RetriveDataPanel.optionPane.alreadyExists.cancelButton",
                "RetriveDataPanel.optionPane.alreadyExists.changeNameButton",
                "RetriveDataPanel.optionPane.alreadyExists.message",
                "RetriveDataPanel.optionPane.alreadyExists.rewriteButton",
                "RetriveDataPanel.optionPane.alreadyExists.title",
                "RetriveDataPanel.progressPanel.couldNotStartError",
                "RetriveDataPanel.progressPanel.dataDownloadedMessage",
                "RetriveDataPanel.progressPanel.downloadingMessage", "RetriveDataPanel.removeFileButton.text",
                "RetriveDataPanel.removingFiles", "RetriveDataPanel.retriveingProgress",
                "RetriveDataPanel.saveButton.text", "RetriveDataPanel.saveButtonActionPerformed.errorMessage",
                "RetriveDataPanel.savingInfoMessage.message", "RetriveDataPanel.savingInfoMessage.title",
                "RetriveDataPanel.showFile.information", "RetriveDataPanel.showFile.previewInfo",
                "RetriveDataPanel.showFile.previewWarn", "RetriveDataPanel.showFile.warn",
                "RetriveDataPanel.showSourceButton.text", "RetriveDataPanel.startDownloadingMessage",
                "SignProgressPanel.approveButton.text", "SignProgressPanel.saveSignButton.text",
                "SignProgressPanel.showSignButton.text", "SignerApplet.showPanel.SingProgresPanel.showSign.error",
                "SignerApplet.showPanel.SingProgresPanel.showSource.title" });
        // These FaultUtils and SystemUtils keys are checked in both locales; a blank value fails
        // the same way a missing one does.
        check("pl/pelritec/commons/lang/Bundle", true, new String[] {
                "FaultUtils.PINBlocked", "FaultUtils.error", "FaultUtils.errorInEtsiSign",
                "FaultUtils.errorInXadesSign", "FaultUtils.fileNotFound", "FaultUtils.incorrectArgument",
                "FaultUtils.incorrectDataHashValue", "FaultUtils.incorrectPIN", "FaultUtils.incorrectSign",
                "FaultUtils.lowMemory", "FaultUtils.unknownHostName", "FaultUtils.unrecoverableKey",
                "SystemUtils.couldNotFindViewer", "SystemUtils.couldNotFindWebBrowser" });
        // Keys for the error dialog and the text popup menu, checked in Polish and English.
        check("pl/pelritec/procertum/dialogs/swing/Bundle", true, new String[] {
                "JErrorDialog.closeButton.text", "JErrorDialog.detailsToggleButton.text",
                "JErrorDialog.stackTraceScrollPane.border.title", "TextComponentPopupMenu.copy",
                "TextComponentPopupMenu.cut", "TextComponentPopupMenu.delete", "TextComponentPopupMenu.paste",
                "TextComponentPopupMenu.selectAll" });
        // File filter description keys, one per filter name, checked in Polish and English.
        check("pl/pelritec/swing/Bundle", true, new String[] {
                "AcceptAllExceptCipherFileFilter.description", "AcceptAllExceptSiganturesFileFilter.description",
                "AcceptAllExceptTimestampFileFilter.description", "AcceptAllFileFilter.acceptAllFileFilterText",
                "CipherFileFilter.description", "CryptogramFileFilter.description",
                "EtsiSignFileFilter.description", "GraphicsFileFilter.description", "PdfFileFilter.description",
                "PresentationFileFilter.description", "RtfFileFilter.description", "SignsFileFilter.description",
                "SpreadSheetFileFilter.description", "TextDocFileFilter.description", "TxtFileFilter.description",
                "XadesSignFileFilter.description", "XmlFileFilter.description" });
        check("pl/pelritec/procertum/dialogs/Messages", true, new String[] {
                "Czas", "Dok\u0142adno\u015b\u0107", "Identyfikator kwalifikatora zasad", "Identyfikator polityki",
                "Informacje kwalifikatora zasad", "Informacje o certyfikacie", "Kwalifikator", "Mikrosekundy",
                "Milisekundy", "Numer seryjny", "Numer uwagi", "OK", "Odwo\u0142anie do uwagi", "Og\u00f3lne",
                "Organizacja", "O\u015bwiadczenie wystawcy", "Powiadomienie u\u017cytkownika", "Sekundy",
                "Skr\u00f3t z oznakowanych danych", "Stan certyfikatu:", "Szczeg\u00f3\u0142y", "Tekst uwagi",
                "Ten certyfikat jest przeznaczony do:", "Token transakcji (nonce)", "URI polityki certyfikacji",
                "Uporz\u0105dkowanie \u017c\u0105da\u0144", "Urz\u0105d znakowania czasem", "Wa\u017cny od",
                "Wersja", "Wi\u0119cej informacji", "Wprowadzanie kodu PIN", "Wystawiony dla", "Wystawiony przez",
                "Wy\u015bwietl certfikat", "Zamknij", "Zasady certyfikatu", "allRules", "buildPathError",
                "buildPathSuccess", "certBad", "certErr", "certPath", "certPropNotAfter", "certPropSerial", "do",
                "issuedBy", "issuedFor", "issuerCertBad", "mainTab", "moreInfo", "nie", "noPQInfo", "pqInfo",
                "propKey", "propValue", "signedData", "tak", "\u015acie\u017cka certyfikacji" });
        // Some keys carry punctuation and trailing characters: "Niepoprawny OID: " includes the
        // colon and the final space, and the bundle key must contain both.
        check("pl/pelritec/procertum/Messages", true, new String[] {
                "Adres poczty elektronicznej", "Alternatywne nazwy podmiotu", "Bezpieczna poczta e-mail", "Data urodzenia",
                "Dodatkowe atrybuty podmiotu", "Identyfikator klucza podmiotu", "Identyfikator klucza urz\u0119du",
                "Logowanie karty inteligentnej", "Miejsce urodzenia", "Miejsce zamieszkania (kraj)", "Niepoprawny OID: ",
                "Obywatelstwo (kraj)", "P\u0142e\u0107", "Pe\u0142niona rola", "Podpisywanie kodu",
                "Podpisywanie odpowiedzi DVCS", "Podpisywanie odpowiedzi OCSP", "Stanowisko",
                "Uwierzytelnienie klienta", "Uwierzytelnienie serwera", "Znacznik czasu z danych",
                "Znakowanie czasem" });
        // The phrase "Numer seryjny" also appears in the dialogs Messages list; each bundle must
        // hold its own copy.
        check("pl/pelritec/procertum/util/cert/Messages", true, new String[] {
                "Adres URL", "Metoda dost\u0119pu", "Numer seryjny", "Pe\u0142na nazwa", "Podpis cyfrowy",
                "Podpisywanie certyfikatu", "Podpisywanie list CRL", "Podpisywanie obiektu",
                "Podpisywanie obiektu CA", "Protok\u00f3\u0142 stanu certyfikatu online", "Pseudonim",
                "Punkt dystrybucji CRL", "Realizacja us\u0142ug niezaprzeczalno\u015bci", "S/MIME", "S/MIME CA",
                "SSL CA", "Szyfrowanie danych", "Tylko deszyfrowanie", "Tylko szyfrowanie",
                "Urz\u0105d certyfikacji - wystawca", "Uwierzytelnianie klienta SSL",
                "Uwierzytelnianie serwera SSL", "Uzgadnianie kluczy", "Wymiana kluczy" });
        // Checked in Polish only, because english is false. The keys use the names of Swing
        // UIManager defaults such as FileChooser.* and OptionPane.*, and the Mnemonic keys must be
        // non-blank like every other key.
        check("pl/pelritec/swing/SwingBundle", false, new String[] {
                "DirectoryChooser.cancelButtonToolTipText", "DirectoryChooser.cantCreateFolderHere",
                "DirectoryChooser.cantCreateFolderHere.title", "DirectoryChooser.createFolderFailed",
                "DirectoryChooser.createFolderFailed.title", "DirectoryChooser.enterFolderName",
                "DirectoryChooser.newFolderButtonText", "DirectoryChooser.newFolderButtonToolTipText",
                "DirectoryChooser.openButtonToolTipText", "DirectoryChooser.saveButtonToolTipText",
                "FileChooser.acceptAllFileFilterText", "FileChooser.cancelButtonMnemonic",
                "FileChooser.cancelButtonText", "FileChooser.cancelButtonToolTipText",
                "FileChooser.detailsViewActionLabelText", "FileChooser.detailsViewButtonAccessibleName",
                "FileChooser.detailsViewButtonToolTipText", "FileChooser.directoryDescriptionText",
                "FileChooser.directoryOpenButtonMnemonic", "FileChooser.directoryOpenButtonText",
                "FileChooser.directoryOpenButtonToolTipText", "FileChooser.fileAttrHeaderText",
                "FileChooser.fileDateHeaderText", "FileChooser.fileDescriptionText",
                "FileChooser.fileNameHeaderText", "FileChooser.fileNameLabelText", "FileChooser.fileSizeGigaBytes",
                "FileChooser.fileSizeHeaderText", "FileChooser.fileSizeKiloBytes", "FileChooser.fileSizeMegaBytes",
                "FileChooser.fileTypeHeaderText", "FileChooser.filesOfTypeLabelText",
                "FileChooser.helpButtonMnemonic", "FileChooser.helpButtonText",
                "FileChooser.helpButtonToolTipText", "FileChooser.homeFolderToolTipText",
                "FileChooser.listViewActionLabelText", "FileChooser.listViewButtonAccessibleName",
                "FileChooser.listViewButtonToolTipText", "FileChooser.lookInLabelText",
                "FileChooser.newFolderAccessibleName", "FileChooser.newFolderActionLabelText",
                "FileChooser.newFolderErrorSeparator", "FileChooser.newFolderErrorText",
                "FileChooser.newFolderToolTipText", "FileChooser.openButtonMnemonic", "FileChooser.openButtonText",
                "FileChooser.openButtonToolTipText", "FileChooser.openDialogTitleText",
                "FileChooser.other.newFolder", "FileChooser.other.newFolder.subsequent",
                "FileChooser.refreshActionLabelText", "FileChooser.saveButtonMnemonic",
                "FileChooser.saveButtonText", "FileChooser.saveButtonToolTipText",
                "FileChooser.saveDialogTitleText", "FileChooser.saveInLabelText",
                "FileChooser.upFolderAccessibleName", "FileChooser.upFolderToolTipText",
                "FileChooser.updateButtonMnemonic", "FileChooser.updateButtonText",
                "FileChooser.updateButtonToolTipText", "FileChooser.viewMenuLabelText",
                "FileChooser.win32.newFolder", "FileChooser.win32.newFolder.subsequent",
                "OptionPane.cancelButtonMnemonic", "OptionPane.cancelButtonText", "OptionPane.inputDialogTitle",
                "OptionPane.messageDialogTitle", "OptionPane.noButtonMnemonic", "OptionPane.noButtonText",
                "OptionPane.okButtonMnemonic", "OptionPane.okButtonText", "OptionPane.titleText",
                "OptionPane.yesButtonMnemonic", "OptionPane.yesButtonText" });
    }

    /**
     * getInstance takes no locale, so the test sets the JVM default for each locale in turn.
     * ResourceBundle.clearCache drops the bundles cached under the previous default so that the
     * next lookup loads them afresh.
     */
    @Test
    public void everyErrorCodeHasMessage() {
        // The default locale is global to the JVM and shared with other tests, so it is saved here
        // and restored in finally even when an assertion fails.
        Locale saved = Locale.getDefault();
        try {
            for (Locale locale : new Locale[] { PL, Locale.ENGLISH }) {
                Locale.setDefault(locale);
                ResourceBundle.clearCache();
                MessageProvider provider = MessageProviderFactory.getInstance();
                assertNotNull(provider);
                for (PKIErrorCode code : PKIErrorCode.values()) {
                    // Every code gets the same three arguments. A message with up to three
                    // placeholders is filled completely, and anything left unresolved is caught by
                    // the two checks below.
                    String message = provider.getMessage(code.name(), new String[] { "X", "Y", "Z" });
                    // A result equal to the code's own name is treated as a missing message for
                    // that locale.
                    assertFalse(locale + ": " + code, code.name().equals(message));
                    // Rejects any % left in the result, for example from a placeholder beyond the
                    // third argument or a literal percent sign in the text.
                    assertFalse(locale + ": " + code, message.contains("%"));
                }
            }
            // After the loop the default is still ENGLISH, the last locale set. This checks that
            // the English CERTIFICATE_EXPIRED text includes its first argument, so "CN=Test" must
            // appear in the result.
            String text = MessageProviderFactory.getInstance().getMessage(PKIErrorCode.CERTIFICATE_EXPIRED.name(),
                    new String[] { "CN=Test" });
            assertTrue(text, text.contains("CN=Test"));
        } finally {
            // Restoring the locale and clearing the cache again keeps bundles loaded under the
            // test locales from reaching later tests.
            Locale.setDefault(saved);
            ResourceBundle.clearCache();
        }
    }

    /**
     * Each key must yield a non-null property; the key is used as the assertion message, so a
     * failure names it.
     */
    @Test
    public void commonPropertiesHoldUnguardedKeys() {
        String[] keys = { "pl.pelritec.procertum.tst.downloadedTimeStampRespDir",
                "pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", "pl.pelritec.procertum.util.downloadedCRLDir",
                "pl.pelritec.procertum.disableTimeStampingCertUsageCheck",
                "pl.pelritec.procertum.pkcs11.defaultProviderPosition", "pl.pelritec.procertum.tst.tsaServerAddress" };
        for (String key : keys) {
            // Lookup stops at the first key that has no value.
            assertNotNull(key, CommonProperties.getInstance().getProperty(key));
        }
    }
}
