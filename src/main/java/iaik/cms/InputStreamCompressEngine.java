package iaik.cms;

import java.io.InputStream;

/**
 * Interface representing objects that can compress data on demand.
 * Classes implementing this interface will present their compressed data in the form of an InputStream.
 * 
 *
 **/ 

public interface InputStreamCompressEngine {


  /** 
   * Get the compressed data of this CompressEngine as InputStream.
   * 
   * @return An InputStream providing access to the compressed data.
   */
  public InputStream getInputStream();

}
