// Replacement of the absent toolkit class iaik.pkcs.pkcs11.Module, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;


/**
 * A PKCS#11 module (native library), used through the JDK's own PKCS#11 wrapper (see JdkPKCS11).
 * <p>
 * The JDK wrapper initializes a library when it first loads it and keeps one wrapper object per
 * path string. After {@link #finalize(Object)} the library is loaded again under an equivalent
 * path string (an absolute path with extra leading slashes), which yields a fresh wrapper object
 * that calls C_Initialize again. The state is shared by all Module objects of one library.
 */
public class Module {

    /** Load state of one library, keyed by the path or name it was opened with. */
    private static final class Library {
        JdkPKCS11 pkcs11;
        boolean initialized;
        int generation;
    }

    private static final Map<String, Library> libraries = new HashMap<String, Library>();

    protected String pkcs11ModulePath_;

    protected Module(String pkcs11ModulePath) {
        pkcs11ModulePath_ = pkcs11ModulePath;
    }

    /**
     * A module for the library at the path (or, without a directory part, the library name the
     * system loader searches for). Nothing is loaded until {@link #initialize(Object)}.
     */
    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        if (pkcs11ModulePath == null || pkcs11ModulePath.trim().length() == 0) {
            throw new IllegalArgumentException("pkcs11ModulePath is null or empty");
        }
        String path = libraryPath(pkcs11ModulePath);
        if (path.indexOf(File.separatorChar) >= 0 && !new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        return new Module(path);
    }

    /** Loads and initializes the library unless it is initialized already (used by PKCS11Connector). */
    public static JdkPKCS11 connect(String pkcs11ModulePath) throws IOException, TokenException {
        Module module = getInstance(pkcs11ModulePath);
        synchronized (libraries) {
            Library library = module.library();
            if (!library.initialized) {
                load(module.pkcs11ModulePath_, library, null);
            }
            return library.pkcs11;
        }
    }

    /**
     * Initializes the library (C_Initialize with no arguments; a String argument is passed as the
     * reserved parameter). Throws a PKCS11Exception with CKR_CRYPTOKI_ALREADY_INITIALIZED if it is
     * initialized already.
     */
    public void initialize(Object initArgs) throws TokenException {
        if (initArgs != null && !(initArgs instanceof String)) {
            throw new IllegalArgumentException("initArgs must be null or a String");
        }
        synchronized (libraries) {
            Library library = library();
            if (library.initialized) {
                throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED);
            }
            try {
                load(pkcs11ModulePath_, library, (String) initArgs);
            } catch (IOException ex) {
                throw new TokenException(ex);
            }
        }
    }

    /** Finalizes the library (C_Finalize); the reserved argument must be null. */
    public void finalize(Object reserved) throws TokenException {
        synchronized (libraries) {
            Library library = library();
            if (library.pkcs11 == null) {
                throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
            }
            try {
                library.pkcs11.C_Finalize(reserved);
            } finally {
                library.initialized = false;
            }
        }
    }

    /** The slots of this module, or only those with a token present. */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = getPKCS11().C_GetSlotList(tokenPresent);
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++) {
            slots[i] = new Slot(this, ids[i]);
        }
        return slots;
    }

    /** The JDK wrapper object through which the library is called. */
    public JdkPKCS11 getPKCS11() throws TokenException {
        synchronized (libraries) {
            Library library = library();
            if (library.pkcs11 == null || !library.initialized) {
                throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
            }
            return library.pkcs11;
        }
    }

    public String getPkcs11ModulePath() {
        return pkcs11ModulePath_;
    }

    public boolean equals(Object other) {
        return other instanceof Module && ((Module) other).pkcs11ModulePath_.equals(pkcs11ModulePath_);
    }

    public int hashCode() {
        return pkcs11ModulePath_.hashCode();
    }

    public String toString() {
        return "PKCS#11 module " + pkcs11ModulePath_;
    }

    private Library library() {
        Library library = libraries.get(pkcs11ModulePath_);
        if (library == null) {
            library = new Library();
            libraries.put(pkcs11ModulePath_, library);
        }
        return library;
    }

    private static void load(String path, Library library, String reserved) throws IOException, TokenException {
        String loadPath = path;
        if (library.generation > 0) {
            File file = new File(path);
            if (!file.isAbsolute()) {
                file = findLibrary(path);
                if (file == null) {
                    throw new TokenException("The module " + path + " was finalized and cannot be found by path to be"
                        + " initialized again");
                }
            }
            StringBuilder slashes = new StringBuilder();
            for (int i = 0; i < library.generation; i++) {
                slashes.append(File.separatorChar);
            }
            loadPath = slashes + file.getAbsolutePath();
        }
        library.pkcs11 = JdkPKCS11.getInstance(loadPath, reserved == null ? null : JdkPKCS11.newInitializeArgs(reserved));
        library.initialized = true;
        library.generation++;
    }

    /** A bare library name gets the platform's prefix and suffix (aetpkss1 -> libaetpkss1.so). */
    private static String libraryPath(String name) {
        String trimmed = name.trim();
        if (trimmed.indexOf('/') >= 0 || trimmed.indexOf('\\') >= 0 || trimmed.indexOf('.') >= 0) {
            return trimmed;
        }
        return System.mapLibraryName(trimmed);
    }

    private static File findLibrary(String name) {
        String[] pathLists = { System.getProperty("java.library.path"), System.getenv("LD_LIBRARY_PATH"),
            "/usr/local/lib:/usr/lib:/lib:/usr/lib64:/lib64" };
        for (int i = 0; i < pathLists.length; i++) {
            if (pathLists[i] == null) {
                continue;
            }
            String[] dirs = pathLists[i].split(File.pathSeparator);
            for (int j = 0; j < dirs.length; j++) {
                File file = new File(dirs[j], name);
                if (dirs[j].length() > 0 && file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }
}
