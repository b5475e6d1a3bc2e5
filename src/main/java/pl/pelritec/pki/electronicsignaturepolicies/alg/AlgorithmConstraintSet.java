/*
 * Decodes and encodes a SEQUENCE of up to five optional algorithm constraint lists, each wrapped
 * in a context-specific tag from 0 to 4 that selects which field it fills: signer, ee certificate,
 * CA certificate, aa certificate or TSA certificate. decode sorts the tagged components into the
 * five fields by tag number. toASN1Object writes the non-null fields back in tag order 0 through
 * 4, whatever order they arrived in. The content of each field is decoded and encoded by
 * AlgorithmConstraints.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * AlgorithmConstraintSet ::= SEQUENCE {
        signerAlgorithmConstraints  [0] AlgorithmConstraints
                                                OPTIONAL,
        eeCertAlgorithmConstraints  [1] AlgorithmConstraints
                                                OPTIONAL,
        caCertAlgorithmConstraints  [2] AlgorithmConstraints
                                                OPTIONAL,
        aaCertAlgorithmConstraints  [3] AlgorithmConstraints
                                                OPTIONAL,
        tsaCertAlgorithmConstraints [4] AlgorithmConstraints
                                                OPTIONAL }

 */
public class AlgorithmConstraintSet extends ParentStructure
{
    /**
     * All five fields start null, which stands for a tag that was absent; toASN1Object leaves out
     * every field that is still null.
     */
    private  AlgorithmConstraints signerAlgorithmConstraints = null;
    private  AlgorithmConstraints eeCertAlgorithmConstraints = null;
    private  AlgorithmConstraints caCertAlgorithmConstraints = null;
    private  AlgorithmConstraints aaCertAlgorithmConstraints = null;
    private  AlgorithmConstraints tsaCertAlgorithmConstraints = null;


	/**
	 * @throws CodingException
	 * 
	 */
	public AlgorithmConstraintSet(ASN1Object constraintSet) throws CodingException {
        super();
        // Decoding runs inside the constructor, so malformed input surfaces as CodingException or
        // ClassCastException before the caller gets the object.
        decode(constraintSet);
	}

	/**
	 * Yields a set with every field null, which encodes as an empty SEQUENCE.
	 */
	public AlgorithmConstraintSet()
	{

	}
	/**
	 * Components that are not CON_SPEC, or whose tag is outside 0 to 4, are skipped without error.
	 * A repeated tag overwrites the field set earlier, so the last occurrence wins. The tagged
	 * value must be a SEQUENCE or the cast throws. Fields whose tag is missing from the input keep
	 * whatever they held before, so decoding into a populated object merges rather than replaces.
	 */
	public void decode(ASN1Object constraintSet) throws CodingException
    {
        int numberOfComponents = constraintSet.countComponents();
        for (int i = 0; i < numberOfComponents; i++)
        {
            if(constraintSet.getComponentAt(i) instanceof CON_SPEC)
            {
                CON_SPEC componentAt = (CON_SPEC)constraintSet.getComponentAt(i);
                // Example: a component [2] {...} has tag 2 and lands in
                // caCertAlgorithmConstraints; a component [7] {...} matches no branch and is
                // dropped.
                if(componentAt.getAsnType().getTag() == 0)
                {
                    signerAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)componentAt.getValue());
                }
                else if(componentAt.getAsnType().getTag() == 1)
                {
                    eeCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)componentAt.getValue());
                }
                else if(componentAt.getAsnType().getTag() == 2)
                {
                    caCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)componentAt.getValue());
                }
                else if(componentAt.getAsnType().getTag() == 3)
                {
                    aaCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)componentAt.getValue());
                }
                else if(componentAt.getAsnType().getTag() == 4)
                {
                    tsaCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)componentAt.getValue());
                }
            }
        }
    }

    /**
     * The false flag in each CON_SPEC selects explicit tagging, so the inner SEQUENCE stays whole
     * inside the tag, which is the form decode unwraps with getValue.
     */
    public ASN1Object toASN1Object()
    {
        SEQUENCE algorithmConstraintSet = new SEQUENCE();

        if(signerAlgorithmConstraints != null)
            algorithmConstraintSet.addComponent( new CON_SPEC(0, signerAlgorithmConstraints.toASN1Object(), false)  );
        if(eeCertAlgorithmConstraints != null)
            algorithmConstraintSet.addComponent( new CON_SPEC(1, eeCertAlgorithmConstraints.toASN1Object(), false)  );
        if(caCertAlgorithmConstraints != null)
            algorithmConstraintSet.addComponent( new CON_SPEC(2, caCertAlgorithmConstraints.toASN1Object(), false)  );
        if(aaCertAlgorithmConstraints != null)
            algorithmConstraintSet.addComponent( new CON_SPEC(3, aaCertAlgorithmConstraints.toASN1Object(), false)  );
        if(tsaCertAlgorithmConstraints != null)
            algorithmConstraintSet.addComponent( new CON_SPEC(4, tsaCertAlgorithmConstraints.toASN1Object(), false)  );

        return algorithmConstraintSet;
    }

    /**
     * All five labels are printed every time, with null standing in for any absent field.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nAlgorithmConstraintSet: ");

        buffer.append("\nsignerAlgorithmConstraints: ");
        if(signerAlgorithmConstraints != null)
            buffer.append(signerAlgorithmConstraints.toString()) ;
        else
            buffer.append("null");

        buffer.append("\neeCertAlgorithmConstraints: ");
        if(eeCertAlgorithmConstraints != null)
            buffer.append(eeCertAlgorithmConstraints.toString()) ;
        else
            buffer.append("null");

        buffer.append("\ncaCertAlgorithmConstraints: ");
        if(caCertAlgorithmConstraints != null)
            buffer.append(caCertAlgorithmConstraints.toString()) ;
        else
            buffer.append("null");

        buffer.append("\naaCertAlgorithmConstraints: ");
        if(aaCertAlgorithmConstraints != null)
            buffer.append(aaCertAlgorithmConstraints.toString()) ;
        else
            buffer.append("null");

        buffer.append("\ntsaCertAlgorithmConstraints: ");
        if(tsaCertAlgorithmConstraints != null)
            buffer.append(tsaCertAlgorithmConstraints.toString()) ;
        else
            buffer.append("null");
        return buffer.toString();
    }


}
