/*
 * Writes a mail part to an output stream on its own thread. Any write failure is stored for the
 * caller to fetch with getException instead of being thrown.
 */
package iaik.smime;

import iaik.DebugCMS;

import java.io.OutputStream;

import javax.mail.Part;

class MessagePipeWriter extends Thread {

  Exception exception;
  OutputStream stream;
  Part part;

  public void run() {
    try {
      part.writeTo(stream);
    }
    catch(Exception ex) {
      exception = ex;
      if(debugMode) 
	System.out.println("Writer exception: "+exception);
    }
    finally {
      // Runs even after a failed write, so the stream is always flushed and closed; errors from
      // closing are ignored.
      try {
	stream.flush();
	stream.close();
      }
      catch(Exception ex) {} 
    }
  }  

  public Exception getException() {
    return exception;
  }

  public MessagePipeWriter(Part part, OutputStream out) {
    super("MessagePipe");
    this.part = part;
    this.stream = out;
  }
  
  private static boolean debugMode = false; 
  
  static {
     // debugMode starts false, so this AND keeps it false whatever DebugCMS reports.
     debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  
}
