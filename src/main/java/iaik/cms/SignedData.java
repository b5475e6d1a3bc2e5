package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 *  SignedData content type that keeps the signed content in memory.
 *
 */

public class SignedData extends SignedDataStream implements Content {
    private EncapsulatedContentInfo encapsulatedContentInfo;
    byte[] content;

    /**
     *  Returns a string representation of this Object.
     *
     * @param verbose                 a boolean.
     * @return                         a string representation of this Object.
     */
    @Override
    public String toString(boolean verbose) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(new StringBuffer("Version: ").append(version_).append("\n").toString());

        AlgorithmID[] digestAlgorithms = super.digest.getAlgorithmIds();

        if (digestAlgorithms.length > 0) {
            buffer.append("DigestAlgorithms: ");
            for (int i = 0; i < digestAlgorithms.length; i++)
                buffer.append(new StringBuffer(String.valueOf(digestAlgorithms[i].getName())).append(",").toString());

            // Drops the comma after the last algorithm name; safe only because the loop above ran
            // at least once.
            buffer.setLength(buffer.length() - 1);
            buffer.append("\n");
        }

        buffer.append("EncapsulatedContentInfo: {\n");

        if (encapsulatedContentInfo != null)
            Utils.printIndented(encapsulatedContentInfo.toString(verbose), true, buffer);

        buffer.append("\n}\n");

        if (certSet_ != null && !certSet_.isEmpty())
            buffer.append(certSet_);

        if (crls_ != null && !crls_.isEmpty())
            buffer.append(crls_);

        buffer.append(new StringBuffer("SignerInfos: ").append(signerInfos_.size()).append("\n").toString());

        if (verbose) {
            int i = 1;
            Enumeration signerInfos = signerInfos_.elements();

            while (signerInfos.hasMoreElements()) {
                buffer.append(new StringBuffer("SignerInfo ").append(i).append(": {\n").toString());
                Utils.printIndented(((SignerInfo) signerInfos.nextElement()).toString(true), true, buffer);
                buffer.append("\n}\n");
                i++;
            }
        }

        return buffer.toString();
    }

    /**
     *  Generates the ASN.1 representation of this object.
     *
     * @param blockSize               the block size to be used; a negative value uses the default block size.
     * @return                         ASN1Object
     * @exception CMSException        if the data cannot be encoded.
     */
    @Override
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {
        // A negative argument means the block size stored in this object is used; 0 or a positive
        // value is passed through as given.
        if (blockSize < 0)
            blockSize = blockSize_;

        // implicit mode: the content is included
        if (mode_ == IMPLICIT && content != null) {
            encapsulatedContentInfo = new EncapsulatedContentInfo(content, contentType_);
            encapsulatedContentInfo.setBlockSize(blockSize);
        }
        else {
            encapsulatedContentInfo = new EncapsulatedContentInfo(contentType_);
        }

        // A positive block size selects the indefinite-length constructed encoding of the
        // SEQUENCE.
        ConstructedType seq = new SEQUENCE(blockSize > 0);

        try {
            // Component order follows the CMS SignedData structure: version, digestAlgorithms,
            // encapContentInfo, optional [0] certificates, optional [1] crls, signerInfos.
            seq.addComponent(new INTEGER(version_));
            seq.addComponent(ASN.createSetOf(super.digest.getAlgorithmIds()));
            seq.addComponent(encapsulatedContentInfo.toASN1Object());

            // Empty certificate and CRL sets are left out entirely rather than encoded as empty
            // implicit [0] and [1] elements.
            if (certSet_ != null && !certSet_.isEmpty())
                seq.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));

            if (crls_ != null && !crls_.isEmpty())
                seq.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));

            seq.addComponent(ASN.createSetOf(signerInfos_));
        }
        catch (CodingException e) {
            throw new CMSException(e.toString());
         }

        return seq;
    }

    /**
     *  Computes the digests for this SignedData.
     *
     * @exception NoSuchAlgorithmException the requested hash algorithm
     *                               for computing the digest cannot be found.
     */
    private void computeDigests() throws NoSuchAlgorithmException {
        super.digest.computeDigests(content, true);
    }

    /**
     *  Sets the input stream supplying the content.
     *  The content is read completely into memory.
     *
     * @param inputStream             the input stream containing the data to be signed.
     */
    @Override
    public void setInputStream(InputStream inputStream) {
        super.setInputStream(inputStream);

        // The whole stream is buffered in memory. Memory use grows with content size, and the
        // stream is consumed to its end here.
        if (inputStream != null) {
            try {
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                Utils.copyStream(inputStream_, copy, null);
                // Replaces any earlier content. A null stream leaves the existing content
                // unchanged.
                content = copy.toByteArray();
            }
            catch (Exception e) {
                // Read failures are wrapped unchecked because setInputStream declares no checked
                // exceptions.
                throw new InternalErrorException("Error reading from stream!", e);
            }
        }

    }

    /**
     *  Returns a new input stream to read the content.
     *
     * @return                         an input stream to read the content, or null if there is no content.
     */
    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream positioned at the start, so the content can be read more
        // than once.
        return content == null ? null : new ByteArrayInputStream(content);
    }

    /**
     *  Returns the content of this SignedData.
     *
     * @return                         the content of this SignedData.
     */
    public byte[] getContent() {
        // Returns the internal array itself, so changes made by the caller alter the content that
        // is encoded and signed.
        return content;
    }

    // implementation Content

    /**
     *  Decodes this object from the given InputStream.
     *
     * @param inputStream             the InputStream to read the data from.
     * @exception CMSParsingException if the data is not properly encoded.
     * @exception IOException         if some error occurs reading from the stream.
     */
    @Override
    public void decode(InputStream inputStream) throws CMSParsingException, IOException {

        // An existing DerInputStream is reused so the read position stays shared with the caller;
        // wrapping it again would read from a second stream.
        DerInputStream derInput = (inputStream instanceof DerInputStream) ? (DerInputStream) inputStream :
                                                                            new DerInputStream(inputStream);

        DerInputStream sequence = derInput.readSequence();

        // OBJECT IDENTIFIER tag, i.e. the SignedData is wrapped in a ContentInfo
        if (sequence.nextTag() == ASN.ObjectID.getTag())
            if (!sequence.readObjectID().equals(ObjectID.cms_signedData))
                throw new CMSParsingException("Content type not SignedData!");
            else
                thisObject_ = sequence.readContextSpecific().readSequence();
        else
            thisObject_ = sequence;

        version_ = thisObject_.readInteger().intValue();

        try {
            // The digest algorithm class is loaded once and cached in the shared static field, so
            // later decodes reuse it.
            super.digest.addAlgorithms((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                                        (SignedDataStream.algorithmIdClass != null) ?
                                            SignedDataStream.algorithmIdClass :
                                            (SignedDataStream.algorithmIdClass = SignedDataStream.loadClass("iaik.asn1.structures.AlgorithmID"))));
        }
        catch(CodingException e) {
           throw new IOException("Error parsing digest algorithms!");
        }

        encapsulatedContentInfo = new EncapsulatedContentInfo(thisObject_);
        contentType_ = encapsulatedContentInfo.getContentType();

        // With no encapsulated content the object is left in explicit mode and no digests are
        // computed; the content must be supplied later before signatures can be verified.
        if (!encapsulatedContentInfo.hasContent()) { // no encapsulated content => explicit
            mode_ = EXPLICIT;
            notifyEOF();
            return;
        }

        // Digests are computed right after decoding, so verification can work on the in-memory
        // content without reading it again.
        content = encapsulatedContentInfo.getContent();

        try {
            computeDigests();
        }
        catch (NoSuchAlgorithmException e) {
            throw new CMSParsingException(e.getMessage());
        }

        notifyEOF();
    }

    /**
     *  Adds a signer to this signed data object.
     *  The digest algorithm of the signer info is added to the set of digest algorithms (if not yet there).
     *  If a version 3 SignerInfo is added to a SignedData whose version is below 3, the SignedData
     *  version is raised to 3; in all other cases the version stays unchanged.
     *
     * @param signerInfo              the SignerInfo to be added.
     * @exception NoSuchAlgorithmException the requested algorithm for generating a signature for this SignerInfo cannot be found,
     *                               or the signature value cannot be computed.
     */
    @Override
    public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
        signerInfo.setSignedData(this);

        // a signer info without its own security provider uses the one of this object
        if (signerInfo.getSecurityProvider() == null)
            signerInfo.setSecurityProvider(securityProvider_);

        AlgorithmID algorithm = signerInfo.getDigestAlgorithm();

        // Each digest algorithm is stored once, even when several signers use it. The digest is
        // computed now only if content is present and the signer still needs a signature;
        // otherwise the algorithm is registered without a value.
        if (!super.digest.hasEntry(algorithm))
            if (content != null && signerInfo.getSignatureValue() == null) {
                // The provider of this object is preferred and the default provider is the
                // fallback; the signer's own provider is not used for this hash.
                SecurityProvider securityProvider = securityProvider_ != null ? securityProvider_ :
                                                                           SecurityProvider.getSecurityProvider();

                byte[] digestValue = securityProvider.getHash(algorithm, content);
                super.digest.putDigest(algorithm, digestValue);
            }
            else
               super.digest.addAlgorithm(algorithm, false);

        // A signature is computed only when content is present. In explicit mode without content
        // the signer info is added unsigned.
        if (content != null)
            try { // compute the signature value
                 signerInfo.computeSignatureValue();
            }
            catch (CMSException e) {
                // A CMSException is rethrown as NoSuchAlgorithmException to fit the declared
                // signature, so callers cannot tell an encoding failure from a missing algorithm.
                throw new  NoSuchAlgorithmException(new StringBuffer("Error computing signature value: ").append(e.toString()).toString());
            }

        signerInfos_.addElement(signerInfo);

        // Only raises the version, never lowers it; a version set earlier by the constructor or by
        // decoding stays in place.
        if (version_ < 3 && signerInfo.getVersion() == 3)
            version_ = 3;
    }

    /**
     *  Constructor taking the data content, the content type of the SignedData
     *  and the mode for content encoding. The content parameter may be null for explicit content encoding.
     *
     * @param content                 the content of the SignedData, <b>null</b> if explicit.
     * @param contentType             the content type.
     * @param mode                    1 (implicit) or 2 (explicit).
     */
    public SignedData(byte[] content, ObjectID contentType, int mode) {
        // The mode is validated before any fields are set; an invalid mode throws
        // IllegalArgumentException and nothing is assigned.
        this();

        if (mode != IMPLICIT && mode != EXPLICIT)
            throw new IllegalArgumentException(new StringBuffer("Illegal mode specification: ").append(mode).append("! Expected ")
                                          .append(IMPLICIT).append(" (implicit) or ").append(EXPLICIT).append(" (explicit)").toString());

        // Content may be null here, for example in explicit mode; in that case no digests or
        // signatures are computed in addSignerInfo.
        this.content = content;
        mode_ = mode;

        contentType_ = contentType;

        // Any content type other than id-data forces version 3.
        if (!contentType_.equals(ObjectID.cms_data))
            version_ = 3;
    }

    /**
     *  Constructor taking the data content and the mode for content encoding.
     *  The content parameter may be null for explicit content encoding.
     *
     * @param content                 the content of the SignedData <b>null</b> if explicit.
     * @param mode                    1 (implicit) or 2 (explicit).
     */
    public SignedData(byte[] content, int mode) {
        this();

        if (mode != IMPLICIT && mode != EXPLICIT)
            throw new IllegalArgumentException(new StringBuffer("Illegal mode specification: ").append(mode).append("! Expected ")
                                          .append(IMPLICIT).append(" (implicit) or ").append(EXPLICIT).append(" (explicit)").toString());

        this.content = content;
        mode_        = mode;

        // The content type is always id-data here, so the version is left at its default.
        contentType_ = ObjectID.cms_data;
    }

    /**
     *  Constructor taking the encoded object in an input stream and a security provider.
     *
     * @param inputStream             the encoded SignedData as input stream.
     * @param securityProvider        the security provider.
     * @exception IOException         if some read error occurs.
     * @exception CMSParsingException if parsing the content failed.
     */
    public SignedData(InputStream inputStream, SecurityProvider securityProvider) throws IOException, CMSParsingException {
        this();

        // The provider is set before decode because the digest computation during decoding may
        // need it.
        securityProvider_ = securityProvider;

        decode(inputStream);
    }

    /**
     *  Constructor taking the encoded object in an input stream.
     *
     * @param inputStream             the encoded SignedData as input stream.
     * @exception IOException         if some read error occurs.
     * @exception CMSParsingException if parsing the content failed.
     */
    public SignedData(InputStream inputStream) throws IOException, CMSParsingException {
        this(inputStream, null);
    }

    /**
     *  Creates a SignedData with the given type.
     */
    public SignedData(ObjectID type) {
        super(type);
        // -1 means no explicit block size has been set; toASN1Object falls back to this value when
        // it is given a negative argument.
        blockSize_ = -1;
    }

    /**
     *  Creates an empty SignedData.
     */
    protected SignedData() {
        blockSize_ = -1;
    }

}
