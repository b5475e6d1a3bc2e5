/*
 * Subclasses EncryptedContentInfoStream so package code can build one from a content type and
 * input stream and reach its cipher engine.
 */
package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.InputStreamCipherEngine;

import java.io.InputStream;

class EncryptedStreamWrapper extends EncryptedContentInfoStream {

  InputStreamCipherEngine getCipherEngine() {
    return (InputStreamCipherEngine)cipher_;
  }

  EncryptedStreamWrapper(ObjectID contentType, InputStream in) {
    super(contentType, in);
  }  
  
  
}
