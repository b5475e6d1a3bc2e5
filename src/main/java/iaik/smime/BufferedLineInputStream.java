package iaik.smime;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * This class is only used internally. It wraps an arbitrary InputStream into a
 * LineInputStream.
 *
 */

class BufferedLineInputStream extends LineInputStream {

  
  
  /**
   * The line delimiter (\r and \n or one of them).
   */
  private byte[] lineDelimiter;
  
  /**
   * The internal buffer.
   */
  private byte[] buffer;
  
  /**
   * The current read position of the buffer.
   */
  private int pos;
  
  /**
   * The number of the bytes stored in the buffer, that haven't been read.
   */
  private int bufferedCount;
  
  /**
   *  Is end of stream reached?
   */
  private boolean endOfStream;
  
  /**
   * Is is stream closed?
   */
  private boolean closed;
  
  /**
   * Is this an growable stream
   */
  private boolean growable;
  
  /**
   * The buffer postion where the part of the line in the buffer starts.
   */
  private int lineStart;
  
  /**
   * The length of the part of the line in the buffer.
   */
  private int lineLength;
  
  /**
   * The line feed character.
   */
  private static final int LF = '\n';
  
  /**
   * The carriage return character.
   */
  private static final int CR = '\r';
  
  private static final byte[] CR_BYTES = {(byte)CR};
  /**
   * The default buffer size.
   */
  private static final int DEFAULT_BUFFER_SIZE = 4096;
  
  private static final byte[] LF_BYTES = {(byte)LF};
  private static final byte[] CRLF = {(byte)CR, (byte)LF};

  
  public long skip(long n) throws IOException {
    if ((n <= 0) || closed) {
      return 0;
    }
    // Values above Integer.MAX_VALUE are clamped to it. At most the buffered bytes are
    // skipped, so the result can be smaller than n even before end of stream.
    int remaining = (n > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) n;
    if ((!endOfStream) && (bufferedCount <= 0)) {
      fillBuffer();
    }
    int result = 0;
    if (this.bufferedCount > 0) {
      result = (this.bufferedCount >= remaining) ? remaining : this.bufferedCount;
      this.pos += result;
      this.bufferedCount -= result;
    }
    return result;    
  }
  
  void setGrowable(boolean growable) {
    this.growable = growable;
  }
  
  public synchronized void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }
  
  /**
   * Reads the next line from the stream.
   * @return the line without the line termination characters or null, if this is the end of the stream.
   * 
   * @exception IOException
   */
  public String readLine() throws IOException {
    if(closed || (endOfStream && (bufferedCount == 0)))
        return null;
    // The delimiter is reset so that a line ending at end of stream reports null as its delimiter.
    this.lineDelimiter = null;
    int myPos = pos;
    int myEnd = 0;
    this.lineStart = myPos;
    this.lineLength = myEnd;

    int lineEndOffset = 0;

    byte delim;
    while (true) {
      if (myEnd == this.bufferedCount) {
        // fillBuffer may compact the buffer to index 0. Subtracting the removed count keeps myPos
        // pointing at the same line start; for example, with pos 100 and 100 bytes removed, myPos
        // becomes 0.
        myPos -= fillBuffer();
        // If nothing new arrived (end of stream, or a full buffer that may not grow), the partial
        // line is returned without a delimiter.
        if (myEnd == this.bufferedCount) {
          if ((myEnd == 0) && endOfStream) {
            return null;
          }
          break;
        }
      }
      if ((delim = buffer[myPos + myEnd]) == CR) {
        // A CR that is the last buffered byte needs one byte of look-ahead straight from the
        // wrapped stream, since the buffer cannot be refilled here without moving the line.
        if ((myEnd + 1) == this.bufferedCount) {
          lineEndOffset = 1;
          // A following LF is consumed from the wrapped stream and never enters the buffer, so
          // only the CR is counted in lineEndOffset.
          int next = this.in.read();
          if (next == -1) {
            this.lineDelimiter = CR_BYTES;
          } else if (next == LF) {
            this.lineDelimiter = CRLF;
          } else {
            ((PushbackInputStream)this.in).unread(next);
            this.lineDelimiter = CR_BYTES;
          }
        } else if (buffer[myPos + myEnd + 1] == LF) {
          this.lineDelimiter = CRLF;
          lineEndOffset = 2;
        } else {
          this.lineDelimiter = CR_BYTES;
          lineEndOffset = 1;
        }
        break;
      } else if (delim == LF) {
        this.lineDelimiter = LF_BYTES;
        lineEndOffset = 1;
        break;
      }  
      myEnd++;
    }
    String result = Util.toASCIIString(buffer, myPos, myEnd);
    // set the position to the char after the delimiter
    this.pos += (myEnd + lineEndOffset);
    this.bufferedCount -= (myEnd + lineEndOffset);
    this.lineStart = myPos;
    this.lineLength = myEnd;
    return result;
  }
  
  public int read(byte b[], int off, int len) throws IOException {
    if (closed) {
      return -1;
    }
    if ((!endOfStream) && (bufferedCount <= 0)) {
      fillBuffer();
    }
    if (this.bufferedCount > 0) {
      // Only already buffered bytes are returned; a short count does not mean end of stream.
      int cnt = (this.bufferedCount >= len) ? len : this.bufferedCount;
      System.arraycopy(this.buffer, this.pos, b, off, cnt);
      this.pos += cnt;
      this.bufferedCount -= cnt;
      return cnt;
    }
    return -1;
  }
  
  public int read() throws IOException {
    if (closed) {
      return -1;
    }
    int result = 0;
    if ((!endOfStream) && (bufferedCount <= 0)) {
      fillBuffer();
    }
    if (this.bufferedCount > 0) {
      result = ((int)buffer[pos]) & 0xff;
      this.pos++;
      this.bufferedCount--;
      return result;
    }
    return -1;
  }
  
  public boolean markSupported() {
    return false;
  }
  
  public void mark(int read_limit) {}
  

  /**
   * Get the part of the last read line that is in the internal buffer.
   * 
   * @return the buffer
   * 
   * @exception IOException
   */
  public byte[] getBuffer() throws IOException {
    if (closed) {
      return new byte[0];
    }

    // The copy covers only the line bytes; the delimiter is available separately through
    // getLineDelimiter.
    byte[] toReturn = new byte[lineLength];
    System.arraycopy(this.buffer, this.lineStart, toReturn, 0, this.lineLength);
    return toReturn;
  }

  public byte[] getLineDelimiter() {
    return this.lineDelimiter;
  }
  /**
   * Fill the buffer by reading the next chunk out of the wrapped stream.
   * 
   * @return the number of the bytes that have been removed from the buffer.
   * @throws IOException
   */
  private int fillBuffer() throws IOException {
    int removed = 0;
    if (endOfStream) {
      return 0;
    }
    int free = 0;
    if (this.bufferedCount == 0) {
      // With nothing left unread, the buffer is reset to position 0 and the old pos is reported as
      // removed, so that readLine can rebase its offsets.
      removed = this.pos;
      this.pos = 0;
      free = this.buffer.length;
    } else {
      free = this.buffer.length - (this.pos + this.bufferedCount);
      if (free == 0) {
        // A full buffer that starts at 0 holds a single unfinished line; it can only make room by
        // growing, otherwise 0 bytes are added.
        if (this.pos == 0) {
          if (!this.growable) {
            return 0;
          }
          // Grow by doubling the internal array.
          int len = this.buffer.length;
          // The buffer doubles in size, for example from 4096 to 8192, leaving 4096 bytes free
          // after the kept content.
          byte[] temp = new byte[2 * this.buffer.length];
          System.arraycopy(this.buffer, this.pos, temp, 0, len);
          this.buffer = temp;
          free = this.buffer.length - len;
        } else {
          removed = this.pos;
          // Unread bytes are moved to the front and pos is reported as removed, so callers
          // subtract it from their own buffer indexes.
          System.arraycopy(this.buffer, this.pos, this.buffer, 0, this.bufferedCount);
          free = this.buffer.length - this.bufferedCount;
          this.pos = 0;
        }
      }
    }
    // A read of 0 bytes leaves the state unchanged; only -1 marks end of stream.
    int bytesRead = this.in.read(this.buffer, 
        this.pos + this.bufferedCount, free);
    if (bytesRead == -1) {
      this.endOfStream = true;
    } else {
      this.bufferedCount += bytesRead;
    }
    return removed;
  }
  
  public void close() throws IOException {
    this.closed = true;
    this.bufferedCount = 0;
    this.buffer = null;
    this.in.close();
  }
  
  public int available() throws IOException {
    if (closed) {
      return 0;
    }
    int result = this.bufferedCount;
    if ((this.bufferedCount <= 0) && (!endOfStream)) {
      // Once the buffer is empty, the wrapped stream's estimate is reported instead.
      result = in.available();
    }
    return result;
  }

  
  // ---------------- constructor.
  
  /**
   * Creates an input stream with a default size for the buffer.
   * @param in The wrapped input stream.
   */
  public BufferedLineInputStream(InputStream in) {
    this(in, DEFAULT_BUFFER_SIZE);
  }
  
  /**
   * Creates an input stream with a specified buffer capacity.
   * @param in The wrapped input stream.
   * @param size The buffer capacity.
   */
  public BufferedLineInputStream(InputStream in, int size) {
    // The PushbackInputStream is required by the one-byte unread after a trailing CR in readLine.
    super(new PushbackInputStream(in));
    this.buffer = new byte[size];
    this.growable = true; // growable by default
  }
}
