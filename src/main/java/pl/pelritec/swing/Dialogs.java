/*
 * Shows a single-file open dialog through one shared instance, which getInstance creates lazily.
 * Each call builds a fresh JFileChooser that opens in the directory remembered from the previous
 * pick and offers the caller's filters. When a file comes back, its parent directory is stored in
 * lastUsedDir so the next dialog starts there. The filter arrays are static, so every dialog built
 * from the same array reuses the same filter objects.
 */
package pl.pelritec.swing;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.filefilters.AcceptAllExceptCipherFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptSignaturesFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptTimestampFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.CryptogramFileFilter;
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.EtsiSignFileFilter;
import pl.pelritec.swing.filefilters.GraphicsFileFilter;
import pl.pelritec.swing.filefilters.PdfFileFilter;
import pl.pelritec.swing.filefilters.PresentationFileFilter;
import pl.pelritec.swing.filefilters.RtfFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.filefilters.SpreadSheetFileFilter;
import pl.pelritec.swing.filefilters.TextDocFileFilter;
import pl.pelritec.swing.filefilters.TxtFileFilter;
import pl.pelritec.swing.filefilters.XadesSignFileFilter;
import pl.pelritec.swing.filefilters.XmlFileFilter;

/**
 *
 * Universal Dialogs class
 */
public class Dialogs {
	/**
	 * Asociated Bundle
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Dialogs singleton
	 */
	private static Dialogs dlg = null;

	private static final Logger log = LoggerFactory.getLogger(Dialogs.class);

	// Filefilters definitions (filters are used by JFileChooser components)

	/**
	 * General filefilter used during sign process
	 */
	private static final FileFilter[] SIGN_FILE_FILTERS = {
			new TextDocFileFilter(),
			new RtfFileFilter(),
			new SpreadSheetFileFilter(),
			new PresentationFileFilter(),
			new GraphicsFileFilter(),
			new TxtFileFilter(),
			new PdfFileFilter(),
			new XmlFileFilter(),
			new AcceptAllFileFilter(),
			new AcceptAllExceptSignaturesFileFilter()
	};

	/**
	 * General filefilter used during verify process
	 */
	private static final FileFilter[] VERIFY_FILE_FILTERS = {
			new SignsFileFilter(),
			new EtsiSignFileFilter(),
			new XadesSignFileFilter()
	};

	/**
	 * General filefilter used during encrypt process
	 */
	private static final FileFilter[] ENCRYPT_FILE_FILTERS = {
			new TextDocFileFilter(),
			new RtfFileFilter(),
			new SpreadSheetFileFilter(),
			new PresentationFileFilter(),
			new GraphicsFileFilter(),
			new TxtFileFilter(),
			new PdfFileFilter(),
			new XmlFileFilter(),
			new SignsFileFilter(),
			new AcceptAllFileFilter(),
			new AcceptAllExceptCipherFileFilter()
	};

	/**
	 * General filefilter used during decrypt process
	 */
	private static final FileFilter[] DECRYPT_FILE_FILTERS = {
			new AcceptAllFileFilter(),
			new EnvelopeFileFilter()
	};


	/**
	 * General filefilter used during decrypt (symmetric decrypt) process
	 */
	private static final FileFilter[] CRYPTOGRAM_FILE_FILTERS = {
			new AcceptAllFileFilter(),
			new CryptogramFileFilter()
	};




	/**
	 * General filefilter used during timestamp request process
	 */
	private static final FileFilter[] EXCEPT_TIMESTAMP_FILE_FILTERS = {
			new TextDocFileFilter(),
			new RtfFileFilter(),
			new SpreadSheetFileFilter(),
			new PresentationFileFilter(),
			new GraphicsFileFilter(),
			new TxtFileFilter(),
			new PdfFileFilter(),
			new XmlFileFilter(),
			new AcceptAllFileFilter(),
			new AcceptAllExceptTimestampFileFilter()
	};
	
	/**
	 * Start directory for each new JFileChooser. It is rewritten after every dialog that returns a
	 * non-null file and can also be set from outside through setLastUsedDir.
	 */
	private String lastUsedDir = "";
	
	private Image iconImage = null;
	/**
	 * Only read here, as the owner passed to showOpenDialog.
	 */
	private JFrame globalParent;;

	/**
	 * Synchronized so that concurrent first calls cannot each create an instance. The single
	 * instance, and with it lastUsedDir, is shared by every caller.
	 */
	public static synchronized Dialogs getInstance() {
		if (dlg == null) {
			dlg = new Dialogs();
		}

		return dlg;
	}
	
    public String getLastUsedDir() {
    	return lastUsedDir;
    }

    public void setLastUsedDir(String lastUsedDir) {
    	this.lastUsedDir = lastUsedDir;
    }

	/**
	 * Uses the sign-process filters without the look-and-feel's built-in accept-all entry. The
	 * list itself still holds AcceptAllFileFilter and AcceptAllExceptSignaturesFileFilter.
	 */
	public File showSelectFileDialog() {
		return showSelectFileDialog(false, SIGN_FILE_FILTERS);
	}
	
	public File showSelectFileDialog(boolean useAcceptAllFileFilter, FileFilter ... filters) {
		// A new chooser is built on every call, so filters never pile up between dialogs; only the
		// start directory carries over.
		JFileChooser jFileChooser = new JFileChooser(getLastUsedDir());

		jFileChooser.setMinimumSize(new Dimension(600, 400));
		jFileChooser.setFileView(new SystemFileView(jFileChooser));
		jFileChooser.setMultiSelectionEnabled(false);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// addChoosableFileFilter also makes each added filter the current one. The last element is
		// therefore preselected, for example AcceptAllExceptSignaturesFileFilter when
		// SIGN_FILE_FILTERS is passed.
		for (FileFilter f : filters) {
			jFileChooser.addChoosableFileFilter(f);
		}

		// Runs after the loop. With false, the chooser drops its own accept-all filter and keeps
		// only the given ones.
		jFileChooser.setAcceptAllFileFilterUsed(useAcceptAllFileFilter);

		JFCUtils.centerOnScreen(jFileChooser);
		int action = jFileChooser.showOpenDialog(globalParent);

		// Pressing cancel or closing the window gives CANCEL_OPTION and therefore null; any other
		// result falls through to getSelectedFile.
		if (action == JFileChooser.CANCEL_OPTION) {
			return null;
		}

		File file = jFileChooser.getSelectedFile();

		// Remembers the folder of the chosen file. For example, picking /data/in/doc.pdf sets
		// lastUsedDir to /data/in.
		if (file != null) {
			setLastUsedDir(file.getParent());
		}

		return file;
	}
}
