// Stand-in for the user's smart card: a SoftHSM2 token (softhsm2-util, pkcs11-tool) holding the signers' keys and certificates.
package standin.pki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Creates &lt;dir&gt;/token (softhsm2.conf + tokens/) once: token label {@link #LABEL}, user PIN
 * {@link #USER_PIN}, SO PIN {@link #SO_PIN}; each signer's RSA key and certificate share a label
 * and CKA_ID. Use it with SOFTHSM2_CONF=&lt;dir&gt;/token/softhsm2.conf and {@link #MODULE}.
 */
public class SoftHsmToken {

    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String LABEL = "test";
    public static final String USER_PIN = "1234";
    public static final String SO_PIN = "5678";

    private final File tokenDir;
    private final File conf;

    SoftHsmToken(File dir) {
        this.tokenDir = new File(dir, "token");
        this.conf = new File(tokenDir, "softhsm2.conf");
    }

    public File getConfigFile() {
        return conf;
    }

    boolean exists() {
        File[] tokens = new File(tokenDir, "tokens").listFiles();
        return conf.isFile() && tokens != null && tokens.length > 0;
    }

    /**
     * Makes the token with the given objects: for each i, key file keyFiles[i] (PKCS#8 PEM) and
     * certificate certFiles[i] (DER) under label labels[i] and CKA_ID ids[i] (hex).
     */
    void create(String[] labels, String[] ids, File[] keyFiles, File[] certFiles) throws IOException {
        new File(tokenDir, "tokens").mkdirs();
        Writer w = new FileWriter(conf);
        try {
            w.write("directories.tokendir = " + new File(tokenDir, "tokens").getAbsolutePath() + "\n");
            w.write("objectstore.backend = file\n");
        } finally {
            w.close();
        }
        run("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--so-pin", SO_PIN, "--pin", USER_PIN);
        for (int i = 0; i < labels.length; i++) {
            run("softhsm2-util", "--import", keyFiles[i].getAbsolutePath(), "--token", LABEL, "--label", labels[i],
                "--id", ids[i], "--pin", USER_PIN);
            run("pkcs11-tool", "--module", MODULE, "--token-label", LABEL, "--login", "--pin", USER_PIN,
                "--write-object", certFiles[i].getAbsolutePath(), "--type", "cert", "--id", ids[i], "--label", labels[i]);
        }
    }

    private void run(String... cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("SOFTHSM2_CONF", conf.getAbsolutePath());
        pb.redirectErrorStream(true);
        File log = new File(tokenDir, "make-token.log");
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        int rc;
        try {
            rc = pb.start().waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (rc != 0) {
            throw new IOException("exit " + rc + " from " + Arrays.asList(cmd) + ", see " + log);
        }
    }
}
