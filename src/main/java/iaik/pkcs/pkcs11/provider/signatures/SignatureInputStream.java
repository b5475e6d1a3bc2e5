package iaik.pkcs.pkcs11.provider.signatures;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This class can be used as a filter-input-stream that transparently
 * updates (passes through data to) a signature engine for all
 * data accessed through it. When you are done with reading the
 * data you transferred from the input stream to the signature engine
 * into the signature engine, you can just call <code>Signature.sign()</code>
 * on the used signature engine. If you created the signature engine
 * passed to the class for a given algorithm the hash value computed
 * and the signature calculated are for this algorithm.
 */
public class SignatureInputStream
extends FilterInputStream
{

  /**
   * Wheter this object is switched in signature mode or not.
   */
  protected boolean on_ = true;

  /**
   * The signature engine this object updates during reads.
   */
  protected Signature signatureEngine_;

  /**
   * Whether this object has been closed.
   */
  protected boolean isClosed_;

  /**
   * Whether the end of the stream has already been reached.
   */
  protected boolean isAtEOF_;

  /**
   * The number of bytes passed through to the signature engine during reads.
   */
  protected int bytesProcessed_;

  /**
   * Whether to pass through the <code>close()</code> method to the stream
   * we filter or to just set a flag <code>isClosed_</code>.
   */
  protected boolean passThroughClose_;

  /**
   * Constructor with arguments.
   *
   * @param  data
   *         the stream whose read output is filtered through to
   *         the given signature engine.
   * @param  signatureEngine
   *         the signature engine to update when reads from this object are
   *         performed.
   * @param  passThroughClose
   *         if <code>true</code> the <code>close()</code> method will be
   *         passed through to the filtered input stream. Otherwise only
   *         a variable <code>isClosed_</code> will be set.
   */
  public SignatureInputStream
    (InputStream data, Signature signatureEngine, boolean passThroughClose)
  {
    super(data);
    // super(data) has already run at this point, but a null stream is still rejected before any
    // read.
    if (data == null) {
      throw new NullPointerException
        ("Argument \"data\" must not be null.");
    }
    this.setSignature(signatureEngine);
    passThroughClose_ = passThroughClose;
  }

  /**
   * Clear the bytes processed counter.
   *
   * @return  the previous counter value
   *          the number of bytes processed since creation or the last 
   *          call of <code>clearBytesProcessed()</code>.
   */
  public int clearBytesProcessed ()
  {
    int value = bytesProcessed_;
    bytesProcessed_ = 0;
    return value;
  }

  /**
   * Close this object for read operations. It might be
   * possible that this method call is passed through to the filtered input
   * stream and causes it to become closed so that read operations are also
   * no longer possible!
   *
   * @exception  IOException
   *         if an I/O error occurs.
   */
  public void close ()
  throws IOException
  {
    if (passThroughClose_) {
      // close only sets the flag and never blocks reads. Reads after close still reach the
      // underlying stream unless close is passed through.
      in.close();
    }
    isClosed_ = true;
  }

  /**
   * Returns the number of bytes processed by the signature engine via this
   * object so far.
   *
   * @return  the number of bytes passed through to the signature engine.
   */
  public int getBytesProcessed ()
  {
    return bytesProcessed_;
  }

  /**
   * Get the signature this object currently uses.
   *
   * @return  the signature this object currently uses.
   */
  public Signature getSignature ()
  {
    return signatureEngine_;
  }

  /**
   * Whether this object is switched in signature mode or not.
   *
   * @return  <code>true</code> if this object is in signature mode.
   */
  public boolean isOn ()
  {
    return on_;
  }

  /**
   * Is the filtered stream already at eof? When reading beyond the
   * eof the eof can only be detected when reading again (according
   * to convention of InputStreams).
   *
   * @return  <code>true</code> if the filtered input stream is already
   *          at eof.
   */
  public boolean isStreamAtEOF ()
  {
    return isAtEOF_;
  }

  /**
   * Is the filtered stream already closed?
   *
   * @return  <code>true</code> if the filtered input stream
   *          is already closed.
   */
  public boolean isStreamClosed ()
  {
    return isClosed_;
  }

  /**
   * Reads the next byte of data from this input stream. The value byte
   * is returned as an <code>int</code> in the range <code>0</code> to
   * <code>255</code>. If no byte is available because the end of the stream
   * has been reached, the value <code>-1</code> is returned. This method
   * blocks until input data is available, the end of the stream is detected,
   * or an exception is thrown.
   * <br>If the signature engine is in signature mode, the bytes read from this
   * object are passed on to the signature engine to update it.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read ()
  throws IOException
  {
    int b;
    try {
      b = in.read();
    }
    catch (EOFException ex) {
      isAtEOF_ = true;
      throw ex;
    }
    // Any negative value counts as end of stream, and nothing is passed to the signature engine.
    if (b <= -1) {
      isAtEOF_ = true;
    }
    else {
      // While switched off, bytes pass through without updating the engine and without being
      // counted.
      if (on_) {
       // execute update
        try {
          // The int from read() is cast to byte. For example, 200 becomes (byte)-56, the same bit
          // pattern the engine needs.
          signatureEngine_.update((byte)b);
          bytesProcessed_++;
        }
        catch (SignatureException ex) {
          throw new IOException
            ("Error updating signature engine: " + ex.toString());
        }
      }
    }
    return b;
  }

  /**
   * Reads some number of bytes from the input stream and stores them into
   * the buffer array b. The number of bytes actually read is returned as
   * an integer. This method blocks until input data is available, end of
   * file is detected, or an exception is thrown.
   * <br>If b is null, a NullPointerException is thrown. If the length of b
   * is zero, then no bytes are read and 0 is returned; otherwise, there is
   * an attempt to read at least one byte. If no byte is available because
   * the stream is at end of file, the value -1 is returned; otherwise, at
   * least one byte is read and stored into b.
   * <br>The first byte read is stored into element b[0], the next one into
   * b[1], and so on. The number of bytes read is, at most, equal to the length
   * of b. Let k be the number of bytes actually read; these bytes will be
   * stored in elements b[0] through b[k-1], leaving elements b[k] through
   * b[b.length-1] unaffected.
   * <br>If the first byte cannot be read for any reason other than the end of
   * the file, then an IOException is thrown.
   * In particular, an IOException is thrown if the input stream has been closed.
   *
   *  @param b the buffer into which the data is read.
   * @return     the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *             the stream has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read (byte[] b)
  throws IOException
  {
    // This routes through the three-argument read, so the bytes are also passed to the signature
    // engine.
    return this.read(b, 0, b.length);
  }

  /**
   * Reads up to len bytes of data from the input stream into an array of bytes.
   * An attempt is made to read as many as len bytes, but a smaller number may
   * be read. The number of bytes actually read is returned as an integer.
   * <br>This method blocks until input data is available, end of file is
   * detected, or an exception is thrown.
   * <br>If len is zero, then no bytes are read and 0 is returned; otherwise,
   * there is an attempt to read at least one byte. If no byte is available
   * because the stream is at end of file, the value -1 is returned;
   * otherwise, at least one byte is read and stored into b.
   * <br>The first byte read is stored into element b[off], the next one into
   * b[off+1], and so on. The number of bytes read is, at most, equal to len.
   * Let k be the number of bytes actually read; these bytes will be stored
   * in elements b[off] through b[off+k-1], leaving elements b[off+k] through
   * b[off+len-1] unaffected.
   * <br>In every case, elements b[0] through b[off] and elements b[off+len]
   * through b[b.length-1] are unaffected.
   * <br>If the first byte cannot be read for any reason other than end of file,
   * then an IOException is thrown. In particular, an IOException is thrown if
   * the input stream has been closed.
   * <br>The read(b) method for class InputStream has the same effect as:
   * <br><code>read(b, 0, b.length)</code>
   * <br>If b is null, a NullPointerException is thrown.
   * <br>If off is negative, or len is negative, or off+len is greater than
   * the length of the array b, then an IndexOutOfBoundsException is thrown.
   * <br>If the length of b is zero, then no bytes are read and 0 is returned;
   * otherwise, there is an attempt to read at least one byte. If no byte is
   * available because the stream is at end of file, the value -1 is returned;
   * otherwise, at least one byte is read and stored into b.
   *
   * @param data the buffer into which the data is read.
   * @param offset the start offset of the data.
   * @param length the maximum number of bytes read.
   * @return     the total number of bytes read into the buffer, or
   *             <code>-1</code> if there is no more data because the end of
   *             the stream has been reached.
   * @exception  IOException  if an I/O error occurs.
   */
  public int read (byte[] data, int offset, int length)
  throws IOException
  {
    int readCount;
    try {
      readCount = in.read(data, offset, length);
    }
    catch (EOFException ex) {
      isAtEOF_ = true;
      throw ex;
    }
    // A read count of 0, for example when length is 0, still calls update with zero bytes.
    if (readCount <= -1) {
      isAtEOF_ = true;
    }
    else {
      if (on_) {
        // execute update
        try {
          // Only the bytes actually read are used, starting at offset, not the whole requested
          // length.
          signatureEngine_.update(data, offset, readCount);
          // This is an int counter, so it wraps after 2^31-1 bytes. clearBytesProcessed resets it.
          bytesProcessed_ += readCount;
        }
        catch (SignatureException ex) {
          throw new IOException
            ("Error updating signature engine: " + ex.toString());
        }
      }
    }
    return readCount;
  }

  /**
   * Set whether this object is switched in signature mode or not.
   *
   * @param  on
   *         <code>true</code> if this object is to be switched in signature
   *         mode, <code>false</code> to switch it off.
   * @return the previous state.
   */
  public boolean setOn (boolean on)
  {
    boolean prev = on_;
    on_ = on;
    return prev;
  }

  /**
   * Set the signature engine to be used in this object.
   *
   * @param  signatureEngine
   *         The new value for the signature engine; must not be
   *         <code>null</code>.
   */
  public void setSignature (Signature signatureEngine)
  {
    if (signatureEngine == null) {
      throw new NullPointerException
        ("Argument \"signatureEngine\" must not be null.");
    }
    signatureEngine_ = signatureEngine;
  }

  /**
   * Returns a string representation of the object.
   *
   * @return     a string representation of the object.
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer(32);
    result.append(in.toString());
    result.append('|');
    result.append(signatureEngine_.toString());
    return result.toString();
  }

}
