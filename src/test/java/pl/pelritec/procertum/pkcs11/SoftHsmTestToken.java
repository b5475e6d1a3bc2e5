package pl.pelritec.procertum.pkcs11;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SoftHSM2 token for PKCS#11 tests. SoftHSM reads its configuration from the SOFTHSM2_CONF
 * environment variable when the module is initialized, so the tests that use the token run in
 * a child JVM started with that variable: the test class calls runInChildJvm from a test that
 * runs only in the parent, and its token tests run only in the child (isChildJvm).
 */
public final class SoftHsmTestToken {

    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String PIN = "1234";

    private static final String CHILD_PROPERTY = "softhsm.test.dir";

    private SoftHsmTestToken() {
    }

    public static boolean isModuleAvailable() {
        return new File(MODULE).isFile();
    }

    /** True in the child JVM, which has the token's configuration. */
    public static boolean isChildJvm() {
        return System.getProperty(CHILD_PROPERTY) != null && System.getenv("SOFTHSM2_CONF") != null;
    }

    /** The directory of the token made by the parent (cert.der is the token's certificate). */
    public static File getTokenDir() {
        return new File(System.getProperty(CHILD_PROPERTY));
    }

    /** Makes a new token in a temporary directory and runs the test class against it in a child JVM. */
    public static void runInChildJvm(Class<?> testClass) throws Exception {
        File dir = Files.createTempDirectory("softhsm").toFile();
        String conf = makeToken(dir);

        List<String> command = childJvmCommand();
        command.add("-D" + CHILD_PROPERTY + "=" + dir.getAbsolutePath());
        command.add("org.junit.runner.JUnitCore");
        command.add(testClass.getName());
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("SOFTHSM2_CONF", conf);
        builder.inheritIO();
        Process process = builder.start();
        assertEquals("tests of " + testClass.getName() + " in the JVM with the token", 0, process.waitFor());
    }

    /**
     * The start of a command that runs a child JVM with this JVM's class path, the PKCS#11 wrapper
     * export and the PKI port and HTTP proxy settings; the caller adds its own settings and the main class.
     */
    public static List<String> childJvmCommand() {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("--add-exports");
        command.add("jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String key : new String[] {"standin.pki.port", "http.proxyHost", "http.proxyPort"}) {
            if (System.getProperty(key) != null) {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        return command;
    }

    private static String makeToken(File dir) throws IOException, InterruptedException {
        File script;
        URL url = SoftHsmTestToken.class.getResource("/softhsm/make-token.sh");
        if (url != null && "file".equals(url.getProtocol())) {
            script = new File(url.getPath());
        } else {
            script = new File("src/test/resources/softhsm/make-token.sh");
        }
        ProcessBuilder builder = new ProcessBuilder("sh", script.getAbsolutePath(), dir.getAbsolutePath());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        byte[] output = readAll(process);
        if (process.waitFor() != 0) {
            throw new IOException("make-token.sh failed: " + new String(output, "UTF-8"));
        }
        String[] lines = new String(output, "UTF-8").trim().split("\n");
        return lines[lines.length - 1].trim();
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = process.getInputStream().read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
