package iaik.security.dh;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameters needed to perform an Enhanced Static Diffie-Hellman Key Agreement. The
 * parameters consist of the CMS Key Encryption Key Algorithm Identifier, a counter value and the optional partyAInfo
 * and suppPubInfo data.
 *
 * @see iaik.security.dh.ESDHKEKParameterSpec
 */
public class ESDHKEKParameters extends AlgorithmParametersSpi {

    /**
     * This method resets the counter of the ESDH-KEK parameterspec.
     */
    public void resetCounter() {
        // Resets the counter on the shared spec object, so every holder of the same spec sees the
        // change.
        this.parameterSpec.resetCounter();
    }


    /**
     * This method increments the counter of the ESDH-KEK parameterspec.
     */
    public void incrementCounter() {
        // Increments the counter on the shared spec object, not on a copy, so a later encoding
        // carries the new counter value.
        this.parameterSpec.incrementCounter();
    }


    /**
     * Returns a formatted string describing the parameters.
     *
     * @return A formatted string describing the parameters.
     */
    protected String engineToString() {

        // Yields an empty string when no spec has been set, instead of failing.
        StringBuffer ret = new StringBuffer();
        if (this.parameterSpec != null) {
            ret.append(this.parameterSpec);
        }
        return ret.toString();
    }


    /**
     * Imports the specified parameters and decodes them according to the following ASN.1 specification for the
     * ESDH-KEK parameters:
     * <p>
     * <code><pre>
     * OtherInfo ::=
     * 	 SEQUENCE {
     * 		keyInfo KeySpecificInfo,
     * 		partyAInfo [0] OCTET STRING OPTIONAL,
     * 		suppPubInfo [2] OCTET STRING
     * 		}
     *
     * KeySpecificInfo ::=
     * 	SEQUENCE {
     * 		algorithm OBJECT IDENTIFIER,
     * 		counter OCTET STRING SIZE (4..4)
     * 		}
     * </pre></code>
     * </p>
     *
     * @param params The encoded parameters.
     * @param decoderClass This parameter is ignored, because there is only one possible way to decode them.
     *
     * @exception IOException Unable to parse parameters.
     */
    protected void engineInit(byte[] params, String decoderClass) throws IOException {
        // The decoder class is ignored; decoding always follows the single OtherInfo layout.
        engineInit(params);
    }


    /**
     * Imports the specified parameters and decodes them according to the following ASN.1 specification for the
     * ESDH-KEK parameters:
     * <p>
     * <code><pre>
     * OtherInfo ::=
     * 	SEQUENCE {
     * 		keyInfo KeySpecificInfo,
     * 		partyAInfo [0] OCTET STRING OPTIONAL,
     * 		suppPubInfo [2] OCTET STRING
     *		}
     *
     * KeySpecificInfo ::=
     * 	SEQUENCE {
     * 		algorithm OBJECT IDENTIFIER,
     * 		counter OCTET STRING SIZE (4..4)
     * 		}
     * </pre></code>
     * </p>
     *
     * @param params The encoded parameters.
     *
     * @exception IOException Unable to parse parameters.
     */
    protected void engineInit(byte[] params) throws IOException {
        try {
            // Component 0 must be the KeySpecificInfo sequence holding the algorithm OID and then
            // the counter octet string; a different shape fails with a cast error or a
            // CodingException.
            ASN1Object paramData = DerCoder.decode(params);
            // decode KeySpecificInfo component
            ASN1Object keyInfo = paramData.getComponentAt(0);
            // decode keyInfo.algorithm
            ObjectID ceKeyWrapAlgID = (ObjectID) keyInfo.getComponentAt(0);
            // decode keyInfo.counter
            byte[] counter = (byte[]) keyInfo.getComponentAt(1).getValue();
            // now decode partyAInfo and suppPubInfo
            int componentCount = paramData.countComponents();
            // OtherInfo holds at most keyInfo, partyAInfo and suppPubInfo, so more than three
            // components are rejected before the tagged parts are read.
            if (componentCount > 3) {
                throw new IOException("Invalid number of components for OtherInfo: " + componentCount);
            }
            // Component 1 is either [0] partyAInfo or, when that is absent, [2] suppPubInfo.
            CON_SPEC conPart = (CON_SPEC) paramData.getComponentAt(1);
            int tag = conPart.getAsnType().getTag();
            byte[] partyAInfo = null;
            // With partyAInfo present, suppPubInfo has to follow as component 2.
            if (tag == 0) {
                // partyAInfo present
                partyAInfo = (byte[]) ((OCTET_STRING) conPart.getValue()).getValue();
                conPart = (CON_SPEC) paramData.getComponentAt(2);
                tag = conPart.getAsnType().getTag();
            }

            // Whichever component is read last must carry tag 2, because suppPubInfo is mandatory.
            if (tag != 2) {
                throw new IOException("Unexpected " + "context specific tag number: " + tag);
            }
            byte[] suppPubInfo = (byte[]) ((OCTET_STRING) conPart.getValue()).getValue();
            try {
                // Any IllegalArgumentException the spec setters raise on bad values, such as a
                // wrongly sized counter, is passed on as an IOException.
                this.parameterSpec = new ESDHKEKParameterSpec(ceKeyWrapAlgID, suppPubInfo);
                if (partyAInfo != null) {
                    this.parameterSpec.setPartyAInfo(partyAInfo);
                }
                this.parameterSpec.setCounter(counter);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Cannot decode OtherInfo: " + ex.getMessage());
            }
        } catch (CodingException ex) {
            // ASN.1 parsing failures reach the caller as IOException, as the engineInit contract
            // requires.
            throw new IOException("Decoding error. " + ex.toString());
        }
    }


    /**
     * Imports the specified parameters.
     *
     * @param paramSpec the parameter specification.
     *
     * @exception InvalidParameterSpecException The parameter specification must be an iaik.security.dh.ESDHKEKParameterSpec.
     *
     * @see iaik.security.dh.ESDHKEKParameterSpec
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        // Only ESDHKEKParameterSpec is accepted. The object is stored by reference, so later
        // counter changes also affect the caller's spec.
        if (paramSpec instanceof ESDHKEKParameterSpec) {
            this.parameterSpec = (ESDHKEKParameterSpec) paramSpec;
        } else {
            throw new InvalidParameterSpecException("Parameter must be ESDHKEKParameterSpec.");
        }
    }


    /**
     * Returns the specified parameter specification (a copy of the internal). If the parameter specification is not an
     * instance of the class or interface returned by paramSpec, then a InvalidParameterSpecException will be thrown.
     *
     * @param paramSpec the the parameter specification.
     *
     * @return the internal parameters specification.
     *
     * @exception InvalidParameterSpecException Can only returns parameter specification from class or interface
     *            iaik.security.dh.ESDHKEKParameterSpec
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        // A clone is handed out so that callers cannot change the internal counter or info fields.
        AlgorithmParameterSpec ret = (ESDHKEKParameterSpec) this.parameterSpec.clone();
        // Succeeds only when the spec is an instance of the requested class or interface.
        if (paramSpec.isAssignableFrom(ret.getClass())) {
            return ret;
        }
        throw new InvalidParameterSpecException("Can not convert to class " + paramSpec.getName());
    }


    /**
     * Returns the parameters in the primary encoding format.
     *
     * @param encoderClass This parameter is ignored, because there is only one possible way to encode them.
     *
     * @return the specified parameters.
     *
     * @exception IOException Can't transform parameters into a ASN.1 representation.
     */
    protected byte[] engineGetEncoded(String encoderClass) throws IOException {
        // The encoder class is ignored because there is only one encoding.
        return engineGetEncoded();
    }


    /**
     * Returns the parameters in the primary encoding format.
     *
     * @return the specified parameters.
     *
     * @exception IOException Can't transform parameters into a ASN.1 representation.
     */
    protected byte[] engineGetEncoded() throws IOException {
        // ASN1 encoded form:
        // sequence --> OtherInfo
        //   keyInfo --> KeySpecificInfo
        //     algorithm keyInfo.algorithm
        //     counter keyInfo.counter
        //   partyAInfo
        //   suppPubInfo
        SEQUENCE paramSeq = new SEQUENCE();
        // KeySpecificInfo is built as the algorithm followed by the current counter, so every
        // counter change produces a different encoding.
        SEQUENCE keyInfoSeq = new SEQUENCE();
        keyInfoSeq.addComponent(this.parameterSpec.getCekWrapAlgorithm());
        keyInfoSeq.addComponent(new OCTET_STRING(this.parameterSpec.getCounter()));

        // add keyInfo to encoded parameters
        paramSeq.addComponent(keyInfoSeq);

        // add optional partyAInfo if available
        byte[] partyAInfo = this.parameterSpec.getPartyAInfo();
        // partyAInfo is written as [0] only when it is set; suppPubInfo is always written as [2],
        // which mirrors what engineInit expects.
        if (partyAInfo != null) {
            paramSeq.addComponent(new CON_SPEC(0, new OCTET_STRING(partyAInfo)));
        }
        paramSeq.addComponent(new CON_SPEC(2, new OCTET_STRING(this.parameterSpec.getSuppPubInfo())));

        return DerCoder.encode(paramSeq);
    }


    /**
     * Creates new <tt>ESDHKEKParameters</tt> object from the specified parameters.
     *
     * @param parameterSpec the parameter specification.
     */
    ESDHKEKParameters(ESDHKEKParameterSpec parameterSpec) {
        // Rejects null, so that the counter methods and the encoding methods never work on a
        // missing spec.
        if (parameterSpec == null) {
            throw new IllegalArgumentException("Need ESDHKEKParameterSpec for initialization!");
        }
        this.parameterSpec = parameterSpec;
    }


    /**
     * Empty parameterless constructor used by the JCA.
     */
    public ESDHKEKParameters() {
    }

    /**
     * This is the internal representation of the ESDH-KEK parameters.
     */
    ESDHKEKParameterSpec parameterSpec;

}
