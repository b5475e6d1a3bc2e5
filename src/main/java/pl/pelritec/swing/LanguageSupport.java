/*
 * Loads the SwingBundle resource bundle for a given locale and, unless the locale's string form
 * starts with "en", copies translated captions, tooltips, mnemonics, titles and labels from it
 * into the global UIManager defaults. These cover file choosers, directory choosers and option
 * panes. All the work happens in the constructor, which checks and stores the locale, loads the
 * bundle and then calls init. UIManager defaults are process-wide and are read by UI delegates
 * when they install their defaults, so the translated text shows in Swing components created
 * afterwards. A key absent from the bundle makes getString throw MissingResourceException, which
 * stops init partway and leaves the keys already put in place.
 */
package pl.pelritec.swing;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

public class LanguageSupport {
    /**
     * Base name passed to getBundle, which walks the usual candidate chain. For a pl_PL locale it
     * tries pl_PL, then pl, then the default locale, and finally the base bundle.
     */
    private String bundleName = "pl/pelritec/swing/SwingBundle";
    private ResourceBundle bundle;
    private Locale locale;
    
    /**
     * Rejects null up front with IllegalArgumentException, because both getBundle and
     * locale.toString in init would otherwise fail with a NullPointerException.
     */
    public LanguageSupport(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("locale is null");
        }
        
        this.locale = locale;
        
        // Throws MissingResourceException when no bundle of this base name exists, so construction
        // fails before any UIManager value is changed.
        bundle = ResourceBundle.getBundle(bundleName, locale);
        
        // Must come after locale and bundle are assigned, because init reads both.
        init();
    }

    /**
     * The test uses the string form, so en, en_US and en_GB all skip every put, while pl_PL or
     * de_DE run all of them. Each value is fetched from the bundle under the same key it is stored
     * under in UIManager.
     */
    private void init() {
        /**
         * There is no reason to translate UIManager elements for EN locale
         */
        if (false == locale.toString().startsWith("en")) {
            
            /*
             * JFileChooser items
             */
            UIManager.put("FileChooser.cancelButtonText", bundle.getString("FileChooser.cancelButtonText"));
            // Button captions for the chooser. Some keys, such as cancelButtonText, helpButtonText
            // and saveButtonToolTipText, are put again further down with the same bundle value, so
            // the second put changes nothing.
            UIManager.put("FileChooser.directoryOpenButtonText", bundle.getString("FileChooser.directoryOpenButtonText"));
            UIManager.put("FileChooser.helpButtonText", bundle.getString("FileChooser.helpButtonText"));
            UIManager.put("FileChooser.openButtonText", bundle.getString("FileChooser.openButtonText"));
            UIManager.put("FileChooser.saveButtonText", bundle.getString("FileChooser.saveButtonText"));
            UIManager.put("FileChooser.updateButtonText", bundle.getString("FileChooser.updateButtonText"));
            // Labels beside the file name field, the file type combo box and the folder combo
            // boxes of open and save dialogs.
            UIManager.put("FileChooser.fileNameLabelText", bundle.getString("FileChooser.fileNameLabelText"));
            UIManager.put("FileChooser.filesOfTypeLabelText", bundle.getString("FileChooser.filesOfTypeLabelText"));
            UIManager.put("FileChooser.lookInLabelText", bundle.getString("FileChooser.lookInLabelText"));
            UIManager.put("FileChooser.saveInLabelText", bundle.getString("FileChooser.saveInLabelText"));
            // Column headers of the chooser's details view.
            UIManager.put("FileChooser.fileNameHeaderText", bundle.getString("FileChooser.fileNameHeaderText"));
            UIManager.put("FileChooser.fileSizeHeaderText", bundle.getString("FileChooser.fileSizeHeaderText"));
            UIManager.put("FileChooser.fileTypeHeaderText", bundle.getString("FileChooser.fileTypeHeaderText"));
            UIManager.put("FileChooser.fileDateHeaderText", bundle.getString("FileChooser.fileDateHeaderText"));
            UIManager.put("FileChooser.fileAttrHeaderText", bundle.getString("FileChooser.fileAttrHeaderText"));
            // Names proposed for a newly created folder, with separate keys for Windows and for
            // other platforms.
            UIManager.put("FileChooser.other.newFolder", bundle.getString("FileChooser.other.newFolder"));
            UIManager.put("FileChooser.win32.newFolder", bundle.getString("FileChooser.win32.newFolder"));
            // Tooltips for the chooser's buttons, home folder shortcut and view toggles.
            UIManager.put("FileChooser.cancelButtonToolTipText", bundle.getString("FileChooser.cancelButtonToolTipText"));
            UIManager.put("FileChooser.detailsViewButtonToolTipText", bundle.getString("FileChooser.detailsViewButtonToolTipText"));
            UIManager.put("FileChooser.directoryOpenButtonToolTipText", bundle.getString("FileChooser.directoryOpenButtonToolTipText"));
            UIManager.put("FileChooser.helpButtonToolTipText", bundle.getString("FileChooser.helpButtonToolTipText"));
            UIManager.put("FileChooser.homeFolderToolTipText", bundle.getString("FileChooser.homeFolderToolTipText"));
            UIManager.put("FileChooser.listViewButtonToolTipText", bundle.getString("FileChooser.listViewButtonToolTipText"));
            UIManager.put("FileChooser.newFolderToolTipText", bundle.getString("FileChooser.newFolderToolTipText"));
            UIManager.put("FileChooser.openButtonToolTipText", bundle.getString("FileChooser.openButtonToolTipText"));
            UIManager.put("FileChooser.saveButtonToolTipText", bundle.getString("FileChooser.saveButtonToolTipText"));
            UIManager.put("FileChooser.updateButtonToolTipText", bundle.getString("FileChooser.updateButtonToolTipText"));
            UIManager.put("FileChooser.upFolderToolTipText", bundle.getString("FileChooser.upFolderToolTipText"));
            // Description shown for the chooser's built-in accept-all filter.
            // Dialogs.showSelectFileDialog hides that filter when it is called with false.
            UIManager.put("FileChooser.acceptAllFileFilterText", bundle.getString("FileChooser.acceptAllFileFilterText"));
            UIManager.put("FileChooser.cancelButtonText", bundle.getString("FileChooser.cancelButtonText"));
            UIManager.put("FileChooser.directoryDescriptionText", bundle.getString("FileChooser.directoryDescriptionText"));
            // Mnemonics are fetched with getString and stored as String values, not as numbers.
            UIManager.put("FileChooser.directoryOpenButtonMnemonic", bundle.getString("FileChooser.directoryOpenButtonMnemonic"));
            UIManager.put("FileChooser.fileDescriptionText", bundle.getString("FileChooser.fileDescriptionText"));
            // Formats for the size column. Together with fileSizeMegaBytes further down they cover
            // kilo, mega and giga sizes.
            UIManager.put("FileChooser.fileSizeGigaBytes", bundle.getString("FileChooser.fileSizeGigaBytes"));
            UIManager.put("FileChooser.fileSizeKiloBytes", bundle.getString("FileChooser.fileSizeKiloBytes"));
            UIManager.put("FileChooser.helpButtonMnemonic", bundle.getString("FileChooser.helpButtonMnemonic"));
            UIManager.put("FileChooser.helpButtonText", bundle.getString("FileChooser.helpButtonText"));
            // Parts of the error message shown when a new folder cannot be created.
            UIManager.put("FileChooser.newFolderErrorSeparator", bundle.getString("FileChooser.newFolderErrorSeparator"));
            UIManager.put("FileChooser.newFolderErrorText", bundle.getString("FileChooser.newFolderErrorText"));
            UIManager.put("FileChooser.openButtonMnemonic", bundle.getString("FileChooser.openButtonMnemonic"));
            UIManager.put("FileChooser.saveButtonMnemonic", bundle.getString("FileChooser.saveButtonMnemonic"));
            UIManager.put("FileChooser.saveButtonToolTipText", bundle.getString("FileChooser.saveButtonToolTipText"));
            // Titles used when the chooser opens for saving or opening.
            // Dialogs.showSelectFileDialog uses showOpenDialog and so picks up
            // openDialogTitleText.
            UIManager.put("FileChooser.saveDialogTitleText", bundle.getString("FileChooser.saveDialogTitleText"));
            UIManager.put("FileChooser.updateButtonMnemonic", bundle.getString("FileChooser.updateButtonMnemonic"));
            UIManager.put("FileChooser.updateButtonToolTipText", bundle.getString("FileChooser.updateButtonToolTipText"));
            UIManager.put("FileChooser.openDialogTitleText", bundle.getString("FileChooser.openDialogTitleText"));
            UIManager.put("FileChooser.cancelButtonMnemonic", bundle.getString("FileChooser.cancelButtonMnemonic"));
            UIManager.put("FileChooser.fileSizeMegaBytes", bundle.getString("FileChooser.fileSizeMegaBytes"));
            // Names proposed for the second and later new folders in the same directory, for each
            // platform.
            UIManager.put("FileChooser.other.newFolder.subsequent", bundle.getString("FileChooser.other.newFolder.subsequent"));
            UIManager.put("FileChooser.upFolderAccessibleName", bundle.getString("FileChooser.upFolderAccessibleName"));
            UIManager.put("FileChooser.win32.newFolder.subsequent", bundle.getString("FileChooser.win32.newFolder.subsequent"));
            // Labels and accessible names for the view menu and its list and details entries.
            UIManager.put("FileChooser.detailsViewActionLabelText", bundle.getString("FileChooser.detailsViewActionLabelText"));
            UIManager.put("FileChooser.detailsViewButtonAccessibleName", bundle.getString("FileChooser.detailsViewButtonAccessibleName"));
            UIManager.put("FileChooser.listViewActionLabelText", bundle.getString("FileChooser.listViewActionLabelText"));
            UIManager.put("FileChooser.listViewButtonAccessibleName", bundle.getString("FileChooser.listViewButtonAccessibleName"));
            UIManager.put("FileChooser.listViewButtonToolTipText", bundle.getString("FileChooser.listViewButtonToolTipText"));
            UIManager.put("FileChooser.viewMenuLabelText", bundle.getString("FileChooser.viewMenuLabelText"));
            UIManager.put("FileChooser.newFolderAccessibleName", bundle.getString("FileChooser.newFolderAccessibleName"));
            UIManager.put("FileChooser.newFolderActionLabelText", bundle.getString("FileChooser.newFolderActionLabelText"));
            // upFolderToolTipText is put a second time here with the same bundle value as before.
            UIManager.put("FileChooser.upFolderToolTipText", bundle.getString("FileChooser.upFolderToolTipText"));
            // Caption of the refresh entry in the chooser's view menu.
            UIManager.put("FileChooser.refreshActionLabelText", bundle.getString("FileChooser.refreshActionLabelText"));
            
            /*
             * DirectoryChooser items
             */
            UIManager.put("DirectoryChooser.saveButtonToolTipText", bundle.getString("DirectoryChooser.saveButtonToolTipText"));
            // Directory chooser keys are not Swing defaults. They only take effect in code that
            // reads UIManager under exactly these names.
            UIManager.put("DirectoryChooser.openButtonToolTipText", bundle.getString("DirectoryChooser.openButtonToolTipText"));
            UIManager.put("DirectoryChooser.cancelButtonToolTipText", bundle.getString("DirectoryChooser.cancelButtonToolTipText"));
            UIManager.put("DirectoryChooser.newFolderButtonText", bundle.getString("DirectoryChooser.newFolderButtonText"));
            UIManager.put("DirectoryChooser.newFolderButtonToolTipText", bundle.getString("DirectoryChooser.newFolderButtonToolTipText"));
            UIManager.put("DirectoryChooser.enterFolderName", bundle.getString("DirectoryChooser.enterFolderName"));
            
            // Message and title pairs shown when creating a folder fails or is not allowed in the
            // current location.
            UIManager.put("DirectoryChooser.createFolderFailed", bundle.getString("DirectoryChooser.createFolderFailed"));
            UIManager.put("DirectoryChooser.createFolderFailed.title", bundle.getString("DirectoryChooser.createFolderFailed.title"));
            UIManager.put("DirectoryChooser.cantCreateFolderHere", bundle.getString("DirectoryChooser.cantCreateFolderHere"));
            UIManager.put("DirectoryChooser.cantCreateFolderHere.title", bundle.getString("DirectoryChooser.cantCreateFolderHere.title"));
            
            /*
             * OptionPane items
             */
            UIManager.put("OptionPane.cancelButtonMnemonic", bundle.getString("OptionPane.cancelButtonMnemonic"));
            // Standard option pane captions, mnemonics and titles. They apply to JOptionPane
            // dialogs built after this runs, including the yes, no, ok and cancel buttons.
            UIManager.put("OptionPane.cancelButtonText", bundle.getString("OptionPane.cancelButtonText"));
            UIManager.put("OptionPane.inputDialogTitle", bundle.getString("OptionPane.inputDialogTitle"));
            // Default titles for message and input dialogs created without an explicit title.
            UIManager.put("OptionPane.messageDialogTitle", bundle.getString("OptionPane.messageDialogTitle"));
            UIManager.put("OptionPane.noButtonMnemonic", bundle.getString("OptionPane.noButtonMnemonic"));
            UIManager.put("OptionPane.noButtonText", bundle.getString("OptionPane.noButtonText"));
            UIManager.put("OptionPane.okButtonMnemonic", bundle.getString("OptionPane.okButtonMnemonic"));
            UIManager.put("OptionPane.titleText", bundle.getString("OptionPane.titleText"));
            UIManager.put("OptionPane.yesButtonMnemonic", bundle.getString("OptionPane.yesButtonMnemonic"));
            UIManager.put("OptionPane.yesButtonText", bundle.getString("OptionPane.yesButtonText"));
            // okButtonText has no mnemonic counterpart here, unlike the yes, no and cancel buttons
            // above.
            UIManager.put("OptionPane.okButtonText", bundle.getString("OptionPane.okButtonText"));
        }
    }
}
