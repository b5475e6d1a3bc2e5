/*
 * Holds one algorithm identifier with an optional minimum key length and optional extensions,
 * decoded from and re-encoded to an ASN.1 SEQUENCE. The constructor decodes at once, and
 * toASN1Object rebuilds the SEQUENCE with only the optional parts that are present, so decoding
 * and then encoding keeps the same optional fields.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * AlgAndLength ::= SEQUENCE {
         algID OBJECT IDENTIFIER,
         minKeyLength INTEGER OPTIONAL,
         other SignPolExtensions OPTIONAL }
 */
public class AlgAndLength extends ParentStructure 
{

    private  ObjectID algID;
    private BigInteger minKeyLength = null;
    private SignPolExtensions other = null;


    public AlgAndLength(ASN1Object componentAt) throws CodingException {
        decode(componentAt);
    }

	/**
	 * Component 0 must be an ObjectID or the cast throws ClassCastException. Both optional fields
	 * can sit at index 1, so the INTEGER check tells them apart: {oid, INTEGER 2048} sets
	 * minKeyLength to 2048, while {oid, SEQUENCE ...} sets other instead.
	 */
	public void decode(ASN1Object AlgAndLength) throws CodingException
    {
        int numberOfComponents = AlgAndLength.countComponents();

        //decode ALgID:
        algID = (ObjectID) AlgAndLength.getComponentAt(0);
        if(numberOfComponents > 1)
        {
            ASN1Object minKeyLengthASN1 = AlgAndLength.getComponentAt(1);
            if(minKeyLengthASN1 instanceof INTEGER)
            {
                minKeyLength = (BigInteger)((INTEGER)minKeyLengthASN1).getValue();
            }
            else
                other = new SignPolExtensions(minKeyLengthASN1);
        }

        // With three components, index 2 is decoded as extensions and replaces anything index 1
        // put into other.
        if(numberOfComponents > 2)
        {
            other = new SignPolExtensions(AlgAndLength.getComponentAt(2));
        }

    }

    public ASN1Object toASN1Object()
    {
        SEQUENCE  AlgAndLength = new SEQUENCE();

        AlgAndLength.addComponent(algID);
        if(minKeyLength != null)
            AlgAndLength.addComponent(new INTEGER(minKeyLength));

        if(other != null)
            AlgAndLength.addComponent(other.toASN1Object());

        return AlgAndLength;
    }

    /**
     * Absent optional fields print as the word null, so each label is always followed by a value.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nalgID: ");
        buffer.append(algID.toString());

        buffer.append("\tminKeyLength: ");
        if(minKeyLength != null)
            buffer.append(minKeyLength.toString());
        else
            buffer.append("null");

        buffer.append("\tother: ");
        if(other != null)
            buffer.append(other.toString());
        else
            buffer.append("null");

        return buffer.toString();
    }

}
