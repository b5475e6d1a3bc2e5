/*
 * Drives SignerApplet end to end through AppletHost. Each test builds parameters with parameters()
 * and opens a fresh applet with open(). It then inspects the Swing component tree, the table
 * model's data sources and the text the host prints for the page's callbacks and status lines.
 * Helpers poll that shared output, or the window list, for about ten seconds, because the results
 * arrive asynchronously. Page calls that open modal windows go through call() on their own thread.
 */
package pl.pelritec.procertum.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.bounce.text.xml.XMLEditorKit;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import pl.pelritec.procertum.applet.io.MultiDataSourceTableModel;
import pl.pelritec.procertum.applet.io.MultiDataSourceTableModel.Column;
import pl.pelritec.procertum.applet.ui.JListerDialog;
import pl.pelritec.procertum.applet.ui.RetriveDataDialog;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.util.Base64;
import standin.applethost.AppletHost;

/**
 * The applet's data sources, its retrieve-data list and the page's calls, driven through the plug-in
 * stand-in (needs a display, e.g. xvfb-run).
 */
public class SignerAppletDataTest {

    private static final String ORDER = "Order no. 17/2026";
    private static final String INVOICE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><invoice><number>FV/1/2026</number></invoice>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Receives all page and status lines the host prints, such as "page:
     * afterSuccessfulDataRetrieving()". open() resets it, and text() and waitForPage search it.
     */
    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private SignerApplet applet;
    private AppletHost host;
    private Locale locale;
    private LookAndFeel lookAndFeel;

    @Before
    public void keepGlobals() {
        // On a headless JVM every test is skipped, not failed, because the applet opens windows.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // The applet changes the default locale and the look and feel, so both are saved here for
        // closeAll to restore.
        locale = Locale.getDefault();
        lookAndFeel = UIManager.getLookAndFeel();
    }

    @After
    public void closeAll() throws Exception {
        // host is null until open() has run.
        if (host != null) {
            host.close();
        }
        // Windows are disposed on the event dispatch thread and awaited, so a dialog left open by
        // one test cannot be matched by waitForWindow in the next.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            }
        });
        Locale.setDefault(locale);
        UIManager.setLookAndFeel(lookAndFeel);
    }

    @Test
    public void siteDataIsListedWithTheConfiguredColumnsAndShownInTheSourceViewer() throws Exception {
        // Plain SITE data in the embedded panel, two items.
        Properties p = parameters("SITE");
        // The indexed keys [0] and [1] become one table row each, in index order.
        p.setProperty("sign.data[0]", ORDER);
        p.setProperty("sign.dataFileName[0]", "order.txt");
        p.setProperty("sign.data.contentType[0]", "text/plain");
        p.setProperty("sign.data[1]", INVOICE);
        p.setProperty("sign.dataFileName[1]", "invoice.xml");
        p.setProperty("sign.data.contentType[1]", "text/xml");
        // A semicolon-separated list: the table shows exactly these columns, in this order, as
        // assertColumns checks.
        p.setProperty("gui.showFilesToSignColumns", "filename;downloaded");
        open(p);
        // The success callback line is awaited before the table is read, so retrieval has
        // finished.
        waitForPage("page: afterSuccessfulDataRetrieving()");
        JTable table = find(applet, JTable.class);
        assertColumns(table, Column.FILENAME, Column.DOWNLOADED);
        assertEquals(2, table.getRowCount());
        assertEquals("order.txt", table.getValueAt(0, 0));
        assertEquals("invoice.xml", table.getValueAt(1, 0));
        // data() reads the bytes of the row's data source, not the cell text.
        assertArrayEquals(ORDER.getBytes("UTF-8"), data(table, 0));

        // The source viewer colours text/xml (re-indented) and shows other types as they are.
        JEditorPane xml = showSource(1);
        assertTrue(xml.getEditorKit() instanceof XMLEditorKit);
        // INVOICE has no line breaks, so a newline followed by four spaces before <number> can
        // only come from the viewer.
        assertTrue(xml.getText(), xml.getText().contains("\n    <number>FV/1/2026</number>"));
        JEditorPane plain = showSource(0);
        assertFalse(plain.getEditorKit() instanceof XMLEditorKit);
        assertEquals(ORDER, plain.getText());
        // The first applet is closed here because closeAll closes only the host that is open at
        // the end.
        host.close();

        // Base64 SITE data in a separate dialog (any gui.dialogStyle but embed).
        Properties b = parameters("SITE");
        b.setProperty("gui.dialogStyle", "dialog");
        b.setProperty("sign.dataType.site.base64", "true");
        // With sign.dataType.site.base64 set to true, sign.data holds Base64, and the row must
        // yield the decoded UTF-8 bytes.
        b.setProperty("sign.data", Base64.encode("Zam\u00f3wienie".getBytes("UTF-8")));
        b.setProperty("sign.dataFileName", "zamowienie.txt");
        // The Java literal holds a backslash followed by n; the description cell must show a real
        // line break, as asserted below.
        b.setProperty("sign.dataDescription", "Line 1\\nLine 2");
        b.setProperty("sign.data.contentType", "text/plain");
        b.setProperty("gui.showFilesToSignColumns", "description;size");
        open(b);
        // The table is looked up in the dialog rather than in the applet.
        RetriveDataDialog dialog = waitForWindow(RetriveDataDialog.class);
        table = find(dialog, JTable.class);
        assertColumns(table, Column.DESCRIPTION, Column.SIZE);
        assertEquals(1, table.getRowCount());
        assertEquals("Line 1\nLine 2", table.getValueAt(0, 0));
        assertEquals("Zam\u00f3wienie", new String(data(table, 0), "UTF-8"));
    }

    @Test
    public void urlDataIsDownloadedOverHttpWhileAFileUrlIsAFailedRetrieval() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Paths ending in .xml get INVOICE and all others get ORDER, so each row's bytes
                // show which URL served it.
                byte[] body = exchange.getRequestURI().getPath().endsWith(".xml")
                        ? INVOICE.getBytes("UTF-8") : ORDER.getBytes("UTF-8");
                // The exact body length is passed, so the response has a fixed length rather than
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
            Properties p = parameters("URL");
            p.setProperty("sign.data[0]", base + "order.txt");
            p.setProperty("sign.data[1]", base + "invoice.xml");
            // Only item 1 is given a file name and description. Item 0 is expected as order.txt,
            // the last segment of its URL.
            p.setProperty("sign.dataFileName[1]", "faktura.xml");
            p.setProperty("sign.dataDescription[1]", "Invoice");
            open(p);
            waitForPage("page: afterSuccessfulDataRetrieving()");
            JTable table = find(applet, JTable.class);
            // No gui.showFilesToSignColumns is set, so this is the default set and order of
            // columns.
            assertColumns(table, Column.FILENAME, Column.DESCRIPTION, Column.SIZE, Column.DOWNLOADED);
            assertEquals(2, table.getRowCount());
            assertEquals("order.txt", table.getValueAt(0, 0));
            assertEquals("faktura.xml", table.getValueAt(1, 0));
            assertEquals("Invoice", table.getValueAt(1, 1));
            assertArrayEquals(ORDER.getBytes("UTF-8"), data(table, 0));
            assertArrayEquals(INVOICE.getBytes("UTF-8"), data(table, 1));
        } finally {
            // The server stops in finally so that its port is freed even when an assertion fails.
            server.stop(0);
        }
        host.close();

        // The download speaks HTTP only (GET, status code, error header): a file: URL ends as a
        // failed retrieval, shown to the user and reported to the page.
        File file = tmp.newFile("local.txt");
        Properties f = parameters("URL");
        f.setProperty("sign.data", file.toURI().toString());
        open(f);
        dispose(waitForWindow(JErrorDialog.class));
        // The opening quote in the expected text shows that the failure callback receives a string
        // argument.
        waitForPage("page: afterFailedDataRetrieving(\"");
        // A failed retrieval must not also report success.
        assertFalse(text(), text().contains("afterSuccessfulDataRetrieving"));
    }

    @Test
    public void fileDataComesFromThePagesCalls() throws Exception {
        File xml = tmp.newFile("invoice.xml");
        Files.write(xml.toPath(), INVOICE.getBytes("UTF-8"));
        File chosen = tmp.newFile("chosen.txt");
        Files.write(chosen.toPath(), ORDER.getBytes("UTF-8"));

        Properties p = parameters("FILE");
        p.setProperty("sign.data.contentType", "text/xml");
        open(p);
        waitForPage("page: afterSuccessfulDataRetrieving()");
        JTable table = find(applet, JTable.class);
        assertEquals(0, table.getRowCount());

        // Adding the same path again returns FALSE, as does a path that does not exist. Only the
        // first call adds a row, so the count stays at 1.
        assertEquals(Boolean.TRUE, host.perform("addFileToSign \"" + xml.getPath() + "\""));
        assertEquals(Boolean.FALSE, host.perform("addFileToSign \"" + xml.getPath() + "\""));
        assertEquals(Boolean.FALSE, host.perform("addFileToSign \"" + new File(tmp.getRoot(), "missing.pdf") + "\""));
        assertEquals(1, table.getRowCount());
        assertEquals("invoice.xml", table.getValueAt(0, 0));

        // addFileToAddSign asks the user for a file.
        FutureTask<Object> adding = call("addFileToAddSign");
        final JFileChooser chooser = find(waitForChooser(), JFileChooser.class);
        final File selected = chosen;
        // The selection and approval run on the event dispatch thread, where Swing components must
        // be used.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(selected);
                chooser.approveSelection();
            }
        });
        assertEquals(chosen.getPath(), adding.get(10, TimeUnit.SECONDS));
        assertEquals(2, table.getRowCount());
        assertEquals("chosen.txt", table.getValueAt(1, 0));

        // A file source is read from disk by the viewer, coloured as the configured text/xml.
        JEditorPane viewer = showSource(0);
        assertTrue(viewer.getEditorKit() instanceof XMLEditorKit);
        assertTrue(viewer.getText(), viewer.getText().contains("<number>FV/1/2026</number>"));

        // setSignFormat takes the enum constant's name; the private configuration is read by
        // reflection to confirm the change.
        host.perform("setSignFormat ETSI_T");
        assertEquals(Configuration.SignFormat.ETSI_T, configuration().getSignFormat());
        // With nothing signed yet, getSigns must return an empty array, not null.
        assertArrayEquals(new String[0], (String[]) host.perform("getSigns"));

        assertEquals(Boolean.TRUE, host.perform("removeAllFilesToSign"));
        assertEquals(0, table.getRowCount());
        // No line of page output after the first may start with "! " during this test.
        assertFalse(text(), text().contains("\n! "));
    }

    @Test
    public void hiddenAppletRetrievesAtOnceInTheConfiguredLocaleAndLookAndFeel() throws Exception {
        Properties p = parameters("SITE");
        // With gui.visible set to false, init retrieves the data itself. gui.hideApplet names the
        // page function, which shows up as "page: hideApplet()".
        p.setProperty("gui.visible", "false");
        p.setProperty("gui.hideApplet", "hideApplet");
        // This overrides the en_GB that parameters() sets.
        p.setProperty("gui.locale", "pl_PL");
        p.setProperty("gui.lookAndFeel", "javax.swing.plaf.nimbus.NimbusLookAndFeel");
        p.setProperty("sign.data", ORDER);
        p.setProperty("sign.dataFileName", "order.txt");
        p.setProperty("sign.data.contentType", "text/plain");
        open(p);
        // init itself retrieved the data and hid the applet; no list is shown.
        String printed = text();
        assertTrue(printed, printed.contains("page: hideApplet()"));
        assertTrue(printed, printed.contains("page: afterSuccessfulDataRetrieving()"));
        assertFalse(applet.isVisible());
        assertNull(findOrNull(applet, JTable.class));
        assertEquals(new Locale("pl", "PL"), Locale.getDefault());
        assertEquals(new Locale("pl", "PL"), applet.getLocale());
        // The Polish status text shows that messages come from the pl_PL bundle, not merely that
        // the default locale changed.
        assertTrue(printed, printed.contains("status: Pobieranie danych do podpisu"));
        // The look and feel is compared by class name, because UIManager holds an instance.
        assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", UIManager.getLookAndFeel().getClass().getName());

        // Without a list the page can still add files.
        File file = tmp.newFile("annex.txt");
        // The page can still add and remove files even though no table exists, as asserted above.
        assertEquals(Boolean.TRUE, host.perform("addFileToSign \"" + file.getPath() + "\" annex-1.txt"));
        assertEquals(Boolean.TRUE, host.perform("removeAllFilesToSign"));
    }

    /**
     * Common parameters: en_GB locale, sign.pkcs11.useEmbedDrivers set to false, and three
     * JavaScript callbacks whose function names equal their keys' last part. The page output
     * therefore shows which callback fired.
     */
    private Properties parameters(String dataType) {
        Properties p = new Properties();
        p.setProperty("gui.locale", "en_GB");
        p.setProperty("sign.dataType", dataType);
        p.setProperty("sign.pkcs11.useEmbedDrivers", "false");
        p.setProperty("callback.javascript.afterSuccessfulDataRetrieving", "afterSuccessfulDataRetrieving");
        p.setProperty("callback.javascript.afterFailedDataRetrieving", "afterFailedDataRetrieving");
        p.setProperty("callback.javascript.onError", "onError");
        return p;
    }

    private void open(Properties parameters) throws Exception {
        // Output from an earlier applet is cleared so that waitForPage cannot match a stale line.
        page.reset();
        applet = new SignerApplet();
        // The temporary folder is the document base. Output is written as UTF-8 with autoflush, so
        // text() sees each line as soon as it is printed.
        host = new AppletHost(applet, parameters, tmp.getRoot().toURI().toURL(), new PrintStream(page, true, "UTF-8"));
        host.open();
    }

    private String text() {
        return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }

    private void waitForPage(String expected) throws InterruptedException {
        // Polls every 100 ms up to 100 times, roughly ten seconds, then asserts once more so that
        // a failure message carries the whole page output.
        for (int i = 0; i < 100 && !text().contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(text(), text().contains(expected));
    }

    /** Calls a page method that opens a modal window on its own thread, as the page's script did. */
    private FutureTask<Object> call(final String line) {
        // host.perform runs on a new thread, so it may block on a modal window while the test
        // thread finds and closes it. get() then returns its result or rethrows its exception.
        FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
            public Object call() {
                return host.perform(line);
            }
        });
        new Thread(task).start();
        return task;
    }

    private JEditorPane showSource(int index) throws Exception {
        FutureTask<Object> showing = call("showSourceFile " + index);
        JListerDialog viewer = waitForWindow(JListerDialog.class);
        JEditorPane pane = find(viewer, JEditorPane.class);
        dispose(viewer);
        // The wait comes only after the viewer is disposed, so a showSourceFile call that blocks
        // on the window can return.
        showing.get(10, TimeUnit.SECONDS);
        return pane;
    }

    private static void dispose(final Window window) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                window.dispose();
            }
        });
    }

    /**
     * Returns the first showing window of the type. Window.getWindows also lists hidden and
     * disposed windows, and the isShowing check skips them.
     */
    private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static Window waitForChooser() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // A window is matched by its containing a JFileChooser, not by its class.
                if (w.isShowing() && findOrNull(w, JFileChooser.class) != null) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser shown");
    }

    private static <T extends Component> T find(Container root, Class<T> type) {
        T found = findOrNull(root, type);
        assertNotNull("no " + type.getSimpleName() + " in " + root, found);
        return found;
    }

    /**
     * Depth-first search in component order: a container's children are searched before its later
     * siblings, and the first match is returned.
     */
    private static <T extends Component> T findOrNull(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = findOrNull((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertColumns(JTable table, Column... columns) {
        // Compares the table's column headers with each Column's getName, so both the count and
        // the order must match.
        String[] names = new String[table.getColumnCount()];
        String[] expected = new String[columns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = table.getColumnName(i);
        }
        for (int i = 0; i < columns.length; i++) {
            expected[i] = columns[i].getName();
        }
        assertArrayEquals(expected, names);
    }

    private static byte[] data(JTable table, int row) {
        // The table's model must be a MultiDataSourceTableModel, or the cast fails.
        return ((MultiDataSourceTableModel) table.getModel()).getDataSource(row).getData();
    }

    private Configuration configuration() throws Exception {
        // conf is private, so it is read by reflection; renaming the field breaks this helper.
        Field f = SignerApplet.class.getDeclaredField("conf");
        f.setAccessible(true);
        return (Configuration) f.get(applet);
    }
}
