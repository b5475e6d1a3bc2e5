/*
 * Checks that building a SignatureDialog on bytes that hold no signature throws an
 * IllegalArgumentException whose cause is a PKIException. The dialog is built on the event
 * dispatch thread, and the test is skipped when no display is available.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.procertum.exception.PKIException;

/**
 * The signature viewer on data that hold no signature.
 */
public class SignatureDialogTest {

    @Test
    public void malformedSignatureIsReportedToTheCaller() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Carries the cause out of the Runnable. It stays null if no IllegalArgumentException is
        // thrown, and the assertion message then reads "null".
        final Throwable[] thrown = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    new SignatureDialog(new ByteArrayInputStream("no signature".getBytes(StandardCharsets.UTF_8)));
                } catch (IllegalArgumentException e) {
                    thrown[0] = e.getCause();
                }
            }
        });
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof PKIException);
    }
}
