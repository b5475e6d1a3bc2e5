/*
 * Holds an optional header set and reports, through each update method's return value, whether
 * replacing the set or changing its Content-Transfer-Encoding changed anything.
 */
package iaik.smime;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

class TransferEncodingHeaders {

  private InternetHeaders headers;
  
  /**
   * Null or empty input clears the set, returning true only if one existed.
   */
  boolean updateHeaders(Header[] hs) {
    boolean result = false;
    if((hs != null)&&(hs.length > 0)) {
      headers = new InternetHeaders();
      int len = hs.length;
      for(int i = 0; i < len; i++) 
	headers.addHeader(hs[i].getName(), hs[i].getValue());
      result = true;
    }
    else {
      if(headers != null) {
	headers = null;
	result = true;
      }  
    }  
    return result;
  } 
  
  void setHeaders(InternetHeaders hs) {
    headers = hs;
  }  

  boolean setTransferEncoding(String encoding) {
    boolean ret = false;
    if(headers != null) {
      String[] hs = headers.getHeader("Content-Transfer-Encoding");
      if(hs == null) {
	if(encoding != null) {
	  headers.setHeader("Content-Transfer-Encoding", encoding);
	  ret = true;
	}  
      }
      else {
	// With one existing value, only a case-insensitive difference counts as a change. For example,
	// "base64" over "BASE64" returns false, yet the header is still rewritten.
	if(hs.length == 1) {
	  if(encoding != null) {
	    if(!encoding.equalsIgnoreCase(hs[0]))
	      ret = true;
	    headers.setHeader("Content-Transfer-Encoding", encoding);
	  } 
	  else {
	    headers.removeHeader("Content-Transfer-Encoding");
	    ret = true;
	  }
	}
	else {
	  // Several values are always collapsed to one or removed, so this always counts as a change.
	  ret = true;
	  if(encoding != null) {
	    headers.setHeader("Content-Transfer-Encoding", encoding);
	  }
	  else
	     headers.removeHeader("Content-Transfer-Encoding");
	}
      }
    }  
    else {
      // With no headers yet, a non-null encoding creates a new set holding just this header.
      if(encoding != null) {
	headers = new InternetHeaders();
	headers.setHeader("Content-Transfer-Encoding", encoding);
	ret = true;
      } 
    }
    return ret;
  }  
  
  InternetHeaders getHeaders() {
    return headers;
  }  
  
}
