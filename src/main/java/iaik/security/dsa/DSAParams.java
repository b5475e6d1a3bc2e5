package iaik.security.dsa;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
* This class represents the three DSA signature algorithm parameters namely the prime 
* p, the prime subgroup order q and the generator g.
* It implements the java.security.interfaces.DSAParams interface.
* @see java.security.interfaces.DSAParams
* @see RawDSA
*/

public class DSAParams implements java.security.interfaces.DSAParams {

  /** The generator component of the signature algorithm. */
  private BigInteger generator;

  /** The subgroup order prime component of the signature algorithm. */
  private BigInteger subgroupOrder;

  /** The prime component of the signature algorithm. */
  private BigInteger prime;

  /**
  * Returns the parameters in a readable string format.
  * @return The parameters in human readable form.
  */
  @Override
  public String toString()
  {
    StringBuffer string = new StringBuffer();

    string.append("p: " + prime.toString(16) + "\n");
    string.append("q: " + subgroupOrder.toString(16) + "\n");
    string.append("g: " + generator.toString(16) + "\n");
    return string.toString();
  }

  /**
  * This method returns the DSAParameters as an ASN1Object.
  * The encoding is as follows:
  * <pre>
  *   Dss-Params ::= SEQUENCE {
  *     p      INTEGER,
  *     q      INTEGER,
  *     g      INTEGER
  *  }
  * </pre>
  * @return The DSAParameters as ASN1Object.
  */
  public ASN1Object toASN1Object()
  {
    ConstructedType dsaSequence = new SEQUENCE();

    // p
    dsaSequence.addComponent(new INTEGER(prime));

    // q
    dsaSequence.addComponent(new INTEGER(subgroupOrder));

    // g
    dsaSequence.addComponent(new INTEGER(generator));

    return dsaSequence;
  }

  /** 
  * Calculate the hash code of this object.
  * @return The hashcode of this object.
  */
  @Override
  public int hashCode()
  {
     return prime.hashCode() ^ subgroupOrder.hashCode() ^ generator.hashCode();
  }

  /**
  * Returns the subgroup order prime component of the signature algorithm.
  * @return The subgroup order prime component of the signature algorithm.
  */
  public BigInteger getQ()
  {
    return subgroupOrder;
  }

  /**
  * Returns the prime component of the signature algorithm.
  * @return The prime component of the signature algorithm.
  */
  public BigInteger getP()
  {
    return prime;
  }

  /**
  * Returns the generator component of the signature algorithm.
  * @return The generator component of the signature algorithm.
  */
  public BigInteger getG()
  {
    return generator;
  }


  /** 
  * Overridden method from Object class. Compares this object with the specified object 
  * for equality. Returns true if and only if the specified Object is also a 
  * DSAParams object and has the sames parameters than this object.
  * @return true if the specified object is equal to this object, otherwise false.
  */
  @Override
  public boolean equals(Object other)
  {
    
    if (other == null || !(other instanceof DSAParams)) {
      return false;
    }
    DSAParams otherParams = (DSAParams) other;

    if (!prime.equals(otherParams.getP())) {
      return false;
    }

    if (!subgroupOrder.equals(otherParams.getQ())) {
      return false;
    }

    if (!generator.equals(otherParams.getG())) {
      return false;
    }

    return true;
  }

  /**
  * Reconstruct this object from the given DSAParams ASN1Object.
  * The encoding is described at toASN1Object().
  * @param inParam The ASN1 object we want to decode.
  * @throws CodingException If the encoding is not a valid encoding
  */
  private void decodeASN1(ASN1Object inParam) throws CodingException
  {
    try {
      // we must have a SEQUENCE
      if (!inParam.isA(ASN.SEQUENCE)) {
        throw new CodingException();
      }

      // we must have at least 3 components
      if (inParam.countComponents() < 3) {
        throw new CodingException();
      }
      // extract the prime
      prime = (BigInteger) inParam.getComponentAt(0).getValue();
      // extract the subgroup order
      subgroupOrder = (BigInteger) inParam.getComponentAt(1).getValue();
      // extract the generator
      generator = (BigInteger) inParam.getComponentAt(2).getValue();

    } catch (Exception ex) {
      throw new CodingException();
    }
  }


  /**
  * Initialize this object with a provided java.security.interfaces.DSAParams object.
  * @param params The parameters from a java.security.interfaces.DSAParams object.
  */
  public DSAParams(java.security.interfaces.DSAParams params)
  {
    this(params.getP(), params.getQ(), params.getG());
  }

  /**
  * Construct this object with the given big prime, subgroup order prime and generator.
  * @param p The big prime.
  * @param q The subgroup order prime.
  * @param g The generator.
  */
  public DSAParams(BigInteger p, BigInteger q, BigInteger g)
  {
    this.prime = p;
    this.subgroupOrder = q;
    this.generator = g;
  }

  /**
  * Reconstruct this object from the given DSAParams ASN1Object.
  * The encoding is described at toASN1Object().
  * @param inParam The ASN1 object we want to decode.
  * @throws CodingException If the encoding is not a valid encoding
  */
  public DSAParams(ASN1Object inParam) throws CodingException
  {
    decodeASN1(inParam);
  }

  
}
