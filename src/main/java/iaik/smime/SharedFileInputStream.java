package iaik.smime;

import iaik.DebugCMS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.SharedInputStream;

/**
 * A SharedFileInputStream can be used when a single file has to be
 * shared among multiple readers.  For example, part of a file being
 * be used as the content by multiple message objects.  Each part can
 * open a SharedFileInputStream on the same file but request different
 * segments of the file that contain their part's content.  These
 * SharedFileInputStreams will share the file descriptor of the
 * original open file, to avoid having to open and close the file
 * multiple times.
 * <p>
 * This class extends <code>BufferedInputStream</code> and reads from an
 * underlying <code>RandomAccessFile</code> based stream that supports
 * setting a mark at any position.<p>
 */
public class SharedFileInputStream extends BufferedInputStream
implements SharedInputStream {
  /** 
   * Reference to created children of this instance.
   */
  private Vector children;
  /** 
   * Reference to parent for created children.
   */
  private SharedFileInputStream parent;
  /** 
   * Offset of the next byte in file. 
   */
  private long position;

  /** 
   * The underlying stream that is read from.
   */
  private RandomAccessFileInputStream source = (RandomAccessFileInputStream) in;

  /** 
   * Start offset of this stream.
   */
  private long startOffset;
  /** 
   * End offset of this stream.
   */
  private long endOffset;

  /**
   * The file to read from.
   */
  private File file;

  /**
   * Indicates if the file shall be deleted upon finalization.
   */
  private boolean deleteOnFinalize;

  /**
   * Default buffer size (in bytes).
   */
  private static int defaultBufferSize = 2048;

  /**
   * Debug setting based on debug settings and local individual setting. 
   */
  private static boolean debugMode =
    DebugCMS.getDebugMode() && SharedFileInputStream.debugMode;

  /** 
   * Skips over and discards <code>n</code> bytes of data from this buffered
   * input stream. The <code>skip</code> method may, for a variety of reasons,
   * end up skipping over some smaller number of bytes, possibly 0. This may
   * result from any of a number of conditions; reaching end of file before
   * <code>n</code> bytes have been skipped is only one possibility. The actual
   * number of bytes skipped is returned. If <code>n</code> is negative, no
   * bytes are skipped.
   *   
   * @param n the number of bytes to be skipped.
   * @return  the actual number of bytes skipped.
   * @exception IOException  if an I/O error occurs.
   */
  public synchronized long skip(long n) throws IOException {
    if (this.source == null) {
      throw new IOException("Cannot skip data from already closed stream!");
    }
    long skipped = super.skip(n);
    if (skipped > 0) {
      this.position+=skipped;
    }
    return skipped;
  }

  /** 
   * Repositions the underlying stream to the last marked position and resets
   * pos and count, so that the next read() starts from the last position, if
   * set. If the mark has not been set this method fails silently.
   */
  public synchronized void reset() {
    if (this.source == null) {
      throw new RuntimeException("Cannot reset already closed stream!");
    }
    if (this.source.resetToMark(position)) {
      this.pos = 0;
      this.count = 0;
      this.position = this.source.getPosition();
    }
  }

  /** 
   * Reads <code>len</code> bytes from this byte-input stream into the
   * specified byte array, starting at the given offset.
   *   
   * @param b       destination buffer.
   * @param off     offset at which to start storing bytes.
   * @param len     maximum number of bytes to read.
   * @return the number of bytes read.
   *
   * @exception IOException if an I/O error occurs.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    if (this.source == null) {
      throw new IOException("Cannot read from already closed stream!");
    }
    int bytesRead = super.read(b, off, len);
    if (bytesRead > 0) {
      this.position+=bytesRead;
    }
    return bytesRead;
  }

  /** 
   * Reads the next byte of data from the input stream. The value byte is
   * returned as an <code>int</code> in the range 0 to 255.  If no byte is
   * available because the end of the stream has been reached, the value -1 is
   * returned.  This method blocks until input data is available, the end of
   * the stream is detected, or an exception is thrown.
   *   
   * @return    the next byte of data, or <code>-1</code> if the end of the
   *            stream is reached.
   * @exception IOException  if an I/O error occurs.
   */
  public synchronized int read() throws IOException {
    if (this.source == null) {
      throw new IOException("Cannot read from already closed stream!");
    }
    int result = super.read();
    if (result != -1) {
      this.position+=1;
    }
    return result;
  }


  /**
   * Returns a new SharedFileInputStream that shares the underlying
   * file of this SharedFileInputStream starting at byte start
   * offset (from here). If <code>end</code> equals -1 the new 
   * stream represents the data up to the end of this stream.
   *
   * @param start start offset
   * @param end end offset
   * @return the new shared stream.
   */
  public InputStream newStream(long start, long end) {
    if (source == null) {
      throw new RuntimeException("Cannot create new stream from already closed stream!");
    }
    // test consistency
    if (start < 0) {
      throw new IllegalArgumentException("start ("+start+
					 ") must not be negative!");
    }
    
    start += this.startOffset;
    if (end == -1) end = this.endOffset;
    else end += this.startOffset;
    try {
      return new SharedFileInputStream
	(this.source.getFile(), this.file, start, end, buf.length,
	      this.parent==null ? this : this.parent);
    } catch (Exception ex) {
      throw new RuntimeException("Error creating new shared stream: "+
				 ex.toString());
    }
  }

  /** 
   * Tests if this input stream supports the <code>mark</code> and
   * <code>reset</code> methods.
   * @return	always <code>true</code>.
   * @see        SharedFileInputStream#mark(int)
   * @see        SharedFileInputStream#reset()
   */
  public boolean markSupported() {
    return true;
  }

  /**
   * Marks the current position in the underlying stream.
   * @param readLimit passed to the underlying stream.
   * @see        SharedFileInputStream#reset()
   */
  public synchronized void mark(int readLimit) {
    if (source == null) {
      throw new RuntimeException("Cannot mark poition of already closed stream!");
    }
    this.source.setMark(this.position, readLimit);
  }


  // //////////////////////////////////////////////////////////////////
  // methods of SharedInputStream
  // //////////////////////////////////////////////////////////////////

  /**
   * Returns the current position of this stream in terms of bytes
   * since the beginning of the stream's data.
   *
   * @return The current position of this stream in terms of bytes
   * since the beginning of the stream's data.
   */
  public long getPosition() {
    return this.position - this.startOffset; 
  }


  /** 
   * Closes this input stream on garbage collection and deletes the file
   * if requested.
   */
  protected void finalize() throws Throwable {
    super.finalize();
    close();

    // delete the file automatically if requested
    if (file != null && deleteOnFinalize) {
      if (debugMode) {
	System.out.println("FINALIZATTION, DELETING "+file.getName());
      }
      try {
	if (file.exists()) {
	  boolean ret = file.delete();
	  if (debugMode) {
	    System.out.println(file.getName()+" deleted: "+ret);
	  }
	}
      } catch (Throwable ex) {
	if (debugMode) {
	  System.err.println("Error deleting file: "+file.getName());
	  ex.printStackTrace();
	}
      }
    } 
  }

  /** 
   * Sets whether the file is deleted on finalization.
   *
   * @param deleteOnFinalize if <code>true</code> we will delete the content
   * file on finalization.
   */
  void setDeleteOnFinalize(boolean deleteOnFinalize) {
    this.deleteOnFinalize = deleteOnFinalize;
  }

  /** 
   * Closes this input stream and releases any system resources associated with
   * the stream. Closing the root stream closes all its children as well.
   * 
   * @exception IOException  if an I/O error occurs.
   */
  public void close() throws IOException {
    if (source == null) {
      return;
    }
    if (this.parent == null) {
      // iterate over a copy, since each child removes itself from children on close
      Object[] kids = this.children.toArray();
      for (int i = 0; i < kids.length; i++) {
	try{
	  ((SharedFileInputStream)kids[i]).close();
	} catch (Exception ignore) {
	}
      }
      this.children.removeAllElements();
      this.source.closeStream(true);      
    } else {
      this.parent.children.removeElement(this);
      this.source.closeStream(false);          
    }
    source = null;
  }

  /** 
   * Returns a the number of bytes that can be read (or skipped over)
   * from this input stream without blocking by the next caller of a method
   * for this input stream.
   *
   * @return  the actual number of bytes available for reading.
   * @exception IOException  if an I/O error occurs.
   */
  public synchronized int available() throws IOException {
    if (source == null) {
      throw new IOException("Stream already closed!");
    }
    return super.available();
  }


  // //////////////////////////////////////////////////////////////////
  // constructors, helper
  // //////////////////////////////////////////////////////////////////

  private SharedFileInputStream(RandomAccessFile file, File f, long offset,
				long endOffset,
				int bufferSize,
				SharedFileInputStream parent)
    throws IOException {
    super(new RandomAccessFileInputStream(file, offset, endOffset), bufferSize);
    this.file        = f;
    this.position    = offset;
    this.startOffset = offset;
    this.endOffset   = this.source.getEnd();
    this.parent      = parent;
    // add me as child to parent
    this.parent.children.addElement(this);
  } 

  /**
   * Creates a new SharedFileInputStream reading the given file from its
   * beginning.
   *
   * @param file the file to read data from.
   * @param bufferSize the buffersize to use.
   */
  public SharedFileInputStream(File file, int bufferSize)
    throws IOException {
    
    super(new RandomAccessFileInputStream(file), bufferSize);
    this.position=0;
    this.startOffset = 0;
    this.endOffset = this.source.getEnd();
    this.file = file;
    if (debugMode) {
      System.out.println("Create shared file input stream for reading from "+
			 this.file.getName());
    }
    this.children    = new Vector();
  }

  /**
   * Creates a new SharedFileInputStream with the default buffer size.
   *
   * @param file the file to read data from.
   *
   * @see #SharedFileInputStream(File, int)
   */
  public SharedFileInputStream(File file)
    throws IOException {
    this(file, defaultBufferSize);
  }
}
