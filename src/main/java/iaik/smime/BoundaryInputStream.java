package iaik.smime;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;

/**   
 * This InputStream reads a bodypart from a (multipart) MIME message.
 */
class BoundaryInputStream extends FilterInputStream {
  
  private byte[] singleByteBuf;

  /**
   * Is this stream already closed?
   */
  private boolean closed;
  /**
   * Is the boundary (or EOF) of the stream reached?
   */
  private boolean boundaryReached;
  /**
   * Contains the line delimiter string.
   */
  private byte[] delimiter = BoundaryInputStream.CRLF;
  
  /**
   * Number of bytes in the pending buffer that still have to be delivered,
   * or 0 if there are none.
   */
  private int bufferEnd;
  
  /**
   *  The position of the next byte to be read from the buffer.
   */
  private int bufferPos;
  
  /**
   * Contains a pending MIME boundary
   */
  private byte[] pending;
  
  /**
   * Contains the boundary for this stream.
   */
  private byte[] boundary;
  
  
  private static final byte[] CRLF = {(byte)'\r', (byte)'\n'};
  private static final byte LF_BYTE = CRLF[1];
  private static final byte CR_BYTE = CRLF[0];
  
  private int readFromPending(byte[] dest, int offset, int length) throws IOException {
    // Bytes held back from a partial boundary match are delivered before anything new is read.
    int pendingRemaining = bufferEnd - bufferPos;
    int stillNeedToRead = 0;
    if (pendingRemaining > 0) {
      // The amount of data that will be read here is the smaller of the
      // remainder of the pending data and the remainder of the caller's
      // buffer.
      stillNeedToRead = Math.min(length, pendingRemaining);
      System.arraycopy(pending, bufferPos, dest, offset, stillNeedToRead);
      bufferPos += stillNeedToRead;
    }
    return stillNeedToRead;
  }
  
  public long skip(long length) throws IOException {
    if (closed) {
      return 0;
    }
    byte[] tmp_buf = new byte[2048];
    long toSkip = length;
    long retval = 0;
    int last = 0;
    while (toSkip > 0L) {
      last = read(tmp_buf, 0, (int)((toSkip > tmp_buf.length) ? tmp_buf.length : toSkip));
      if (last == -1) {
          // can't skip, we reached the EOF
          break;
      }
      toSkip -= last;
      retval += last;
    }
    return retval;

  }
  
  public synchronized void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    if (closed) {
      return -1;
    }
    int offset = off + readFromPending(b, off, len);
    // The end is clamped to the array length, so an oversized len cannot write past b.
    int end = Math.min(off + len, b.length);
    byte ch = -1; 
    if ((offset < end) && (!boundaryReached)) {
      ch = nextByte();
      while (!boundaryReached) {
        if (ch == CR_BYTE) {
          ch = nextByte(); 
          if (ch == LF_BYTE) {
            // A CRLF starts a possible boundary; pending holds the matched prefix, and bufferPos
            // marks where replay begins if the match later fails.
            this.pending[0] = CR_BYTE;
            this.pending[1] = LF_BYTE;
            ch = nextByte();
            bufferPos = 0;
            offset += matchBoundary(ch, b, offset, end-offset);
          } else {
            // A lone CR is placed at index 1 so that only the CR is replayed; the following byte
            // is then checked against the boundary from index 2.
            this.pending[1] = CR_BYTE;
            bufferPos = 1;
            offset += matchBoundary(ch, b, offset, end-offset);
          }
        } else if (ch == LF_BYTE) {
            // A bare LF is handled like a line break before the boundary, so LF-only input can
            // still end the part.
            this.pending[1] = LF_BYTE;
            ch = nextByte();
            bufferPos = 1;
            offset += matchBoundary(ch, b, offset, end-offset);
        } else {
            b[offset++] = ch;
        }
        if (boundaryReached || (offset >= end)) {
            break;
        }
        ch = nextByte();
      }
    }
    int retval = offset - off;
    // After the boundary is reached with no bytes copied, ch is not -1 and 0 is returned, not -1,
    // until a later call finds boundaryReached still set.
    if ((retval > 0) || (ch != -1)) {
      return retval;
    } else {
      return -1;
    }
  }
  
  public int read() throws IOException {
    if (closed) {
      return -1;
    }
    // only one byte reading supported => synchronise on the buffer
    synchronized (singleByteBuf) {
      int avail;
      // retry until a byte or EOF is returned
      while ((avail = read(singleByteBuf, 0, 1)) == 0);      
      // if one ore more bytes avaailable
      if (avail > 0) {
        avail = ((int)singleByteBuf[0]) & 0xff;
      }
      return avail;
    }

  }

  public boolean markSupported() {
      return false;
  }
  
  public void mark(int read_limit) {}


  
  private byte nextByte() throws IOException {
    byte newByte = -1;
    // When the pending replay has been used up, the byte left at pending[bufferEnd] (the first
    // byte that broke the match) is returned next, and the buffer state is reset.
    if (bufferPos == bufferEnd) {
      newByte = pending[bufferPos];
      bufferEnd = 0;
      bufferPos = 1;
    } else {
      int read = in.read();
      if (read == -1) {
        boundaryReached = true;
        // End of stream before the boundary is treated as an error instead of a normal end of
        // stream.
        throw new EOFException("Unexpetced EOF without reaching boundary!");
      }
      newByte = (byte)read;
    }
    return newByte;
  }

  public void close() throws IOException {
    closed = true;
    this.in.close();
    pending = null;
  }
  
  private int matchBoundary(byte ch, byte[] b, int offset, int lenth) throws IOException {
    int retval = 0;
    bufferEnd = 0;
    // read from inputstream until end reached or differs from matching bytes.
    int i;
    // Indexes 0 and 1 of boundary are the CRLF that the caller has already matched, so comparison
    // starts at index 2.
    for (i=2; i<boundary.length; i++){
      pending[i] = ch;
      if (ch == boundary[i]) {
        int tmp_ch = in.read();
        if (tmp_ch == -1) {
          boundaryReached = true;
          throw new EOFException("Unexpected EOF during reading boundary!");
        }
        ch = (byte)tmp_ch;
      } else {
        // ch matches no longer 
        bufferEnd = i;
        retval = readFromPending(b, offset, lenth);
        break;
      }
    }
    if (i == (boundary.length)) {
      // reads a boundary to the line end:
      ((LineInputStream)this.in).readLine();
      boundaryReached = true;
    }
    return retval;
  }
  
  /**
   * Constructs an InputStream that reads until the boundary (including the
   * CRLF before it) is detected.
   * @param in the wrapped line input stream
   * @param boundaryString the MIME boundary
   */
  public BoundaryInputStream(LineInputStream in, String boundaryString) {
    super(in);
    String tmp_boundary = "\r\n--" + boundaryString ;
    boundary = Util.toASCIIBytes(tmp_boundary);
    // Two extra slots give room for the mismatching byte at index boundary.length during replay.
    this.pending = new byte[this.boundary.length + 2];
    // bufferPos 1 with bufferEnd 0 means there is nothing pending to replay.
    this.bufferPos = 1;
    bufferEnd = 0;
    this.boundaryReached = false;
    this.singleByteBuf = new byte[1];
  }

}
