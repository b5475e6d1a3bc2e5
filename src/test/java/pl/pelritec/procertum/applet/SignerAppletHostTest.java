/*
 * Runs SignerApplet in an AppletHost with page parameters, capturing everything the host prints
 * for the page in a UTF-8 buffer, and checks two runs. With a SITE data type and inline data, open
 * succeeds, getJarVersion and getSigns are answered, and the log shows the initApplet callback
 * with the applet's class name, an empty array and no onError or "! " lines. With a URL data type
 * and no sign.data, open runs on its own thread because init shows a JErrorDialog; the main thread
 * disposes that dialog, then expects an onError call in the log.
 */
package pl.pelritec.procertum.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import standin.applethost.AppletHost;

/**
 * Starts the applet in the plug-in stand-in (needs a display, e.g. xvfb-run) and talks to it as the page did.
 */
public class SignerAppletHostTest {

    @Test
    public void answersThePageAndReportsABadParameterToOnError() throws Exception {
        // Skipped rather than failed in a headless JVM, since the applet opens Swing windows.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());

        Properties site = parameters();
        site.setProperty("sign.dataType", "SITE");
        site.setProperty("sign.data", "Order no. 17/2026");
        site.setProperty("sign.dataFileName", "order.txt");
        site.setProperty("sign.data.contentType", "text/plain");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        AppletHost host = new AppletHost(new SignerApplet(), site, new File(".").toURI().toURL(),
                new PrintStream(page, true, "UTF-8"));
        host.open();
        // The version comes from the jar manifest; run from plain class directories, both sides
        // are null and still equal.
        assertEquals(SignerApplet.class.getPackage().getImplementationVersion(), host.perform("getJarVersion"));
        assertArrayEquals(new String[0], (String[]) host.perform("getSigns"));
        host.close();
        String printed = page.toString("UTF-8");
        assertTrue(printed, printed.contains("page: initApplet(" + SignerApplet.class.getName() + ")"));
        assertTrue(printed, printed.contains("= []"));
        // Either marker would mean an error was reported during a run that should succeed.
        assertFalse(printed, printed.contains("page: onError(") || printed.contains("\n! "));

        // A URL data type without any sign.data: init fails, shows the error dialog, then tells the page.
        Properties bad = parameters();
        bad.setProperty("sign.dataType", "URL");
        // Clearing the shared buffer lets the second check see only the failing run's output.
        page.reset();
        final AppletHost badHost = new AppletHost(new SignerApplet(), bad, new File(".").toURI().toURL(),
                new PrintStream(page, true, "UTF-8"));
        Thread starting = new Thread() {
            public void run() {
                try {
                    badHost.open();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        starting.start();
        // Polls for at most 200 times 100 ms, about 20 seconds, and stops early once open has
        // returned.
        for (int i = 0; i < 200 && starting.isAlive(); i++) {
            Thread.sleep(100);
            for (final Window w : Window.getWindows()) {
                if (w instanceof JErrorDialog && w.isShowing()) {
                    // Disposal is queued on the event dispatch thread, where Swing components are
                    // meant to be changed.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            w.dispose();
                        }
                    });
                }
            }
        }
        // Bounded wait, so a stuck open cannot hang the test indefinitely.
        starting.join(5000);
        badHost.close();
        printed = page.toString("UTF-8");
        assertTrue(printed, printed.contains("page: onError(\""));
    }

    /**
     * Each call returns a new Properties object, so edits made for one host do not leak into the
     * other; embedded PKCS#11 drivers are turned off.
     */
    private static Properties parameters() {
        Properties p = new Properties();
        p.setProperty("gui.locale", "en_GB");
        p.setProperty("gui.initApplet", "initApplet");
        p.setProperty("callback.javascript.onError", "onError");
        p.setProperty("sign.pkcs11.useEmbedDrivers", "false");
        return p;
    }
}
