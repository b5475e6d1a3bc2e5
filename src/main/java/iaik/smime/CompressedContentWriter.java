package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is only used internally for writing out a compressed content.
 */
class CompressedContentWriter extends CompressedDataStream {
  
  
  /**
   * Writes the CompressedData from the given input stream into the given
   * output stream.
   *
   * @param output the output stream 
   * 
   * @param blockSize the size of the content blocks when written as BER
   * encoded data.
   * 
   * @exception IOException if this data stream cannot be written out.
   */
  public void writeTo(OutputStream output, int blockSize) throws IOException {
    // The block size is stored in the field because the parameterless toASN1Object call below
    // reads it from there, not from an argument.
    this.blockSize_ = blockSize;
    try {
      DerCoder.encodeTo(this.toASN1Object(), output);
    } catch (CMSException cmsEx) {
      // CMSException is wrapped so that callers only have to handle IOException; only its text is
      // carried over.
      throw new IOException(cmsEx.toString());
    }
  }
  
  /**
   * Writes the CompressedData from the given input stream into the given
   * output stream.
   *
   * @param output the output stream 
   * 
   * @exception IOException if this data stream cannot be written out.
   */
  public void writeTo(OutputStream output) throws IOException {
    // A block size of 2048 bytes, the same value toASN1Object uses when a negative size is given.
    writeTo(output, 2048);
  }

  /**
    * Converts the CompressedDataStream object to an ASN.1 object so that is
    * can be saved in a file or transmitted over a network. The EncapsulatedContentInfo of 
    * the compressed data is written with indefinite length of blocks. 
    *
    * @param blockSize the size of the content blocks when written as BER
    * encoded data; a negative value selects 2048.
    * 
    * @return the ASN.1 representation of this object.
    * 
    * @exception CMSException if this data stream cannot be converted to ASN.1.
    */
   public ASN1Object toASN1Object(int blockSize) throws CMSException {
     this.blockSize_ = blockSize;
     // A negative size falls back to 2048; zero is passed on unchanged to the superclass encoder.
     if (this.blockSize_ < 0) {
       this.blockSize_ = 2048;
     }
     // The outer SEQUENCE is also built with indefinite length, so the whole structure can be
     // streamed in BER form.
     SEQUENCE result = new SEQUENCE(true);
     result.addComponent(this.getContentType());
     // The superclass encodes the compressed data itself in blocks of blockSize_; that result
     // becomes the explicit [0] content.
     ASN1Object eci = super.toASN1Object(this.blockSize_);
     CON_SPEC ecs = new CON_SPEC(0, eci);
     ecs.setIndefiniteLength(true);
     result.addComponent(ecs);
     return result;
   }
   
   void setCompressionAlgorithm(AlgorithmID compressionAlgorithmIdentifier) {
     // A clone is stored, so later changes to the caller's AlgorithmID do not affect this writer.
     // A null argument throws NullPointerException.
     this.compressionAlgorithm_ = 
       (AlgorithmID)compressionAlgorithmIdentifier.clone();
   }

  /**
   * Constructor for parsing a CompressedData.
   * 
   * @param in the input stream supplying the CompressedData
   * 
   * @exception CMSParsingException if the data could not parsed.
   * @exception IOException
   */ 
  CompressedContentWriter(InputStream in) throws CMSParsingException, IOException {
    super(in);
  }

  
  /**
   * Constructor for compressing content of type data.
   */
  CompressedContentWriter() {
    // Content being compressed is always tagged as plain CMS data.
    encapContentType_ = ObjectID.cms_data;
  }
  

}
