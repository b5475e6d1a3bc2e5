// Replacement of the absent library class com.wapmx.nativeutils.jniloader.JniExtractor, written from its callers in this tree.
package com.wapmx.nativeutils.jniloader;

import java.io.File;
import java.io.IOException;

/**
 * Copies a native library shipped on the classpath to a file the system loader can open.
 */
public interface JniExtractor {

    /**
     * Extracts the library named libName (in the platform's naming, e.g. libfoo.so or foo.dll)
     * found on the classpath under the resource directory dir, and returns the extracted file. If
     * keep is false the file is deleted when the JVM exits.
     */
    public File extractJni(String dir, String libName, boolean keep) throws IOException;
}
