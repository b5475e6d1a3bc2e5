package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class RandomAccessFileInputStream extends InputStream {

     private RandomAccessFile file;
     private long fileLength;

    /** End position (exclusive) of the readable range of the file. */
    private long end;

    /** File position of the next byte to be read. */
    private long position; 
        
    /** Position in the stream from where we can reset to mark. */
    private long markPosition;

    /** Position up to which a reset to the mark is allowed. */
    private long markLimit;

    /** Start of stream. */
    private long start;

    private boolean closed;

    /**
     * Skips up to n bytes by reading them in chunks.
     */
    public synchronized long skip(long n) throws IOException {   
	long namt = 0;       
	if (n <= 0 || remaining() <= 0)
	  return namt;

	int bufferSize = 2048;
	byte[] b = new byte[bufferSize];
	int nCopy = 0;

	while (namt < n) {
	  // Figure out how many bytes to read on this pass
	  nCopy = (int)(n - namt < bufferSize ? n - namt : bufferSize);
	  nCopy = read(b, 0, nCopy);

	  if (nCopy == -1) return namt;	// EOF
	  namt += nCopy;		
	}
	return namt;
   }

    /**
     * Resets the stream to the marked position if the current position
     * does not exceed the mark limit.
     */
    public synchronized void reset() { 
	resetToMark(position);
    }

    /**
     * Reads bytes into an array.  If the stream is already closed, an
     * IOException is thrown.
     *
     * @param buf    Destination buffer
     * @param off    Offset at which to start storing bytes
     * @param len    Maximum number of bytes to read
     * @return       Number of bytes read, or -1 if the end of the
     *               stream has been reached
     */
    public synchronized int read(byte buf[], int off, int len)
	 throws IOException
    {
      
      int charsRead = -1;

	if (len <= 0)
	    return 0;

      int av = available();

      if(av > 0) {
	
      av = Math.min(av, len);

      file.seek(position);
      charsRead = file.read(buf, off, av);
      position += charsRead;
      }	
      return charsRead;
    }
    
    /**
     * Reads next byte from the stream.
     *
     * @return Byte read from the stream, or <code>-1</code> if the end of the
     *         stream has been reached
     */
    public synchronized int read() throws IOException {
      
     int charRead = -1;	
      
     if(remaining() > 0) {
       file.seek(position);
       charRead = file.read();
       if(charRead != -1) 
     	 position++;
     }
     return charRead;	 
    }

    public boolean markSupported() {
	return true;
    }

    synchronized void setMark(long absSeek, long readAheadLimit)  {
	if(absSeek  < 0) 
	  throw new IllegalArgumentException("Mark position must be >= 0");
	else if(absSeek > fileLength) 
	  throw new IllegalArgumentException("Mark position must be < file size");	
	markPosition = absSeek;
	markLimit = end; // set to end of stream
	if(readAheadLimit >= 0) {
	  markLimit = Math.min(absSeek+readAheadLimit, end);
	}
    }

    /**
     *
     * The readAheadLimit parameter indicates how much to read ahead with the mark
     * position.  You need to call mark again to get further then the readAheadLimit
     */
    public synchronized void mark(int readAheadLimit) {
      setMark(position, readAheadLimit);
    }

    long getStart() {
      return start;
    }  

    long getPosition() {
      return position;
    }
    
    RandomAccessFile getFile() {
      return file;
    }  

    long getEnd() {
      return end;
    }  

    synchronized boolean resetToMark(long position) {
	if(position <= markLimit) {
	  this.position = markPosition;
	  return true;
	}  
	return false;  
    }  

    void closeStream(boolean closeFile) throws IOException {
      if(closeFile) {
	if(file != null)
	  file.close();
      }
      closed = true;
    }  
    /**
     * Closes the stream and releases any system resources 
     * associated with it. The underlying File is closed as well.
     */
    public void close() throws IOException {
      closeStream(true);
    }

    /**
     * Returns the number of bytes between the current position 
     * and the end position of the InputStream. 
     *
     * @return The number of bytes that can be read from this InputStream.
     */
    public synchronized int available() throws IOException {
      return (int)Math.min(remaining(), Integer.MAX_VALUE);
    }

    private synchronized long remaining() throws IOException {
      long remainingStream = 0; 
      if(!closed)
	remainingStream = end - position;
      else  
	throw new IOException("Stream already closed!");
      return remainingStream;
    }  

    public RandomAccessFileInputStream(RandomAccessFile file, long offset, long end)
	throws IOException
    {
      if(file == null)
	throw new NullPointerException("File must not be null!");
      fileLength = file.length();
      start = (offset < 0) ? 0 : offset;
      if(start > fileLength)
	start = fileLength;
      position = offset;
      markPosition = offset;
      this.end = (fileLength > end) ? end : fileLength;
      if(this.end < 0)
	this.end = fileLength;
      markLimit = this.end;
      this.file = file;	
      closed = false;
    }

 /**
  * Creates a RandomAccessFileInputStream that reads the whole given file.
  */
  public RandomAccessFileInputStream(File file) throws IOException {
    this(new RandomAccessFile(file,"r"),0, -1);
  }  

}
