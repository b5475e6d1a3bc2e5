package iaik.smime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

/**
 * A SharedByteArrayInputStream is a JavaMail conform ByteArrayInputStream.
 */
public class SharedByteArrayInputStream extends ByteArrayInputStream
implements SharedInputStream {

  /**
   * The offset specifying the location of the beginning of the data
   * this stream represents.
   */
  private int offset;

  // //////////////////////////////////////////////////////////////////
  // methods of SharedInputStream
  // //////////////////////////////////////////////////////////////////  
  /**
   * Returns a new SharedByteArrayInputStream that shares the underlying
   * buffer of this SharedByteArrayInputStream starting at byte start
   * offset (from here). If <code>end</code> equals -1 the new
   * SharedByteArrayInputStream represents the data up to the end
   * of this stream.
   *
   * @param start The start index of the bytes the new array input 
   * stream represents.
   * @param end The end index of the bytes the new array input stream
   * represents.
   * @return the shared array input stream with correct data portion.
   */
  public InputStream newStream(long start, long end) {
    // test consistency
    if (start < 0) {
      throw new IllegalArgumentException("start ("+start+
					 ") must not be negative!");
    }
    
    // get correct indices
    int newOffset = offset + (int)start;
    int length;
    if (end == -1) {
      length=(count-newOffset);
    } else {
      length=(int)(end-start);
    }
      
    return new SharedByteArrayInputStream(buf, newOffset, length);
  }

  /**
   * Returns the current position of this stream in terms of bytes
   * since the beginning of the stream's data.
   *
   * @return The current position of this stream in terms of bytes
   * since the beginning of the stream's data.
   */
  public long getPosition() {
    return pos-offset;
  }


  // //////////////////////////////////////////////////////////////////
  // constructors
  // //////////////////////////////////////////////////////////////////
  /**
   * Creates a <code>ByteArrayInputStream</code> that uses <code>ba</code>
   * as its buffer array. The buffer array is not copied. The initial value
   * of pos is set to offset and the initial value of count is the minimum
   * of offset+length and ba.length. The buffer's mark is set to the
   * specified offset.
   *
   * @param ba the input buffer.
   * @param offset the offset in the buffer of the first byte to read.
   * @param length the maximum number of bytes to read from the buffer.
   */
  public SharedByteArrayInputStream(byte[] ba, int offset, int length) {
    super(ba, offset, length);
    this.offset = offset;
  }
  
  /**
   * Same as <code>SharedByteArrayInputStream(ba, offset=0, ba.length)</code>.
   *
   * @param ba the input buffer.
   *
   * @see #SharedByteArrayInputStream(byte[], int, int)
   */
  public SharedByteArrayInputStream(byte[] ba) { 
    super(ba);
    offset = 0;
  } 
}
