// Stand-in for the browser's Java plug-in and the web page holding the applet: parameters from a properties file, AppletStub/AppletContext, the page's JavaScript window, and page calls typed on standard input.
package standin.applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Runs an applet in a JFrame the way the plug-in did: {@code init}, {@code start}, and {@code stop},
 * {@code destroy} when the window closes. The applet's context is also the page's JavaScript window:
 * each page function the applet calls is printed with its arguments. Lines such as
 * {@code addFileToSign "/tmp/a b.pdf" a.pdf} call the applet's public methods as the page's script did.
 */
public class AppletHost extends JSObject implements AppletStub, AppletContext {

    public static final String APPLET_CLASS = "pl.pelritec.procertum.applet.SignerApplet";

    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Applet applet;
    private final Properties parameters;
    private final URL documentBase;
    private final PrintStream out;
    private final Map<String, byte[]> streams = new ConcurrentHashMap<String, byte[]>();
    private JFrame frame;
    private volatile boolean active;
    private boolean exitOnClose;

    public AppletHost(Applet applet, Properties parameters, URL documentBase, PrintStream out) {
        this.applet = applet;
        this.parameters = parameters;
        this.documentBase = documentBase;
        this.out = out;
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AppletHost <applet-parameters.properties>");
            System.exit(2);
        }
        File file = new File(args[0]).getAbsoluteFile();
        Properties parameters = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            parameters.load(reader);
        }
        Applet applet = (Applet) Class.forName(APPLET_CLASS).getDeclaredConstructor().newInstance();
        AppletHost host = new AppletHost(applet, parameters, file.getParentFile().toURI().toURL(), System.out);
        host.exitOnClose = true;
        host.open();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                host.close();
            } else if (line.trim().length() > 0) {
                host.perform(line);
            }
        }
        // End of input: the window stays until it is closed.
    }

    /** Shows the window, then calls init and start on this thread, as the plug-in's applet thread did. */
    public void open() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame = new JFrame(applet.getClass().getSimpleName() + " (applet host)");
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        new Thread(new Runnable() {
                            public void run() {
                                close();
                            }
                        }).start();
                    }
                });
                frame.getContentPane().add(applet);
                frame.pack();
                frame.setVisible(true);
            }
        });
        applet.init();
        applet.start();
        active = true;
    }

    /** Calls stop and destroy and closes the window (and the JVM when started from main). */
    public synchronized void close() {
        if (frame == null) {
            return;
        }
        active = false;
        try {
            applet.stop();
            applet.destroy();
        } finally {
            frame.dispose();
            frame = null;
            if (exitOnClose) {
                System.exit(0);
            }
        }
    }

    /** Calls the applet's public method named by the first word with the other words as arguments. */
    public Object perform(String line) {
        List<String> words = new ArrayList<String>();
        Matcher m = ARGUMENT.matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String name = words.remove(0);
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                try {
                    Object[] args = new Object[words.size()];
                    Class<?>[] types = method.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        args[i] = convert(words.get(i), types[i]);
                    }
                    Object result = method.invoke(applet, args);
                    print("= " + (method.getReturnType() == void.class ? "(void)" : format(result)));
                    return result;
                } catch (InvocationTargetException e) {
                    print("! " + name + " threw " + e.getCause());
                    return null;
                } catch (Exception e) {
                    print("! cannot call " + name + ": " + e);
                    return null;
                }
            }
        }
        print("! the applet has no public method " + name + " with " + words.size() + " argument(s)");
        return null;
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(word);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(word);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(word);
        }
        return word;
    }

    private static String format(Object o) {
        if (o == null) {
            return "null";
        } else if (o instanceof String) {
            return "\"" + o + "\"";
        } else if (o instanceof byte[]) {
            return "byte[" + ((byte[]) o).length + "]";
        } else if (o.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                sb.append(i > 0 ? ", " : "").append(format(Array.get(o, i)));
            }
            return sb.append("]").toString();
        } else if (o instanceof java.awt.Component) {
            return o.getClass().getName();
        }
        return String.valueOf(o);
    }

    private void print(String s) {
        synchronized (out) {
            out.println(s);
            out.flush();
        }
    }

    // The page's JavaScript window

    @Override
    public Object call(String methodName, Object... args) throws JSException {
        // Unlike a browser's JSObject, which runs the named page function and returns its result,
        // this stub only prints the call with its formatted arguments and always returns null.
        // Applet code that reads a value back from the page therefore gets null here.
        StringBuilder sb = new StringBuilder("page: " + methodName + "(");
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(format(args[i]));
        }
        print(sb.append(")").toString());
        return null;
    }

    @Override
    public Object eval(String s) throws JSException {
        // A browser's JSObject.eval runs the script on the page and returns its value; this stub
        // runs nothing and throws JSException for every script.
        throw new JSException("the stand-in page runs no script: " + s);
    }

    /**
     * In a browser these member and slot methods read, set or remove properties of the page's
     * window object; this stub has no members or slots, so each of the five methods below throws
     * JSException.
     */
    @Override
    public Object getMember(String name) throws JSException {
        throw new JSException("the stand-in page has no member " + name);
    }

    @Override
    public void setMember(String name, Object value) throws JSException {
        throw new JSException("the stand-in page has no member " + name);
    }

    @Override
    public void removeMember(String name) throws JSException {
        throw new JSException("the stand-in page has no member " + name);
    }

    @Override
    public Object getSlot(int index) throws JSException {
        throw new JSException("the stand-in page has no slot " + index);
    }

    @Override
    public void setSlot(int index, Object value) throws JSException {
        throw new JSException("the stand-in page has no slot " + index);
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        // Applet.getCodeBase is documented as the URL of the directory holding the applet. This
        // stub returns the code-source location of the applet's class instead, which names a jar
        // file when the class is loaded from one.
        return applet.getClass().getProtectionDomain().getCodeSource().getLocation();
    }

    public String getParameter(String name) {
        return parameters.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(final int width, final int height) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (frame != null) {
                    applet.setPreferredSize(new Dimension(width, height));
                    frame.pack();
                }
            }
        });
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // A browser's context finds any applet on the page by its name. This stub knows only its
        // one applet and returns it only when the "name" entry of the properties file matches.
        return name.equals(getParameter("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        // A browser asked to show a document loads the URL in its window; this stub only prints
        // the URL, and the overload below also prints the target.
        print("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
        print("showDocument: " + url + " in " + target);
    }

    public void showStatus(String status) {
        // The status text is printed to the output stream instead of being shown in a browser
        // status bar.
        print("status: " + status);
    }

    public void setStream(String key, InputStream stream) throws IOException {
        if (stream == null) {
            streams.remove(key);
        } else {
            streams.put(key, stream.readAllBytes());
        }
    }

    public InputStream getStream(String key) {
        byte[] data = streams.get(key);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public Iterator<String> getStreamKeys() {
        return new ArrayList<String>(streams.keySet()).iterator();
    }
}
