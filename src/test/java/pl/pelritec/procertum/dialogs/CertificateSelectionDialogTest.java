/*
 * Checks the qualified-only filter of CertificateSelectionDialog on two certificates that differ
 * only in key usage. One has only nonRepudiation and the other has digitalSignature with
 * keyEncipherment. The dialog is built and driven on the event dispatch thread through
 * invokeAndWait, and the test is skipped when no display is available.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * The qualified-only filter of the selection dialog, run through the table model and the
 * entries' qualification check (a certificate limited to non-repudiation counts as qualified).
 */
public class CertificateSelectionDialogTest {

    /**
     * The certificate is signed with its own 1024-bit key under the fixed issuer name of a test
     * CA. Its serial is the current time in milliseconds, and it is valid from one day back to one
     * day ahead. The key usage bits given are set as a critical extension.
     */
    private static X509Certificate certificate(String subject, int keyUsage) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,C=PL"),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), new X500Name(subject),
                keyPair.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Test
    public void qualifiedFilterLimitsTheSelectableCertificates() throws Exception {
        // Constructing a Swing dialog needs a display, so the test is skipped on a headless JVM
        // instead of failing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());

        final X509Certificate qualified = certificate("CN=Zofia Kwalifikowana,C=PL", KeyUsage.nonRepudiation);
        final X509Certificate plain = certificate("CN=Adam Zwykly,C=PL", KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        final List<CertificateEntry> entries = new ArrayList<CertificateEntry>();
        entries.add(new CertificateEntry(qualified, null));
        entries.add(new CertificateEntry(plain, null));

        // Holds the three selections made on the event dispatch thread. They are read only after
        // invokeAndWait has returned.
        final X509Certificate[] selected = new X509Certificate[3];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                CertificateSelectionDialog dialog = new CertificateSelectionDialog(null, false, entries, null);
                try {
                    // Both listed, sorted by name, and the first row is selected.
                    selected[0] = dialog.getCertificate();
                    // With the filter on, only the nonRepudiation certificate remains, so it
                    // becomes the selection. Turning the filter off puts the plain certificate,
                    // whose subject sorts first, back in the first row.
                    dialog.setFilterQualifiedCertificatesSelected(Boolean.TRUE);
                    selected[1] = dialog.getCertificate();
                    dialog.setFilterQualifiedCertificatesSelected(Boolean.FALSE);
                    selected[2] = dialog.getCertificate();
                } finally {
                    // Disposing in finally releases the window even if one of the calls throws.
                    dialog.dispose();
                }
            }
        });

        assertEquals(plain, selected[0]);
        assertEquals(qualified, selected[1]);
        assertEquals(plain, selected[2]);
    }
}
