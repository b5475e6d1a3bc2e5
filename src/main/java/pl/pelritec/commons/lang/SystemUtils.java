/*
 * Opens a file in a desktop viewer, or a URL in a web browser, by starting external processes, and
 * picks the command by operating system. On Windows a shell launcher is run directly. Elsewhere,
 * candidate programs are probed in a fixed order with "which" and the first one found is started.
 * When no viewer or browser is found, an IOException carries a text from the shared resource
 * bundle.
 */
package pl.pelritec.commons.lang;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

	private static final Logger				logger				= LoggerFactory.getLogger(SystemUtils.class);

	private static final ResourceBundle		bundle				= ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");

	/**
	 * True when the system property "browser" is set; it is read once, when the class loads.
	 */
	public static boolean					IS_APPLET			= System.getProperty("browser") != null;

	public static boolean					IS_JAVA_VENDOR_IBM	= org.apache.commons.lang.SystemUtils.JAVA_VENDOR.equals("IBM Corporation");


	public static void showFile(File file, boolean waitForViewerToClose) throws IOException {
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
			// Without waiting, rundll32's ShellExec_RunDLL entry opens the quoted absolute path.
			// With waiting, the empty quoted argument fills the window-title slot of "start", so
			// the quoted path that follows is taken as the file to open.
			String command = "rundll32 SHELL32.DLL,ShellExec_RunDLL " + "\"" + file.getAbsolutePath() + "\"";
			logger.debug("Wykonywanie polecenia: " + command);
			// The launcher returns at once, so "start /wait" is used when the caller waits.
			Process process = waitForViewerToClose
					? Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start", "/wait", "\"\"", "\"" + file.getAbsolutePath() + "\"" })
					: Runtime.getRuntime().exec(command);
			// When waiting, an interrupt is logged as a warning and the method returns normally.
			if (waitForViewerToClose) {
				try {
					process.waitFor();
				}
				catch (InterruptedException e) {
					logger.warn("", e);
				}
			}
		} else {
			String viewer = null;
			String[] viewers = { "konqueror", "gnome-open" };
			// Candidates are tried in array order, and the loop stops at the first one whose
			// "which" exits with 0. Any exception from a probe is ignored, and the next candidate
			// is tried.
			for (int viewerIndex = 0; viewerIndex < viewers.length && viewer == null; viewerIndex++) {
				try {
					Process process = Runtime.getRuntime().exec(new String[] { "which", viewers[viewerIndex] });
					if (process.waitFor() == 0) {
						viewer = viewers[viewerIndex];
					}
				} catch (Exception e) {
				}
			}
			if (viewer == null) {
				throw new IOException(bundle.getString("SystemUtils.couldNotFindViewer"));
			}
			logger.debug("Wykonywanie polecenia: " + viewer + " " + file.toString());
			// The viewer is given file.toString(), not the absolute path, so a relative File is
			// resolved against the working directory the child inherits.
			Process process = Runtime.getRuntime().exec(new String[] { viewer, file.toString() });
			if (waitForViewerToClose) {
				try {
					process.waitFor();
				}
				catch (InterruptedException e) {
					logger.warn("", e);
				}
			}
		}
	}


	public static void launchBrowser(URL url) throws IOException {
		if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
			// The launcher process is not waited for.
			String command = "rundll32 url.dll,FileProtocolHandler " + "\"" + url.toString() + "\"";
			Process process = Runtime.getRuntime().exec(command);
		} else {
			String browser = null;
			String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
			// Only InterruptedException is caught here, so an IOException from running "which"
			// reaches the caller.
			for (int browserIndex = 0; browserIndex < browsers.length && browser == null; browserIndex++) {
				try {
					Process process = Runtime.getRuntime().exec(new String[] { "which", browsers[browserIndex] });
					if (process.waitFor() == 0) {
						browser = browsers[browserIndex];
					}
				} catch (InterruptedException e) {
				}
			}
			if (browser == null) {
				throw new IOException(bundle.getString("SystemUtils.couldNotFindWebBrowser"));
			}
			Process process = Runtime.getRuntime().exec(new String[] { browser, url.toString() });

		}
	}
}
