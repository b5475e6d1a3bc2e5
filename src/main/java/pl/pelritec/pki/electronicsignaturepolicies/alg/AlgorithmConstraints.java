/*
 * Wraps a SEQUENCE OF AlgAndLength entries: decode turns each component into an AlgAndLength in
 * input order, and toASN1Object re-encodes them in that same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * 
 * AlgorithmConstraints ::= SEQUENCE OF AlgAndLength (SIZE (1..MAX))
 */
public class AlgorithmConstraints extends ParentStructure
{
   /**
    * Raw Vector that holds only AlgAndLength objects; the casts in toASN1Object and toString rely
    * on that.
    */
   private Vector algAndLengths = new Vector();

	/**
	 * @throws CodingException
	 * 
	 */
	public AlgorithmConstraints(ASN1Object algorithmConstraints) throws CodingException {
        super();
        decode(algorithmConstraints);
	}

/**
 * Starts with an empty list, which encodes as an empty SEQUENCE.
 */
public AlgorithmConstraints()
{
	
}
   /**
    * Entries are appended, so decoding into an object that already holds entries keeps the old
    * ones ahead of the new. An empty input gives an empty list. A failing entry stops the loop
    * with the entries before it already added.
    */
   public void decode(ASN1Object algorithmConstraints) throws CodingException
    {
        int numberOfComponents = algorithmConstraints.countComponents();
        for (int i = 0; i < numberOfComponents; i++)
        {
            algAndLengths.add(new AlgAndLength(algorithmConstraints.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object()
    {
        SEQUENCE algorithmConstraints = new SEQUENCE();

        Iterator it = algAndLengths.iterator();
        while (it.hasNext())
        {
            AlgAndLength algAndLength = (AlgAndLength) it.next();
            algorithmConstraints.addComponent(algAndLength.toASN1Object());
        }

        return algorithmConstraints;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\nAlgorithm constraints: ");

        Iterator it = algAndLengths.iterator();
        while (it.hasNext())
        {
            buffer.append("\tAlgAndLength: ");
            AlgAndLength algAndLength = (AlgAndLength) it.next();
            buffer.append(algAndLength.toString());
        }

        return buffer.toString();
    }



}
