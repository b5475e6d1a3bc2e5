// Replacement of the absent library class com.wapmx.nativeutils.jniloader.DefaultJniExtractor, written from its callers in this tree.
package com.wapmx.nativeutils.jniloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Extracts a library from the classpath (e.g. META-INF/jni/libfoo.so) into a new temporary
 * directory, under its own file name.
 */
public class DefaultJniExtractor implements JniExtractor {

    public DefaultJniExtractor() {
    }

    public File extractJni(String dir, String libName, boolean keep) throws IOException {
        String fileName = System.mapLibraryName(libName);
        String prefix = dir == null ? "" : dir;
        if (prefix.length() > 0 && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        if (prefix.startsWith("/")) {
            prefix = prefix.substring(1);
        }
        String resource = prefix + fileName;
        URL url = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            url = contextLoader.getResource(resource);
        }
        if (url == null) {
            url = DefaultJniExtractor.class.getClassLoader() != null
                ? DefaultJniExtractor.class.getClassLoader().getResource(resource)
                : ClassLoader.getSystemResource(resource);
        }
        if (url == null) {
            throw new FileNotFoundException("Library " + resource + " not found on the classpath");
        }
        File tempDir = File.createTempFile("jni", "");
        if (!tempDir.delete() || !tempDir.mkdir()) {
            throw new IOException("Cannot create the directory " + tempDir);
        }
        File file = new File(tempDir, fileName);
        if (!keep) {
            // registered first so the file, deleted first, goes before its directory
            tempDir.deleteOnExit();
            file.deleteOnExit();
        }
        InputStream in = url.openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        file.setExecutable(true);
        return file;
    }
}
