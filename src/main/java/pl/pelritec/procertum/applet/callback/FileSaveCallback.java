/*
 * Writes each container's signature, and optionally its data, as files into an output directory.
 * The constructor sets the action label from the bundle, a default directory and asking mode. The
 * setters can then change the directory, asking, signatures-only and overwrite before execute
 * runs. execute first settles the directory, either through a directory chooser or by creating it.
 * Then, for each container, it resolves name clashes by overwriting or through a
 * rename/skip/overwrite dialog before copying the streams to disk.
 */
package pl.pelritec.procertum.applet.callback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.io.SignDataContainer;

public class FileSaveCallback implements DataForwardCallback {
	private final Logger log = LoggerFactory.getLogger(FileSaveCallback.class);
	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");
	
	/**
	 * Output directory; execute replaces it with the directory the user picks, so the next call's
	 * chooser starts there.
	 */
	private File path;
	private Boolean ask;
	private String actionString;
	/**
	 * Both flags default to false, so by default data files are written too and an existing file
	 * triggers the dialog.
	 */
	private Boolean onlySignatures = false;
	private Boolean override = false;

	public FileSaveCallback() {
		super();
		actionString = bundle.getString("FileSaveCallback.actionString");
		setPath(null);
		setAskUserForPath(true);
	}

	/**
	 * Ustawia, czy do katalogu wyjściowego mają być zapisywane
	 * tylko podpisy.
	 * @param onlySignatures wartość <code>true</code>, jeżeli do 
	 * 		katalogu wyjściowego mają być zapisywane tylko podpisy
	 */
	public void setOnlySignatures(final Boolean onlySignatures) {
		this.onlySignatures = onlySignatures;
	}

	public void setAskUserForPath(Boolean ask) {
		log.debug("Ustawianie czy ma pytac uzytkownika o sciezke: " + ask);
		this.ask = ask;
	}
	
	/**
	 * Blank or null input falls back to the first root reported by FileSystemView, or to the
	 * user.home directory when no roots come back. Any other string is used as given, and a
	 * relative path resolves against the working directory.
	 */
	public void setPath(String path) {
		if (StringUtils.isBlank(path)) {
			File roots[] = FileSystemView.getFileSystemView().getRoots();
			if (roots != null && roots.length > 0) {
				this.path = roots[0];		
			} else {
				this.path = new File(System.getProperty("user.home"));
			}
		} else {
			this.path = new File(path);
		}
		log.debug("Ustawianie sciezki pliku na: " + this.path);
	}
	
	public boolean getAskUserForPath() {
		return ask;
	}

	public String getPath() {
		return path.getAbsolutePath();
	}

	@Override
	public void execute(SignDataContainer[] datas) throws Exception {
		// Cancelling the directory chooser shows an error dialog and returns before any file of
		// the batch is written.
		if (ask) {
			JFileChooser chooser = new JFileChooser(path);
			chooser.setDialogTitle(bundle.getString("FileSaveCallback.saveToDirectioryFileChooser.title")); // Wskaz katalog wyjsciowy
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			int ans = chooser.showDialog(null, bundle.getString("FileSaveCallback.saveToDirectioryFileChooser.approveButton"));
			if (ans == JFileChooser.APPROVE_OPTION) {
				path = chooser.getSelectedFile();
			} else {
				JOptionPane.showMessageDialog(
						null, 
						bundle.getString("FileSaveCallback.optionPane.savingCanceled"), 
						bundle.getString("FileSaveCallback.optionPane.savingCanceled.title"), 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else {
			// Without asking, the configured directory is created if missing; forceMkdir throws if
			// it cannot be created, which aborts the whole batch.
			FileUtils.forceMkdir(path);
		}

		// One file chooser is reused for every rename in the batch.
		JFileChooser chooser = new JFileChooser(); // Unikalna nazwa pliku
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The button order fixes the answers checked below: index 0 renames, 1 skips, 2
		// overwrites.
		String actions[] = new String[]{
				bundle.getString("FileSaveCallback.optionPane.alreadyExists.changeNameButton"), 
				bundle.getString("FileSaveCallback.optionPane.alreadyExists.skipButton"), 
				bundle.getString("FileSaveCallback.optionPane.alreadyExists.rewriteButton")}; 

		for (SignDataContainer dataContainer : datas) {
			// Podpis
			File signFile = new File(path, dataContainer.getSignFileName());
			// With override set, an existing file is deleted first; if the delete fails, the file
			// still exists and the user is asked as usual.
			boolean exists = signFile.exists();
			if (exists && override) {
				boolean deleted = signFile.delete();
				log.debug("Istniejący plik podpisu usunięty: {}", deleted);
				exists = signFile.exists();
			}
			// Loops until a free name is chosen or the user decides. For example, if a.sig exists
			// and the user renames it to b.sig, which does not exist, the recheck at the end of
			// the loop clears exists and b.sig is written.
			while (exists) {
				int ans = JOptionPane.showOptionDialog(
						null, 
						String.format(bundle.getString("FileSaveCallback.optionPane.alreadyExists.message"), signFile.getName()), 
						bundle.getString("FileSaveCallback.optionPane.alreadyExists.title"), 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.WARNING_MESSAGE, 
						null, 
						actions,
						actions[0]);
				// Tutaj sa wsystkie mozliwe opcje
				if (ans == 0) { // Zmien nazwe
					chooser.setSelectedFile(signFile);
					ans = chooser.showSaveDialog(null);
					if (ans == JFileChooser.APPROVE_OPTION) {
						signFile = chooser.getSelectedFile();
					} else {
						// Cancelling the save chooser leaves exists true, so this signature is
						// skipped.
						break;
					}
				} else if (ans == 1) { // Nie zapisuj tego
					break;
				} else if (ans == 2) { // Nadpisz
					// Overwrite clears exists, so the write below replaces the file, since
					// FileOutputStream truncates it.
					exists = false;
					break;
				} else {
					// Closing the dialog without pressing a button returns CLOSED_OPTION, which is
					// handled like skip.
					break;
				}
				exists = signFile.exists();
			}
			if (!exists) {
				// A renamed target may lie in another directory, so its parent is created when
				// missing.
				File parent = signFile.getParentFile();
				if (!parent.isDirectory()) {
					FileUtils.forceMkdir(parent);
				}

				log.debug("Zapisuje plik podpisu w ścieżce: " + signFile);
				// TODO jak zapisujemy? Surowo, Base64?
				OutputStream out = null;
				InputStream in = null;
				try {
					out = new FileOutputStream(signFile);
					in = dataContainer.getSignInputStream();
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(out);
					IOUtils.closeQuietly(in);
				}
			}
			
			// The data file goes through the same clash handling as the signature, except that
			// deletion uses deleteQuietly.
			if (!onlySignatures) {
				// Dane
				File dataFile = new File(path, dataContainer.getDataFileName());
				exists = dataFile.exists();
				if (exists && override) {
					boolean deleted = FileUtils.deleteQuietly(dataFile);
					log.debug("Istniejący plik z danymi usunięty: {}", deleted);
					exists = dataFile.exists();
				}
				while (exists) {
					int ans = JOptionPane.showOptionDialog(
							null, 
							String.format(bundle.getString("FileSaveCallback.optionPane.alreadyExists.message"), dataFile.getName()), 
							bundle.getString("FileSaveCallback.optionPane.alreadyExists.title"), 
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.WARNING_MESSAGE, 
							null, 
							actions,
							actions[0]);
					// Tutaj sa wsystkie mozliwe opcje
					if (ans == 0) { // Zmien nazwe
						chooser.setSelectedFile(dataFile);
						ans = chooser.showSaveDialog(null);
						if (ans == JFileChooser.APPROVE_OPTION) {
							dataFile = chooser.getSelectedFile();
						} else {
							break;
						}
					} else if (ans == 1) { // Nie zapisuj tego
						break;
					} else if (ans == 2) { // Nadpisz
						exists = false;
						break;
					} else {
						break;
					}
					exists = dataFile.exists();
				}
				if (!exists) {
					File parent = dataFile.getParentFile();
					if (!parent.isDirectory()) {
						FileUtils.forceMkdir(parent);
					}

					log.debug("Zapisuje plik z danymi w ścieżce: " + dataFile);
					// TODO jak zapisujemy? Surowo, Base64?
					OutputStream out = null;
					InputStream in = null;
					try {
						// Wyjmij dane 
						in = dataContainer.getDataInputStream();
						// The data stream is read fully into memory and closed before the output
						// file is opened, so a read failure leaves no new file behind; the whole
						// data must fit in memory.
						ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
						IOUtils.copy(in, tmpOut);
						IOUtils.closeQuietly(in);
						ByteArrayInputStream tmpIn = new ByteArrayInputStream(tmpOut.toByteArray());
						out = new FileOutputStream(dataFile);
						IOUtils.copy(tmpIn, out);
					} finally {
						IOUtils.closeQuietly(out);
						IOUtils.closeQuietly(in);
					}
				}
			}
		}
	}
	
	public String getActionString() {
		return actionString;
	}

	public void setActionString(String actionString) {
		this.actionString = actionString;
	}

	/**
	 * Ustawia czy zapis na dysku ma być zapisem z nadpisaniem
	 * jeśli plik istnieje.
	 * @param override wartość <code>true</code>, jeżeli ma być 
	 * 		zapis na dysku nadpisywany, <code>false</code> 
	 * 		w przeciwnym przypadku
	 */
	public void setOverride(Boolean override) {
		this.override = override;
	}
}
