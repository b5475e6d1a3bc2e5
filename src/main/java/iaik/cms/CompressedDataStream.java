package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Class representing CompressedData in the streaming version.
 */
public class CompressedDataStream
  implements ContentStream {

  /** The security provider used for compressing etc.
   */
  SecurityProvider securityProvider;

  /** Data input stream mode.
   */
  int inputMode;

  /** Mode currently set for this way of processing.
   *
   * @see #EXPLICIT
   * @see #IMPLICIT
   */
  int mode;

  /** Input stream.
   */
  protected InputStream inputStream_;

  /** The version number.
   */
  protected int version_ = 0;

  /** Encapsulated content type.
   */
  protected ObjectID encapContentType_;

  /** Object ID of content.
   */
  public static final ObjectID contentType = ContentInfoStream.compressedDataContentType;

  /** The encapsulated content info.
   */
  EncapsulatedContentInfoStream encapContentInfo;

  /** The compression algorithm to use. */
  protected AlgorithmID compressionAlgorithm_;

  /** Block size.
   */
  protected int blockSize_;

  /** Mode value for explicitly encapsulated content.
   */
  public static final int EXPLICIT = 2;

  /** Mode value for implicitly encapsulated content.
   */
  public static final int IMPLICIT = 1;

  /**
   * Built lazily; once set, inputStream_ has been replaced by the engine's stream.
   */
  private InputStreamCompressEngine compressEngine;

  /** Debug mode switch.
   */
   private static boolean debug =  DebugCMS.getDebugMode() && CompressedDataStream.debug;

  /** DER input.
   */
  DerInputStream derInput;

  /**
   * Writes the DER encoding of this ContentInfo using the specified block size.
   *
   * @param out The OutputStream to write to.
   * @param blockSize The block size which shall be used for decomposition.
   */
  public void writeTo(OutputStream out, int blockSize) throws IOException {

    try{
      // CMSException is rethrown as IOException so the method matches the ContentStream signature.
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    }
    catch(CMSException ex){throw new IOException(ex.toString()); }
  }

  /**
   * Writes the DER encoding of this ContentInfo using the block size set for
   * this compressed data content or default value.
   *
   * @param out The OutputStream to write to.
   */
  public void writeTo(OutputStream out) throws IOException{
    try{
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch(CMSException ex){throw new IOException(ex.toString()); }
  }

  /**
   * Returns a string representation of this class.
   * @param withContent not used.
   */
  public String toString(boolean withContent){
    StringBuffer buffy = new StringBuffer();

    buffy.append(new StringBuffer("Version: ").append(version_).append("\n").toString());
    // Throws NullPointerException if no compression algorithm has been set.
    buffy.append(new StringBuffer("compressionAlgorithm: ").append(compressionAlgorithm_.getName()).toString());
    buffy.append(new StringBuffer("encapContentInfo: ").append(encapContentInfo).toString());
    
    return buffy.toString();
  }

  /**
   * Returns a string representation of this class.
   * @return a string representation of this class.
   */
  public String toString(){
    return toString(false);
  }

  /**
   * Encodes the content of data stream to an ASN.1 object.
   *
   * @param blockSize Block size which shall be used for decomposition.
   * @return The ASN.1 object representation of this content stream.
   * @exception CMSException when encoding of a part of the structure fails.
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException{

    // Zero or negative means use the configured block size; toASN1Object() passes -1 for this.
    if(blockSize <= 0) {
      blockSize = blockSize_;
    }
    if(compressionAlgorithm_ == null){
      throw new NullPointerException("Compression algorithm not set!");
    }
    // Only wraps the input stream once; after that compressEngine is non-null and inputStream_
    // already holds the compressing stream.
    if (inputStream_ != null) {
      if (compressEngine == null) {
        try {
    		  initCompressEngine();
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException(ex.toString());
        }
      }
    }
    // In IMPLICIT mode a new EncapsulatedContentInfoStream is built on each call, so it reads from
    // the same stream that was consumed by any earlier encoding.
    if(mode == IMPLICIT){
      if(inputStream_ == null){
        throw new NullPointerException("InputStream not set!");
      }

      encapContentInfo = new EncapsulatedContentInfoStream(inputStream_, encapContentType_);
      encapContentInfo.setBlockSize(blockSize);
    } else{
      // In EXPLICIT mode the content is left out and only the content type is written.
      if(encapContentInfo == null){
        encapContentInfo = new EncapsulatedContentInfoStream(encapContentType_);
      }
    }

    // The constructor argument marks this SEQUENCE as indefinite-length.
    ConstructedType asn1Seq = new SEQUENCE(true);

    asn1Seq.addComponent(new INTEGER(version_));
    // An absent parameter field is left out instead of being written as an ASN.1 NULL. This
    // changes the shared algorithm object for later uses.
    if (compressionAlgorithm_.getParameter() == null) {
      compressionAlgorithm_.encodeAbsentParametersAsNull(false);
    }

    asn1Seq.addComponent(compressionAlgorithm_.toASN1Object());

    asn1Seq.addComponent(encapContentInfo.toASN1Object());
    return asn1Seq;
  }

  /**
   * Encodes the content of data stream to an ASN.1 object.
   *
   * @return The ASN.1 object representation of this content stream.
   * @exception CMSException when encoding of a part of the structure fails.
   */
  public ASN1Object toASN1Object() throws CMSException{
    return toASN1Object(-1);
  }

  /**
   * Initializes the compress engine for compression etc.
   */
  private void initCompressEngine() throws NoSuchAlgorithmException {
    if(compressionAlgorithm_ == null){
      throw new NullPointerException("Compression algorithm not set!");
    }
    if(inputStream_ == null){
      throw new NullPointerException("Input data stream not set!");
    }

    // Falls back to the global provider when none is set on this object.
    SecurityProvider secProv = securityProvider;

    if (secProv == null) {
      secProv = SecurityProvider.getSecurityProvider();
    }

    // The engine reads with inputMode: 0 for objects built to compress, 1 after decode(), which
    // sets it before parsing.
    compressEngine = secProv.getInputStreamCompressEngine(
      compressionAlgorithm_, inputStream_, inputMode, blockSize_);
    // From here on inputStream_ is the engine's output, not the caller's stream.
    inputStream_ = compressEngine.getInputStream();
  }

  /**
   * Sets the security provider to use within this CompressedDataStream for
   * compression etc.
   *
   * @param provider The security provider to use.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
  }

  /**
   * Sets the input stream which contains the data to be processed and
   * initializes the compress engine.
   *
   * @param in The input stream to compress.
   */
  public void setInputStream(InputStream in) throws IOException, NoSuchAlgorithmException {
    inputStream_ = in;
    // Each call wraps the new stream in a new engine, using the block size set at that moment.
    initCompressEngine();
  }

  /**
   * Sets the block size to use for encoding of the structure.
   *
   * @param blockSize The block size in bytes.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Parses the encapsulated content of the compressed data container.
   *
   * @exception CMSParsingException If a parsing problem occurs while decoding.
   * @exception IOException If an error occurs reading the decoded input.
   */
  void parseEncapContent() throws CMSParsingException, IOException{

    // After decode(), derInput points at the fields following the compression algorithm, so this
    // reads the encapsulated content info.
    encapContentInfo = new EncapsulatedContentInfoStream(derInput);
    encapContentType_ = encapContentInfo.getContentType();

    // Content present means IMPLICIT, and the content stream becomes the input for the decompress
    // engine.
    if(encapContentInfo.hasContent()){
      mode = IMPLICIT;
      inputStream_ = encapContentInfo.getContentInputStream();
    } else{
      mode = EXPLICIT;
    }
  }

  /**
   * Returns the version of this CompressedDataStream.
   *
   * @return The version.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns the SecurityProvider used for compression and the like.
   *
   * @return The security provider set for this object.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the current mode for this CompressedDataStream.
   *
   * @return The current mode of this object, either EXPLICIT or IMPLICIT.
   */
  public int getMode() {
    return mode;
  }

  /**
   * Returns the input stream containing the "encapsulated content of the compressed data".
   *
   * @return The content to decompress/retrieve data from.
   */
  public InputStream getInputStream() throws IOException, NoSuchAlgorithmException {
    // On the first call this wraps inputStream_; without a stream it throws NullPointerException
    // from initCompressEngine().
    if (compressEngine == null) {
      initCompressEngine();
    }
    return inputStream_;
  }

  /**
   * Returns the object ID for the encapsulated content.
   *
   * @return The object ID of the encapsulated content.
   */
  public ObjectID getEncapsulatedContentType() {
    return encapContentType_;
  }

  /**
   * Returns the object ID for this type of content.
   *
   * @return The object ID of this type of content.
   */
  public ObjectID getContentType() {
    return contentType;
  }

  /**
   * Returns the compression algorithm set for this compressed data content.
   *
   * @return The compression algorithm.
   */
  public AlgorithmID getCompressionAlgorithm() {
    return compressionAlgorithm_;
  }

  /**
   * Returns the currently set block size for DER decomposition.
   *
   * @return The block size in bytes.
   */
  public int getBlockSize(){
    return blockSize_;
  }

  /**
   * Parses compressed data container specified in CompressedData and sets this objects fields.
   *
   * @param in The input stream to parse.
   * @exception CMSParsingException If a parsing problem occurs while decoding.
   * @exception IOException If an error occurs reading the decoded input.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {

    // Must be set before any engine is built so that the stream decompresses instead of
    // compressing.
    inputMode = 1;

    if(!(in instanceof DerInputStream)){
      in = new DerInputStream(in);
    }

    DerInputStream seq = ((DerInputStream)in).readSequence();

    // universal OBJECT IDENTIFIER tag
    if(seq.nextTag() == ASN.ObjectID.getTag()){
      // This local shadows the static contentType field; the comparison uses this.contentType, the
      // static value.
      ObjectID contentType = seq.readObjectID();
      if(!contentType.equals(this.contentType)){
        throw new CMSParsingException("Content type not CompressedData!");
      }
      // Steps into the [0] content of the ContentInfo wrapper and reads the CompressedData
      // SEQUENCE inside it.
      derInput = seq.readContextSpecific().readSequence();
    } else{
      // Without a leading OID, the input is taken to be the bare CompressedData SEQUENCE.
      derInput = seq;
    }

    version_ = derInput.readInteger().intValue();
    // The parameters are decoded as written; no null-parameter normalisation happens on reading.
    compressionAlgorithm_ = new AlgorithmID(derInput);
    parseEncapContent();
  }

  /**
   * Creates a new CompressedDataStream from the  specified stream containing the content for the encapsulated
   * content of  compressed data .
   *
   * @param in The stream that contains the content to compress.
   * @param compressionAlgorithm The type of compression used for compressing.
   * @param mode <code>EXPLICIT</code> or <code>IMPLICIT</code>.
   */
  public CompressedDataStream(InputStream in, AlgorithmID compressionAlgorithm, int mode){
    // Encapsulated content type defaults to id-data.
    this(ObjectID.cms_data, in, compressionAlgorithm, mode);
  }

  /**
   * Creates a new CompressedDataStream form the specified input stream which is parsed.
   *
   * @param in The stream that contains the ASN.1 representation of compressed data.
   * @exception IOException If reading problems occur.
   * @exception CMSParsingException If the containing content can not be parsed.
   */
  public CompressedDataStream(InputStream in)
    throws IOException, CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Creates a new CompressedDataStream from the  specified stream containing the content for the encapsulated
   * content of  compressed data .
   *
   * @param contentType The object ID of the content.
   * @param in The stream that contains the content to compress.
   * @param compressionAlgorithm The type of compression used for compressing.
   * @param mode <code>EXPLICIT</code> or <code>IMPLICIT</code>.
   */
  public CompressedDataStream(ObjectID contentType, InputStream in,
                        AlgorithmID compressionAlgorithm, int mode)
  {
    // Runs the defaults first; mode is then overwritten by the checked argument below.
    this();

    if(contentType == null) {
      throw new NullPointerException("No content type specified!");
    }
    if(compressionAlgorithm == null) {
      throw new NullPointerException("No compresseion algorithm specified!");
    }
    if(mode != IMPLICIT && mode != EXPLICIT){
      throw new IllegalArgumentException(
          new StringBuffer("Illegal mode specification: ").append(mode).append("! Expected ").
           append(IMPLICIT).append(" (implicit) or ").append(EXPLICIT).append(" (explicit)").toString());
    }

    encapContentType_ = contentType;
    this.mode = mode;
    // The stream is not wrapped here; wrapping happens lazily when encoding or reading starts.
    inputStream_ = in;
    // A clone, so later changes to the caller's AlgorithmID, or toASN1Object()'s change to
    // parameter encoding, do not affect the other side.
    compressionAlgorithm_ = (AlgorithmID)compressionAlgorithm.clone();
  }

  /**
   * Constructor.
   */
  protected CompressedDataStream() {
    // The default block size is 2048 bytes.
    blockSize_ = 2048;
    mode = IMPLICIT;
    // inputMode 0 selects compression; decode() switches it to 1.
    inputMode = 0;
  }
}
