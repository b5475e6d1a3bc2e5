package iaik.smime;

import iaik.DebugCMS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

/**
 * This class holds parameters that may be modified through the S/MIME
 * framework.
 * 
 */
public class SMimeParameters {

  private static int maxBufSize;

  private static final int DEFAULT_MAX_BUF_SIZE = 64 * 1024;

  private static int tempFileCounter = 0;

  private static String tempDirectoryPath;

  private static String tempDirectory;

  /**
   * The name of the temp subdirectory. 
   */
  private static final String TEMP_SUBDIRECTORY_NAME = "iaiksmime";

  private static boolean checkForSMimeParts;

  private static Canonicalizer canonicalizer;

  /**
   * The content types in use; see useNewContentTypes(boolean).
   */
  static String pkcs10ContentType;

  static String pkcs7SignatureContentType;

  static String pkcs7MimeContentType;

  private static boolean newContentTypes = true;

  static {
    // default content types, canonicalizer, part check flag and buffer size:
    pkcs7MimeContentType = "pkcs7-mime";
    // These defaults match useNewContentTypes(true), so newContentTypes = true stays consistent
    // with them.
    pkcs7SignatureContentType = "application/pkcs7-signature";
    pkcs10ContentType = "pkcs10";
    canonicalizer = new DefaultCanonicalizer();
    checkForSMimeParts = true; // default
    maxBufSize = DEFAULT_MAX_BUF_SIZE;
  }

  private static boolean debugMode = DebugCMS.getDebugMode() && SMimeParameters.debugMode;

  // package-private methods and constructors
  
  /**
   * Check whether a temporary directory for storage of large signature blocks
   * has been set.
   * 
   * @return True, if a temp directory was set, false otherwise.
   */
  static boolean hasTempDirectory() {
    if (tempDirectory == null) {
      return false;
    } else {
      return true;
    }
  }

  // public methods
  
  /**
   * Set whether the new content types or the outdated "x-" content types
   * shall be used.
   * 
   * @param b
   *          setting this to true will use the new content types:
   *          <ul>
   *          <li>"pkcs10"</li>
   *          <li>"application/pkcs7-signature"</li>
   *          <li>"pkcs7-mime"</li>
   *          </ul>
   *          setting this to false will use the outdated content types:
   *          <ul>
   *          <li>"x-pkcs10"</li>
   *          <li>"application/x-pkcs7-signature"</li>
   *          <li>"x-pkcs7-mime"</li>
   *          </ul>
   */
  public synchronized static void useNewContentTypes(boolean b) {
    newContentTypes = b;
    if (b) {
      pkcs7MimeContentType = "pkcs7-mime";
      pkcs7SignatureContentType = "application/pkcs7-signature";
      pkcs10ContentType = "pkcs10";
    } else {
      pkcs7MimeContentType = "x-pkcs7-mime";
      pkcs7SignatureContentType = "application/x-pkcs7-signature";
      pkcs10ContentType = "x-pkcs10";
    }
  }

  /**
   * Sets up a directory where MimeHandlers can store temporary data from
   * encoded S/MIME messages. Temporary files are kept in the subdirectory
   * "iaiksmime" of the given directory.
   * 
   * @param directory
   *          The directory where to store the temporary data. If this is null,
   *          S/MIME streams will always be cached in memory.
   * @param maxBufSize
   *          The maximum number of bytes to hold in memory before writing to
   *          file cache. If this is not positive, the default of 64KB is used.
   */
  public synchronized static void setTempDirectory(String directory, int maxBufSize) {
    // The raw directory is kept for hasTempDirectory and getTempDirectory, while the files go into
    // the "iaiksmime" subdirectory.
    tempDirectory = directory;
    if (tempDirectory == null) {
      tempDirectoryPath = null;
    } else {
      tempDirectoryPath = tempDirectory + System.getProperty("file.separator") +
                          TEMP_SUBDIRECTORY_NAME;
    }
    // Zero or negative sizes fall back to 64 KB (64 * 1024 = 65536 bytes).
    if (maxBufSize <= 0) {
      SMimeParameters.maxBufSize = DEFAULT_MAX_BUF_SIZE;
    } else {
      SMimeParameters.maxBufSize = maxBufSize;
    }
  }

  /**
   * Set whether this SMimeMultipart implementation shall check for explicit
   * S/MIME parts when adding parts (useful behaviour) or not.
   * 
   * @param checkForSMimeParts
   *          Whether to check for S/MIME parts or not.
   */
  public synchronized static void setCheckForSMimeParts(boolean checkForSMimeParts) {
    SMimeParameters.checkForSMimeParts = checkForSMimeParts;
  }

  /**
   * Set the canonicalizer that shall be used when implicitly converting
   * contents to normalized CMS detached content form.
   * 
   * @param canonicalizer
   *          The canonicalizer to be used.
   */
  public synchronized static void setCanonicalizer(Canonicalizer canonicalizer) {
    SMimeParameters.canonicalizer = canonicalizer;
  }

  /**
   * Get the CryptoContent from a DataHandler.
   * 
   * @param dh
   *          The DataHandler the CryptoContent shall be extracted from.
   * @return The CryptoContent object from the DataHandler, or null, if the
   *         DataHandler does not contain any CryptoContent.
   */
  static CryptoContent getCryptoContent(DataHandler dh) {
    CryptoContent cryptoContent = null;
    if (dh != null) {
      // The content type is matched by substring, so both the pkcs7-mime type and, via the
      // substring, the x- variant are recognized when new types are on.
      String ctype = dh.getContentType().toLowerCase();
      if ((ctype.indexOf(pkcs7MimeContentType) != -1) || 
          (ctype.indexOf("multipart/signed") != -1)) {
        Object content = null;
        try {
          content = dh.getContent();
          if (content instanceof CryptoContent) {
            // we got crypto content
            cryptoContent = (CryptoContent)content;
          }
        } catch (Throwable ex) {
          // no crypto content available
        } finally {
          // The content is closed only when it is a plain InputStream; a CryptoContent is returned
          // open.
          if ((content != null) && (content instanceof InputStream)) {
            try {
              ((InputStream)content).close();
            } catch (IOException ex) {
              // ignore close failure
            }
          }
        }
      }
    }
    return cryptoContent;
  }
  
  // getter methods

  /**
   * Returns the current temporary directory for storage of large signature
   * blocks.
   * 
   * @return The current system-wide temp directory or null if none was set
   *         (S/MIME data will be stored in memory).
   */
  public synchronized static String getTempDirectory() {
    return tempDirectory;
  }

  /**
   * Returns whether the new content types or the outdated "x-" content types
   * are used.
   * 
   * @return newContentTypes true if the new content types are used:
   *         <ul>
   *         <li>"pkcs10"</li>
   *         <li>"application/pkcs7-signature"</li>
   *         <li>"pkcs7-mime"</li>
   *         </ul>
   *         false if the outdated content types are used:
   *         <ul>
   *         <li>"x-pkcs10"</li>
   *         <li>"application/x-pkcs7-signature"</li>
   *         <li>"x-pkcs7-mime"</li>
   *         </ul>
   */
  public synchronized static boolean getNewContentTypes() {
    return newContentTypes;
  }

  /**
   * Get the maximum number of bytes to hold in memory before writing to file
   * cache.
   * 
   * @return The maximum size of memory segments.
   */
  public synchronized static int getMaxBufSize() {
    return maxBufSize;
  }

  /**
   * Returns whether this SMimeMultipart implementation checks when adding parts
   * if these are explicit S/MIME parts (useful behaviour) or not.
   * 
   * @return Whether SMimeBodyPart checks are made or not.
   */
  public synchronized static boolean getCheckForSMimeParts() {
    return checkForSMimeParts;
  }

  /**
   * Get the canonicalizer that shall be used when implicitly converting
   * contents to normalized CMS detached content form.
   * 
   * @return The canonicalizer used by the SMimeParameters class.
   */
  public synchronized static Canonicalizer getCanonicalizer() {
    return canonicalizer;
  }

  /**
   * Delete the temp directory used for S/MIME operations (storage of temp
   * files).
   * 
   * @return True if successful, false otherwise.
   */
  public static boolean deleteTempDirectory() {
    // gc will collect the streams...
    System.gc();
    boolean cleanSucc = false;
    if (tempDirectoryPath != null) {
      File tempDir = new File(tempDirectoryPath);
      if (tempDir.exists()) {
        String dirPath = tempDir.getAbsolutePath().trim();
        if (!dirPath.endsWith(File.separator)) {
          dirPath = dirPath + File.separator;
        }
        // delete all files in temp directory:
        String[] tempFileNames = tempDir.list();
        if (tempFileNames != null) {
          for (int i = 0; i < tempFileNames.length; i++) {
            File item = new File(dirPath + tempFileNames[i]);
            if (item.exists()) {
              try {
                // A failed delete is ignored; the directory delete below then returns false
                // because the directory is not empty.
                item.delete();
              } catch (Throwable ex) {
                // maybe some other class is still holding a reference to a cached 
                // signature or encrypted stream...
              }
            }
          }
        }
        // temp directory should be empty now:
        try {
          // The result is false when no temp directory path is set, when the directory does not
          // exist, or when it still holds files.
          cleanSucc = tempDir.delete();
        } catch (Throwable ex) {
          cleanSucc = false;
        }
      }
    }
    return cleanSucc;
  }

  /**
   * Create a new temporary file in the temp directory defined by the parameter
   * set. This method shall be used to assert thread safety of temp file
   * capabilities.
   * 
   * @return The new temporary file, or null if no temp directory is set.
   * @exception IOException
   *              If the temp directory could not be created.
   */
  synchronized static File createTempFile() throws IOException {
    File tempFile = null;
    if (tempDirectoryPath != null) {
      File tempDir = new File(tempDirectoryPath);
      if (!tempDir.exists()) {
        if (!tempDir.mkdir()) {
          throw new IOException("Cannot create temp directory " + tempDirectory);
        }
      }
      // The file name combines the current time with a counter that only grows under the class
      // lock, so two calls in the same millisecond still get different names; the file itself is
      // not created here.
      tempFile = new File(tempDir, "msg" + System.currentTimeMillis() + 
        Integer.toString(++tempFileCounter) + ".dat");
    }
    return tempFile;
  }

  // package-private constructor
  
  /**
   * Only classes of this package may create SMimeParameters objects.
   */
  SMimeParameters() {
    
  }
  
}
