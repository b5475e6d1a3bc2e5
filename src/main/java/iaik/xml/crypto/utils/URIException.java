/*
 * Checked exception for URI failures that stores its own cause for getCause; the cause-only
 * constructor reuses the cause's message.
 */
package iaik.xml.crypto.utils;

public class URIException extends Exception {

    @Override
    public Throwable getCause() {
        return cause_;
    }
  
    protected Throwable cause_;
  
    public URIException(Throwable cause) {
        super(cause!=null?cause.getMessage():null);
        cause_=cause;
    }
  
    public URIException(String message, Throwable cause) {
        super(message);
        cause_=cause;
    }
  
    public URIException(String message){
        super(message);
    }
  
    public URIException(){
        super();
    }
}
