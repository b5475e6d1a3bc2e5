/*
 * Runs the signer applet's user flow end to end in a child JVM and checks what comes out. A
 * launcher test starts that JVM with the token's SOFTHSM2_CONF set. The other tests then open an
 * applet page through Page, drive its Swing dialogs from the test thread by polling
 * Window.getWindows(), and read the page's printed hook calls and getSigns results. The signatures
 * are then checked outside the applet: CMS with the openssl tool, XML with the JDK's XML signature
 * API and keys from the local PKI. Pages in OPEN and any dialogs left showing are closed after
 * each test, so one failure does not block the next.
 */
package pl.pelritec.procertum.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.CertificateSelectionDialog;
import pl.pelritec.procertum.dialogs.CertificateStoreTableModel;
import pl.pelritec.procertum.dialogs.EnterPinDialog;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.applet.ui.SignProgressPanel;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;
import standin.applethost.AppletHost;
import standin.pki.LocalPki;

/**
 * The applet's signing flow as a user runs it in the plug-in stand-in: certificate choice, PIN,
 * signing in each format, approval through each callback. The keys are on a SoftHSM2 token made
 * by the PKI stand-in; SoftHSM reads SOFTHSM2_CONF when the module loads, so the flow tests run
 * in one child JVM started with it (needs a display, e.g. xvfb-run, and openssl).
 */
public class SignerAppletFlowTest {

    /**
     * A system property holding the PKI directory; the launcher sets it for the child JVM, and
     * isChildJvm tests for it.
     */
    private static final String PKI_DIR = "signerapplet.flow.pki";
    /**
     * Milliseconds every await loop waits before failing, 20 seconds.
     */
    private static final long TIMEOUT = 20000;

    /**
     * Set only in the child JVM by startPki; every flow test skips elsewhere, so it is never read
     * while null.
     */
    private static LocalPki pki;
    /**
     * Pages opened and not yet closed; the Page constructor adds to it, Page.close removes,
     * closeWhatIsLeft closes the rest, and awaitWindow prints their output on timeout.
     */
    private static final List<Page> OPEN = new ArrayList<Page>();

    /**
     * Both the property and the environment variable are needed: the property alone would mean no
     * SOFTHSM2_CONF reached the token module.
     */
    private static boolean isChildJvm() {
        return System.getProperty(PKI_DIR) != null && System.getenv("SOFTHSM2_CONF") != null;
    }

    @Test
    public void flowTestsInJvmWithToken() throws Exception {
        // Skips in the child JVM, where the property is set, so the child does not start yet
        // another JVM.
        Assume.assumeTrue(System.getProperty(PKI_DIR) == null);
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // Needs the SoftHSM2 module at this fixed path; without it the test is skipped rather than
        // failed.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").isFile());
        File dir = Files.createTempDirectory("flowpki").toFile();
        try {
            // Creates the PKI and token files in the temp directory before the child starts; the
            // child then only starts them again from the same directory.
            LocalPki made = LocalPki.create(dir);
            List<String> command = SoftHsmTestToken.childJvmCommand();
            command.add("-D" + PKI_DIR + "=" + dir.getAbsolutePath());
            // The child runs JUnitCore on this same class, so the flow tests run there while this
            // launcher test skips itself.
            command.add("org.junit.runner.JUnitCore");
            command.add(getClass().getName());
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("SOFTHSM2_CONF", made.getTokenConfig().getAbsolutePath());
            // The child's output goes straight to this JVM's console, so its failures show up
            // there.
            builder.inheritIO();
            // A non-zero exit code from JUnitCore means a flow test in the child failed.
            assertEquals("flow tests in the JVM with the token", 0, builder.start().waitFor());
        } finally {
            // Deletes the PKI directory even when the child fails, after it has exited.
            FileUtils.deleteQuietly(dir);
        }
    }

    @BeforeClass
    public static void startPki() throws Exception {
        // Outside the child JVM nothing is started, and pki stays null.
        if (isChildJvm()) {
            pki = LocalPki.start(new File(System.getProperty(PKI_DIR)));
            pki.installSystemProperties();
            // Clearing the factory instance lets the store manager be built again under the PKI's
            // system properties set just above.
            UniCertificateStoreManagerFactory.setInstance(null);
        }
    }

    @AfterClass
    public static void stopPki() {
        // Null unless the child JVM started the PKI.
        if (pki != null) {
            pki.stop();
        }
    }

    @After
    public void closeWhatIsLeft() throws Exception {
        // Iterates over a copy because Page.close removes itself from OPEN.
        for (Page page : new ArrayList<Page>(OPEN)) {
            page.close();
        }
        // dialogs a failed test left, and those their flow still opens
        for (int i = 0; i < 10; i++) {
            // Ten sweeps 100 ms apart, about one second, so a dialog that a flow opens after an
            // earlier sweep is disposed as well.
            onEdt(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof JDialog) {
                            w.dispose();
                        }
                    }
                }
            });
            Thread.sleep(100);
        }
    }

    // The jobs

    @Test
    public void certificateChoiceFiltersCancelsAndRefusesNonMatchingCertificates() throws Exception {
        // Each flow test starts this way, so it runs only in the child JVM where pki is set.
        Assume.assumeTrue(isChildJvm());
        X509Certificate qualified = pki.getSignerCertificate();
        X509Certificate plain = pki.getSigner2Certificate();

        // Qualified forced without change: only the qualified certificate, the filter fixed; cancel goes back.
        Properties p = parameters("XADES");
        p.setProperty("sign.qualifiedForced", "true");
        p.setProperty("sign.qualifiedForcedChangeAllowed", "false");
        Page page = new Page(p);
        page.startSigning();
        CertificateSelectionDialog dialog = awaitWindow(CertificateSelectionDialog.class);
        // With the qualified filter forced, exactly the qualified certificate is listed, in a
        // one-element list.
        assertEquals(list(qualified), listed(dialog));
        // The first check box found is taken as the qualified filter.
        JCheckBox filter = find(dialog, JCheckBox.class).get(0);
        assertTrue(filter.isSelected());
        assertFalse(filter.isEnabled());
        page.cancelChoice(dialog);
        // Cancelling returns to the data, so beforeDataRetrieving has been printed twice, once at
        // start and once after the cancel.
        page.awaitPrinted("page: beforeDataRetrieving()", 2);
        page.close();

        // Qualified forced with change allowed: the user may clear the filter and see both.
        p.setProperty("sign.qualifiedForcedChangeAllowed", "true");
        page = new Page(p);
        page.startSigning();
        dialog = awaitWindow(CertificateSelectionDialog.class);
        filter = find(dialog, JCheckBox.class).get(0);
        assertTrue(filter.isEnabled() && filter.isVisible());
        // Clearing the filter must widen the list to both certificates.
        click(filter);
        assertEquals(2, listed(dialog).size());
        assertTrue(listed(dialog).contains(plain));
        page.cancelChoice(dialog);
        page.close();

        // A signer role the certificate lacks, then a serial number and an issuer it does not have:
        // the program's message, and the choice again.
        String[][] refusals = {
            {"sign.signerRole", "roleName=Prezes", String.format(applet().getString(
                "SignerApplet.showPanel.CertificatePanel.signerRoleNotValid.message"), "Prezes")},
            {"sign.acceptedCertificate.serialNumber", "0x0102", applet().getString(
                "SignerApplet.showPanel.CertificatePanel.certificateNotAccepted.message")},
            {"sign.acceptedCertificate.issuer", "CN=Other CA,C=PL", applet().getString(
                "SignerApplet.showPanel.CertificatePanel.certificateNotAccepted.message")},
        };
        for (String[] refusal : refusals) {
            p = parameters("XADES");
            p.setProperty(refusal[0], refusal[1]);
            page = new Page(p);
            page.startSigning();
            // The non-qualified certificate fails each of the three rules.
            chooseCertificate(plain);
            JOptionPane pane = awaitOptionPane();
            // The message is compared with the bundle text, with the role name formatted in for
            // the role rule.
            assertEquals(refusal[2], pane.getMessage());
            dismiss(pane);
            dialog = awaitWindow(CertificateSelectionDialog.class);
            page.cancelChoice(dialog);
            // A refused certificate must never reach the PIN step; the page output is the
            // assertion message.
            assertFalse(page.printed(), page.printed().contains("page: beforePinEntering("));
            page.close();
        }

        // The matching serial number and issuer are accepted.
        p = parameters("XADES");
        // The serial as hex with a 0x prefix, e.g. serial 258 gives "0x102", the same form as the
        // refused "0x0102".
        p.setProperty("sign.acceptedCertificate.serialNumber", "0x" + plain.getSerialNumber().toString(16));
        // getName() gives the issuer in RFC 2253 form.
        p.setProperty("sign.acceptedCertificate.issuer", plain.getIssuerX500Principal().getName());
        page = new Page(p);
        page.startSigning();
        chooseCertificate(plain);
        page.awaitPrinted("page: beforePinEntering()");
        // Cancels at the PIN dialog; this case only needs the accepted certificate to reach it.
        click(button(awaitWindow(EnterPinDialog.class), messages().getString("Anuluj")));
        page.close();
    }

    @Test
    public void wrongOrCancelledPinReturnsToChoiceAndCachedPinIsNotAskedAgain() throws Exception {
        Assume.assumeTrue(isChildJvm());
        X509Certificate cert = pki.getSigner2Certificate();
        Properties p = parameters("ETSI");
        // Sets a PIN caching time, so a second signing with the same certificate does not ask for
        // the PIN.
        p.setProperty("sign.pinCachingTime", "5");
        Page page = new Page(p);
        page.startSigning();
        chooseCertificate(cert);
        // A wrong PIN; the token's PIN is 1234, as sign() enters.
        enterPin("9999");
        JErrorDialog error = awaitWindow(JErrorDialog.class);
        // The error dialog's text areas must contain the bundle's authorization error text.
        assertTrue(errorText(error), errorText(error).contains(applet().getString("SignerApplet.showPanel.PinPanel.authorizationError")));
        dispose(error);
        // The page is told of the wrong PIN, and the flow goes back to the certificate choice.
        page.awaitPrinted("page: afterIncorrectPinEntered(\"");
        // Cancel in the PIN dialog tells the page and goes back to the certificate choice.
        chooseCertificate(cert);
        EnterPinDialog pinDialog = awaitWindow(EnterPinDialog.class);
        // Presses every button except the default one, the button enterPin uses to submit.
        for (JButton button : find(pinDialog, JButton.class)) {
            if (button != pinDialog.getRootPane().getDefaultButton()) {
                click(button);
            }
        }
        page.awaitPrinted("page: afterPinEnteringCanceled()");
        chooseCertificate(cert);
        enterPin("1234");
        page.awaitPrinted("page: afterPinEntered()");
        page.awaitSigned();
        // Two items, so two signatures.
        assertEquals(2, page.signatures().length);

        // The PIN is kept in the context's streams under the certificate's serial number.
        InputStream kept = page.host.getStream(cert.getSerialNumber().toString());
        assertNotNull(kept);
        // The stream holds the PIN as plain UTF-8 text.
        assertEquals("1234", new String(kept.readAllBytes(), StandardCharsets.UTF_8));
        // Signing again within the time: the certificate is chosen, no PIN is asked.
        page.host.perform("sign");
        chooseCertificate(cert);
        page.awaitSigned();
        // Exactly one afterPinEntered over the whole output: the wrong PIN did not print it, and
        // the second signing never asked.
        assertEquals(1, page.count("page: afterPinEntered()"));
        page.close();
    }

    @Test
    public void signsEachFormatAndTypeAndGetSignsGivesSignaturesThatVerify() throws Exception {
        Assume.assumeTrue(isChildJvm());
        // The same two items that parameters sets, used here as the content the signatures must
        // cover.
        String[] texts = {"Order no. 17/2026\nThe buyer orders 3 items of product A.\n",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><invoice><number>FV/1/2026</number><total>123.00</total></invoice>"};
        // format, then the type of each item (a text, an XML document)
        String[][] runs = {
            {"ETSI", "IMPLICIT", "EXPLICIT"},
            {"ETSI_T", "EXPLICIT", "IMPLICIT"},
            {"XADES", "IMPLICIT", "ENVELOPED"},
            {"XADES", "EXPLICIT", "EXPLICIT"},
            {"XADES_T", "IMPLICIT", "ENVELOPED"},
            {"XADES_C", "EXPLICIT", "IMPLICIT"},
        };
        for (String[] run : runs) {
            Properties p = parameters(run[0]);
            p.setProperty("sign.type[0]", run[1]);
            p.setProperty("sign.type[1]", run[2]);
            Page page = sign(p, pki.getSignerCertificate());
            String[] signs = page.signatures();
            // The signature viewer is checked for one format only, before the page is closed.
            if (run[0].equals("XADES_T")) {
                assertEquals(pki.getSignerCertificate(), shownSigner(page));
            }
            page.close();
            // The format is the message, so a failure names the run.
            assertEquals(run[0], 2, signs.length);
            for (int i = 0; i < 2; i++) {
                byte[] sign = decode(signs[i]);
                byte[] data = texts[i].getBytes(StandardCharsets.UTF_8);
                String what = run[0] + " " + run[i + 1] + " item " + i;
                if (run[0].startsWith("ETSI")) {
                    // For EXPLICIT the data goes to openssl as detached content; otherwise null,
                    // and the content embedded in the signature is compared with the item.
                    verifyCms(what, sign, run[i + 1].equals("EXPLICIT") ? data : null, data);
                } else {
                    // A detached XML signature is given the item's data, the others get none; each
                    // document must hold exactly one signature.
                    assertEquals(what, 1, verifyXml(what, sign, run[i + 1].equals("EXPLICIT") ? new byte[][] {data} : new byte[0][]));
                }
            }
        }

        // S/MIME of a MIME message
        Properties p = parameters("SMIME");
        // S/MIME signs a single MIME message, so the second item is removed and one signature is
        // expected.
        p.remove("sign.data[1]");
        p.setProperty("sign.data[0]", "From: jan@example.org\r\nTo: anna@example.org\r\nSubject: Order\r\n"
            + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nOrder no. 17/2026\r\n");
        p.setProperty("sign.dataFileName[0]", "order.eml");
        p.setProperty("sign.data.contentType[0]", "message/rfc822");
        String[] signs = signWith(p, pki.getSigner2Certificate());
        assertEquals(1, signs.length);
        File eml = File.createTempFile("signed", ".eml");
        try {
            Files.write(eml.toPath(), decode(signs[0]));
            // openssl smime verifies the signed message against the local CA; success is read from
            // its output text.
            String output = openssl("smime", "-verify", "-CAfile", caFile().getPath(), "-purpose", "any", "-in", eml.getPath());
            assertTrue(output, output.contains("Verification successful"));
        } finally {
            eml.delete();
        }
    }

    @Test
    public void counterSignsAndSignsManyDataOnce() throws Exception {
        Assume.assumeTrue(isChildJvm());
        // A CAdES signature made by signer2, counter-signed by the qualified signer.
        Properties p = parameters("ETSI");
        // One item, so each signWith below returns a single signature at index 0.
        p.remove("sign.data[1]");
        byte[] data = "Order no. 17/2026".getBytes(StandardCharsets.UTF_8);
        p.setProperty("sign.data[0]", "Order no. 17/2026");
        // The first signature is made with signer2's key.
        byte[] cades = decode(signWith(p, pki.getSigner2Certificate())[0]);
        p.setProperty("sign.mode", "COUNTER_SIGN");
        // The item now carries the earlier signature in Base64, which this property declares.
        p.setProperty("sign.dataType.site.base64", "true");
        p.setProperty("sign.data[0]", Base64.getEncoder().encodeToString(cades));
        p.setProperty("sign.dataFileName[0]", "order.txt.sig");
        byte[] counter = decode(signWith(p, pki.getSignerCertificate())[0]);
        // The counter-signed result still carries the original content, so it is compared with the
        // plain text and no detached data is given.
        verifyCms("counter-signed CAdES", counter, null, data);
        // The first signer is signer2, and its counter-signature must verify with the qualified
        // signer's certificate.
        SignerInformation signer = new CMSSignedData(counter).getSignerInfos().getSigners().iterator().next();
        Collection<SignerInformation> counters = signer.getCounterSignatures().getSigners();
        assertEquals(1, counters.size());
        assertTrue(counters.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(pki.getSignerCertificate())));

        // A XAdES signature counter-signed: both signatures verify.
        p = parameters("XADES");
        p.remove("sign.data[1]");
        byte[] xades = decode(signWith(p, pki.getSigner2Certificate())[0]);
        p.setProperty("sign.mode", "COUNTER_SIGN");
        p.setProperty("sign.dataType.site.base64", "true");
        p.setProperty("sign.data[0]", Base64.getEncoder().encodeToString(xades));
        p.setProperty("sign.dataFileName[0]", "order.txt.xades");
        p.setProperty("sign.data.contentType[0]", "text/xml");
        byte[] counterXades = decode(signWith(p, pki.getSignerCertificate())[0]);
        // The counter-signed XAdES document must hold two ds:Signature elements, and both must
        // validate.
        assertEquals(2, verifyXml("counter-signed XAdES", counterXades));

        // One XAdES over both items, named by sign.oneSignForManyData.name.
        p = parameters("XADES");
        p.setProperty("sign.oneSignForManyData", "true");
        p.setProperty("sign.oneSignForManyData.name", "both");
        p.setProperty("sign.type", "EXPLICIT");
        p.setProperty("callback.class", "pl.pelritec.procertum.applet.callback.FileSaveCallback");
        File out = Files.createTempDirectory("onesign").toFile();
        p.setProperty("callback.path", out.getPath());
        p.setProperty("callback.askUserForPath", "false");
        // Only signatures are written, so the output directory must end up with a single file.
        p.setProperty("callback.onlySignatures", "true");
        p.setProperty("callback.override", "true");
        try {
            Page page = sign(p, pki.getSignerCertificate());
            String[] signs = page.signatures();
            assertEquals(2, signs.length);
            // With one signature for many items, getSigns gives the same signature for each item.
            assertEquals(signs[0], signs[1]);
            page.approve();
            // The file name comes from sign.oneSignForManyData.name plus the .xades extension.
            assertArrayEquals(new String[] {"both.xades"}, out.list());
            // Both detached references are resolved: the item ending in invoice.xml gets the
            // second array entry, any other the first.
            assertEquals(1, verifyXml("one XAdES for many data", Files.readAllBytes(new File(out, "both.xades").toPath()),
                p.getProperty("sign.data[0]").getBytes(StandardCharsets.UTF_8), p.getProperty("sign.data[1]").getBytes(StandardCharsets.UTF_8)));
        } finally {
            FileUtils.deleteQuietly(out);
        }
    }

    @Test
    public void approveHandsTheResultsToEachCallbackThenRedirects() throws Exception {
        Assume.assumeTrue(isChildJvm());
        // NullCallback: the hooks in the flow's order, then the redirect.
        Properties p = parameters("ETSI");
        p.setProperty("redirectURL", "http://127.0.0.1/done.html");
        Page page = sign(p, pki.getSigner2Certificate());
        assertEquals(pki.getSigner2Certificate(), shownSigner(page));
        page.approve();
        // The redirect is the last step of approve, printed by the host as showDocument.
        page.awaitPrinted("showDocument: http://127.0.0.1/done.html");
        String[] order = {"initApplet(", "beforeDataRetrieving(", "afterSuccessfulDataRetrieving(",
            "beforeCertificatesLoading(", "afterCertificatesLoading(", "beforeCertificateSelection(",
            "afterCertificateSelected(", "beforePinEntering(", "afterPinEntered(", "beforeSigning(",
            "afterSuccessfulSigning(", "afterSigning(", "beforeSignCallbackHandling(", "afterSignCallbackHandled(",
            "showDocument: "};
        String printed = page.printed();
        // Start of the search; each hook must be found at or after the previous hook's position.
        int at = 0;
        for (String call : order) {
            // Hook names are prefixed with "page: " as the page prints them; the redirect line is
            // searched as written.
            int next = printed.indexOf(call.endsWith("(") ? "page: " + call : call, at);
            assertTrue(call + " after " + at + " in\n" + printed, next >= 0);
            at = next;
        }
        page.close();

        // FileSaveCallback: signatures and data written to the path, an old file overridden.
        File dir = Files.createTempDirectory("saved").toFile();
        try {
            // A one-byte file already there under the signature's name; override must replace it
            // with the signature.
            Files.write(new File(dir, "order.txt.sig").toPath(), new byte[] {1});
            p = parameters("ETSI");
            p.setProperty("sign.type", "EXPLICIT");
            p.setProperty("callback.class", "pl.pelritec.procertum.applet.callback.FileSaveCallback");
            p.setProperty("callback.path", dir.getPath());
            p.setProperty("callback.askUserForPath", "false");
            p.setProperty("callback.override", "true");
            page = sign(p, pki.getSigner2Certificate());
            String[] signs = page.signatures();
            page.approve();
            page.awaitPrinted("page: afterSignCallbackHandled()");
            page.close();
            assertArrayEquals(decode(signs[0]), Files.readAllBytes(new File(dir, "order.txt.sig").toPath()));
            assertArrayEquals(decode(signs[1]), Files.readAllBytes(new File(dir, "invoice.xml.sig").toPath()));
            // The XML item is explicit, so its data is written beside its signature, byte for byte
            // the page's text.
            assertEquals(p.getProperty("sign.data[1]"), new String(Files.readAllBytes(new File(dir, "invoice.xml").toPath()), StandardCharsets.UTF_8));
        } finally {
            FileUtils.deleteQuietly(dir);
        }

        // HttpPostCallback: one zip of the signatures (and the data of detached ones) to a local server.
        final List<byte[]> posted = new ArrayList<byte[]>();
        // Port 0 lets the system pick a free port, which the callback URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The handler runs on the server's thread, so the list is only written under its
                // lock.
                synchronized (posted) {
                    posted.add(exchange.getRequestBody().readAllBytes());
                }
                // A length of -1 sends the 200 status with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            p = parameters("ETSI");
            p.setProperty("callback.class", "pl.pelritec.procertum.applet.callback.HttpPostCallback");
            p.setProperty("callback.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            page = sign(p, pki.getSigner2Certificate());
            String[] signs = page.signatures();
            page.approve();
            page.awaitPrinted("page: afterSignCallbackHandled()");
            page.close();
            assertEquals(1, posted.size());
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(posted.get(0)));
            List<String> names = new ArrayList<String>();
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
                byte[] content = zip.readAllBytes();
                // The n-th zip entry must equal the n-th signature, so the entries are in item
                // order.
                assertArrayEquals(e.getName(), decode(signs[names.size() - 1]), content);
            }
            // The zip holds exactly these two entries in this order.
            assertEquals(list("order.txt.sig", "invoice.xml.sig"), names);
        } finally {
            server.stop(0);
        }

        // JavaScriptCallback: the page function gets the signatures and data in Base64.
        p = parameters("ETSI");
        p.setProperty("callback.class", "pl.pelritec.procertum.applet.callback.JavaScriptCallback");
        p.setProperty("callback.function", "signed");
        p.setProperty("callback.base64", "true");
        page = sign(p, pki.getSigner2Certificate());
        String[] signs = page.signatures();
        page.approve();
        page.awaitPrinted("page: afterSignCallbackHandled()");
        page.close();
        // Checks a prefix of the JavaScript call: the signatures array in full, then the first
        // data item in Base64, up to where the second begins.
        String call = "page: signed([\"" + signs[0] + "\", \"" + signs[1] + "\"], [\""
            + Base64.getEncoder().encodeToString(p.getProperty("sign.data[0]").getBytes(StandardCharsets.UTF_8)) + "\", \"";
        assertTrue(page.printed(), page.printed().contains(call));
    }

    // Driving the applet

    private static Properties parameters(String format) {
        // Two items, a text and an XML document, signed with the local PKI's token and
        // time-stamping service, with NullCallback unless a test replaces it.
        Properties p = new Properties();
        p.setProperty("gui.locale", "en_GB");
        p.setProperty("sign.dataType", "SITE");
        p.setProperty("sign.data[0]", "Order no. 17/2026\nThe buyer orders 3 items of product A.\n");
        p.setProperty("sign.dataFileName[0]", "order.txt");
        p.setProperty("sign.data.contentType[0]", "text/plain");
        p.setProperty("sign.data[1]", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><invoice><number>FV/1/2026</number><total>123.00</total></invoice>");
        p.setProperty("sign.dataFileName[1]", "invoice.xml");
        p.setProperty("sign.data.contentType[1]", "text/xml");
        p.setProperty("sign.format", format);
        p.setProperty("sign.tsaAddress", pki.getTsaUrl());
        p.setProperty("sign.pkcs11.drivers", pki.getPkcs11Module());
        // Only the local driver is used, the token module given above, with no embedded drivers.
        p.setProperty("sign.pkcs11.useLocalDrivers", "true");
        p.setProperty("sign.pkcs11.useEmbedDrivers", "false");
        p.setProperty("callback.class", "pl.pelritec.procertum.applet.callback.NullCallback");
        p.setProperty("gui.initApplet", "initApplet");
        // Each hook is named after itself, so the output shows each step as "page: <hook>(".
        for (String hook : new String[] {"beforeDataRetrieving", "afterSuccessfulDataRetrieving", "afterFailedDataRetrieving",
            "beforeCertificatesLoading", "afterCertificatesLoading", "beforeCertificateSelection", "afterCertificateSelected",
            "afterCertificateSelectionCanceled", "beforePinEntering", "afterPinEntered", "afterIncorrectPinEntered",
            "afterPinEnteringCanceled", "beforeSigning", "afterSuccessfulSigning", "afterFailedSigning", "afterSigning",
            "onError", "beforeSignCallbackHandling", "afterSignCallbackHandled", "afterErrorWhileSignCallbackHandling"}) {
            p.setProperty("callback.javascript." + hook, hook);
        }
        return p;
    }

    /** Signs the items with the certificate and PIN 1234 and returns the page, ready to approve. */
    private static Page sign(Properties p, X509Certificate cert) throws Exception {
        Page page = new Page(p);
        page.startSigning();
        chooseCertificate(cert);
        // 1234 is the token PIN; the wrong-PIN test relies on 9999 being refused.
        enterPin("1234");
        page.awaitSigned();
        return page;
    }

    /** Signs and returns what getSigns gives, then closes the applet. */
    private static String[] signWith(Properties p, X509Certificate cert) throws Exception {
        Page page = sign(p, cert);
        String[] signs = page.signatures();
        page.close();
        return signs;
    }

    /** Opens the signature viewer ("Show signature") on the page's first result and returns the signer it shows. */
    private static X509Certificate shownSigner(Page page) throws Exception {
        // The first SignProgressPanel in the applet's component tree holds the results table and
        // the show button.
        final SignProgressPanel panel = find(page.applet.getRootPane(), SignProgressPanel.class).get(0);
        onEdt(new Runnable() {
            public void run() {
                JTable table = find(panel, JTable.class).get(0);
                // Selects the first row and sends a press on the table on the event thread, so the
                // row is chosen before the show button is pressed.
                table.getSelectionModel().setSelectionInterval(0, 0);
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false));
            }
        });
        click(button(panel, ResourceBundle.getBundle("pl/pelritec/procertum/applet/ui/Bundle").getString("SignProgressPanel.showSignButton.text")));
        SignatureDialog dialog = awaitWindow(SignatureDialog.class);
        List<SignatureTree> trees = find(dialog, SignatureTree.class);
        // The dialog is disposed before the count is checked, so a failed assertion leaves no
        // viewer open.
        dispose(dialog);
        assertEquals("the viewer's signature tree", 1, trees.size());
        // The certificate the tree has selected is taken as the signer the viewer shows.
        return trees.get(0).getSelectedCertificate();
    }

    private static class Page {
        /**
         * Receives everything the host prints for the page, as UTF-8 through an auto-flushing
         * PrintStream.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final AppletHost host;
        final SignerApplet applet = new SignerApplet();

        Page(Properties p) throws Exception {
            // Registered before the host opens, so closeWhatIsLeft closes the page even if opening
            // fails part way.
            OPEN.add(this);
            // The base URL is the current working directory.
            host = new AppletHost(applet, p, new File(".").toURI().toURL(), new PrintStream(out, true, "UTF-8"));
            host.open();
        }

        String printed() {
            // Copies the bytes under the stream's lock, as the host may be printing from another
            // thread.
            synchronized (out) {
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        int count(String s) {
            String printed = printed();
            int n = 0;
            // Counts matches moving one character past each, so overlapping matches count too.
            for (int i = printed.indexOf(s); i >= 0; i = printed.indexOf(s, i + 1)) {
                n++;
            }
            return n;
        }

        void awaitPrinted(String s) throws Exception {
            awaitPrinted(s, 1);
        }

        /**
         * Polls every 50 ms until s has appeared times times; an error dialog shown meanwhile
         * fails the test at once instead of waiting for the timeout.
         */
        void awaitPrinted(String s, int times) throws Exception {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (count(s) < times) {
                failOnErrorDialog();
                if (System.currentTimeMillis() > end) {
                    // The failure message carries the messages shown and the full page output.
                    fail("the page did not get " + s + " (" + times + "x), messages shown " + messagesShown() + ":\n" + printed());
                }
                Thread.sleep(50);
            }
        }

        /** Waits for the data, then calls the page's sign(). */
        void startSigning() throws Exception {
            awaitPrinted("page: afterSuccessfulDataRetrieving()");
            host.perform("sign");
        }

        /** Cancels the certificate choice: back to the data, which the page is told again. */
        void cancelChoice(CertificateSelectionDialog dialog) throws Exception {
            click(button(dialog, messages().getString("Anuluj")));
            awaitPrinted("page: afterCertificateSelectionCanceled()");
            // The second afterSuccessfulDataRetrieving shows the data were loaded again.
            awaitPrinted("page: afterSuccessfulDataRetrieving()", 2);
        }

        /** Waits for the signing to end, dismisses the message and checks it went well. */
        void awaitSigned() throws Exception {
            JOptionPane pane = awaitOptionPane();
            // The completion message must be the bundle's success text; the output is the failure
            // message.
            assertEquals(printed(), applet().getString("SignerApplet.showPanel.SingProgresPanel.InfoDialog.message"), pane.getMessage());
            dismiss(pane);
            // each signing tells the page beforeSigning first; afterSigning may come before or after the message
            awaitPrinted("page: afterSigning()", count("page: beforeSigning()"));
            assertTrue(printed(), printed().contains("page: afterSuccessfulSigning()"));
        }

        String[] signatures() {
            // The host returns the result of the page's getSigns call.
            return (String[]) host.perform("getSigns");
        }

        /** The page's approve() on its own thread, as the callbacks may show dialogs; waits for its end. */
        void approve() throws Exception {
            Thread approving = new Thread() {
                public void run() {
                    // perform blocks until approve returns, which is why it runs here and not on
                    // the test thread.
                    host.perform("approve");
                }
            };
            approving.start();
            long end = System.currentTimeMillis() + TIMEOUT;
            while (approving.isAlive()) {
                failOnErrorDialog();
                if (System.currentTimeMillis() > end) {
                    fail("approve() did not end:\n" + printed());
                }
                // join(50) returns when the thread ends or after 50 ms, so error dialogs are still
                // checked while approve runs.
                approving.join(50);
            }
        }

        void close() {
            OPEN.remove(this);
            host.close();
        }
    }

    private static ResourceBundle applet() {
        return ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");
    }

    private static ResourceBundle messages() {
        return ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    }

    private static void chooseCertificate(final X509Certificate cert) throws Exception {
        // Waits for the selection dialog, selects the certificate's row on the event thread, then
        // presses the default button.
        final CertificateSelectionDialog dialog = awaitWindow(CertificateSelectionDialog.class);
        onEdt(new Runnable() {
            public void run() {
                JTable table = find(dialog, JTable.class).get(0);
                CertificateStoreTableModel model = (CertificateStoreTableModel) table.getModel();
                for (int row = 0; row < model.getRowCount(); row++) {
                    // Rows are matched by certificate equality through the store table model.
                    if (cert.equals(model.getCertificateAt(row))) {
                        table.getSelectionModel().setSelectionInterval(row, row);
                        return;
                    }
                }
                // Thrown on the event thread; onEdt rethrows it on the test thread.
                fail("not listed: " + cert.getSubjectX500Principal());
            }
        });
        // Pressed later on the event thread, since the press may open a modal dialog.
        click(dialog.getRootPane().getDefaultButton());
    }

    private static List<X509Certificate> listed(final CertificateSelectionDialog dialog) throws Exception {
        final List<X509Certificate> certs = new ArrayList<X509Certificate>();
        onEdt(new Runnable() {
            public void run() {
                // Reads the rows on the event thread, in table order, as the model holds them.
                CertificateStoreTableModel model = (CertificateStoreTableModel) find(dialog, JTable.class).get(0).getModel();
                for (int row = 0; row < model.getRowCount(); row++) {
                    certs.add(model.getCertificateAt(row));
                }
            }
        });
        return certs;
    }

    private static void enterPin(final String pin) throws Exception {
        final EnterPinDialog dialog = awaitWindow(EnterPinDialog.class);
        onEdt(new Runnable() {
            public void run() {
                // The first password field found takes the PIN.
                find(dialog, JPasswordField.class).get(0).setText(pin);
            }
        });
        click(dialog.getRootPane().getDefaultButton());
    }

    private static void failOnErrorDialog() {
        for (Window w : Window.getWindows()) {
            // Any error dialog showing fails the test, after its text has been read and the dialog
            // closed.
            if (w instanceof JErrorDialog && w.isShowing()) {
                String text = errorText((JErrorDialog) w);
                dispose(w);
                fail("error shown: " + text);
            }
        }
    }

    /**
     * Messages of every option pane showing, used only in failure messages.
     */
    private static List<Object> messagesShown() {
        List<Object> messages = new ArrayList<Object>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                for (JOptionPane pane : find(w, JOptionPane.class)) {
                    messages.add(pane.getMessage());
                }
            }
        }
        return messages;
    }

    private static String errorText(JErrorDialog dialog) {
        StringBuilder sb = new StringBuilder();
        // The text of every text area in the dialog, one per line.
        for (JTextArea area : find(dialog, JTextArea.class)) {
            sb.append(area.getText()).append('\n');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
        // Polls every 50 ms for a showing window of the type until the timeout.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return (T) w;
                }
            }
            // While waiting for an error dialog itself, failing on it would stop the wait, so the
            // check is skipped.
            if (type != JErrorDialog.class) {
                failOnErrorDialog();
            }
            Thread.sleep(50);
        }
        StringBuilder pages = new StringBuilder();
        for (Page page : OPEN) {
            pages.append("\n").append(page.printed());
        }
        // The error names the window type and carries the messages shown and every open page's
        // output.
        throw new AssertionError("no " + type.getSimpleName() + " shown, messages " + messagesShown() + pages);
    }

    private static JOptionPane awaitOptionPane() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // The first showing dialog that contains an option pane; its first pane is
                // returned.
                if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
                    return find(w, JOptionPane.class).get(0);
                }
            }
            failOnErrorDialog();
            Thread.sleep(50);
        }
        throw new AssertionError("no message shown");
    }

    /** Closes a message later on the event thread (what follows it in the program may open another). */
    private static void dismiss(final JOptionPane pane) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Setting the value answers the option pane as OK, which closes its dialog.
                pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            }
        });
    }

    /** Disposes the window later on the event thread and waits until it is gone. */
    private static void dispose(final Window w) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                w.dispose();
            }
        });
        // Waits at most 200 times 10 ms, two seconds, for the window to stop showing.
        for (int i = 0; i < 200 && w.isShowing(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses the button later on the event thread: its action may open a modal dialog. */
    private static void click(final javax.swing.AbstractButton button) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // doClick runs on the event thread; a modal dialog it opens blocks there, not on
                // the test thread.
                button.doClick();
            }
        });
    }

    private static JButton button(Container c, String text) {
        // The first button whose text equals the given text exactly.
        for (JButton b : find(c, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Depth-first over the children, parent before its own descendants; the container itself is
     * never in the list.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static void onEdt(Runnable r) throws Exception {
        try {
            // Runs the code on the event thread and waits for it to end.
            SwingUtilities.invokeAndWait(r);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Rethrows an Error such as a failed assertion as it is, so the test reports it and
            // not the wrapper.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        List<T> l = new ArrayList<T>();
        for (T t : items) {
            l.add(t);
        }
        return l;
    }

    // Checking the signatures

    private static byte[] decode(String base64) {
        // The MIME decoder also accepts Base64 broken into lines.
        return Base64.getMimeDecoder().decode(base64);
    }

    private static File caFile() {
        // The CA certificate in PEM, from the PKI directory.
        return new File(pki.getDirectory(), "ca.pem");
    }

    private static String openssl(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add("openssl");
        for (String a : args) {
            command.add(a);
        }
        // Standard error is merged into the output, and the output is read in full before waitFor,
        // so a full pipe cannot block the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails with the command and its output.
        assertEquals(command + ": " + output, 0, process.waitFor());
        return output;
    }

    /** openssl cms -verify against the local CA; detached content is given, the signed content compared. */
    private static void verifyCms(String what, byte[] sign, byte[] detached, byte[] content) throws Exception {
        // Three temp files, deleted in all cases; the data file is created even when no detached
        // content is given.
        File in = File.createTempFile("sign", ".p7s");
        File data = File.createTempFile("data", ".bin");
        File out = File.createTempFile("content", ".bin");
        try {
            Files.write(in.toPath(), sign);
            // -binary keeps the content bytes unchanged, so the comparison with the item is exact;
            // -purpose any accepts the signer certificate for any use.
            List<String> args = new ArrayList<String>(list("cms", "-verify", "-binary", "-inform", "DER", "-in", in.getPath(),
                "-CAfile", caFile().getPath(), "-purpose", "any", "-out", out.getPath()));
            if (detached != null) {
                Files.write(data.toPath(), detached);
                args.add("-content");
                args.add(data.getPath());
            }
            openssl(args.toArray(new String[0]));
            assertArrayEquals(what, content, Files.readAllBytes(out.toPath()));
        } finally {
            in.delete();
            data.delete();
            out.delete();
        }
    }

    /**
     * Validates every ds:Signature of the document with the JDK's JSR-105 API (key from its X509Data);
     * a detached reference to a file is given the data. Returns how many there were.
     */
    private static int verifyXml(String what, byte[] xml, final byte[]... detached) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed to find ds:Signature by its namespace.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // Marks the Id attributes as DOM IDs, so same-document "#" references resolve.
        markIds(doc.getDocumentElement());
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // The JDK's DOM XML signature factory; its standard dereferencer handles every reference
        // not answered here.
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        final URIDereferencer standard = factory.getURIDereferencer();
        for (int i = 0; i < sigs.getLength(); i++) {
            // Each signature gets its own context, rooted at its own element.
            DOMValidateContext ctx = new DOMValidateContext(new X509KeySelector(), sigs.item(i));
            // the program signs with RSA-SHA1, which the JDK refuses under secure validation
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            ctx.setURIDereferencer(new URIDereferencer() {
                public Data dereference(URIReference ref, XMLCryptoContext context) throws javax.xml.crypto.URIReferenceException {
                    String uri = ref.getURI();
                    // A non-empty URI not starting with "#" is taken as a detached file.
                    if (uri != null && uri.length() > 0 && !uri.startsWith("#")) {
                        // the items in the order of the page: order.txt, invoice.xml
                        byte[] data = detached[uri.endsWith("invoice.xml") ? detached.length - 1 : 0];
                        return new OctetStreamData(new ByteArrayInputStream(data), uri, null);
                    }
                    return standard.dereference(ref, context);
                }
            });
            XMLSignature signature = factory.unmarshalXMLSignature(ctx);
            // Every signature found must validate; the return value is their count.
            assertTrue(what + ": signature " + i + " does not validate", signature.validate(ctx));
        }
        return sigs.getLength();
    }

    private static void markIds(Element e) {
        // Called recursively on every element; only attributes named exactly "Id" are marked.
        if (e.hasAttribute("Id")) {
            e.setIdAttribute("Id", true);
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                markIds((Element) children.item(i));
            }
        }
    }

    /**
     * Takes the key from the first certificate in the first X509Data holding one; that certificate
     * must be one of the PKI's two signer certificates.
     */
    private static class X509KeySelector extends KeySelector {
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws javax.xml.crypto.KeySelectorException {
            for (Object info : keyInfo.getContent()) {
                if (info instanceof X509Data) {
                    for (Object o : ((X509Data) info).getContent()) {
                        if (o instanceof X509Certificate) {
                            final Key key = ((X509Certificate) o).getPublicKey();
                            assertTrue(o.equals(pki.getSignerCertificate()) || o.equals(pki.getSigner2Certificate()));
                            return new KeySelectorResult() {
                                public Key getKey() {
                                    return key;
                                }
                            };
                        }
                    }
                }
            }
            // Thrown when no X509Data holds a certificate.
            throw new javax.xml.crypto.KeySelectorException("no certificate in KeyInfo");
        }
    }
}
