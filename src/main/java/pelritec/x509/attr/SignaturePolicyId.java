package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * Obiekt ASN1: SignaturePolicyId.
 */
public class SignaturePolicyId implements ASN1Type {

	/** identyfikator atrybutu */
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.15", "sigPolicyId");
	/** identyfikator obiektu */
	private ObjectID policyId;
	/** algorytm skrotu danych */
	private AlgorithmID hashAlgorithm;
	/** wartosc skrotu danych */
	private OCTET_STRING hashValue;
	/** sekwencja obiektow SigPolicyQualifierInfo */
	private SEQUENCE qualifiers; 
	
    /**
     * Konstruktor tworz¹cy pusty obiekt.
     */
    public SignaturePolicyId() {
    	
    }
    
    /**
     * Konstruktor tworz¹cy obiekt z podanych danych.
     * 
     * @param policyId - identyfikator obiektu 
     * @param hashAlgorithm - algorytm skrotu danych
     * @param hashValue - wartosc skrotu danych
     */
    public SignaturePolicyId(ObjectID policyId, AlgorithmID hashAlgorithm, OCTET_STRING hashValue) {
    	this.policyId = policyId;
    	this.hashAlgorithm = hashAlgorithm;
    	this.hashValue = hashValue;
    }
    
    /**
     * Konstruktor tworz¹cy obiekt z podanych danych.
     * 
     * @param object - obiekt object powinien byc w postaci dekodowalnej
     * @throws CodingException
     */
    public SignaturePolicyId(ASN1Object object) throws CodingException{
    	decode(object);
    }
    
    /**
     * Ustawia sigPolicyQualifiers.
     * 
     * @param qualifiers - IA5String - lista qualifier URI
     * @throws CodingException
     */
    public void setSigPolicyQualifiers(IA5String[] qualifiers ) throws CodingException{
    	if(this.qualifiers == null){
    		this.qualifiers = new SEQUENCE();
    	}
    	
    	// Qualifiers are appended to any existing sequence, so calling twice keeps both sets; each
    	// becomes a uri qualifier.
    	for(int i=0; i< qualifiers.length; i++){
    		SigPolicyQualifierInfo sigQi = new SigPolicyQualifierInfo(SigPolicyQualifierInfo.uri, qualifiers[i]);
    		this.qualifiers.addComponent(sigQi.toASN1Object());
    	}
    }

    /**
     * @return - sekwencja zawieraj¹ca obiekty SigPolicyQualifierInfo.
     */
    public SEQUENCE getSigPolicyQualifiers() {
		return qualifiers;
	}
	
	/**
	 * @return - zwraca wartosc Hash danych
	 * 
	 * @throws Exception
	 */
    public byte[] getHashValue() throws Exception {
    	return hashValue.getWholeValue();
    }

    /**
     * @return - zwraca SP URI
     */
	public IA5String[] getSigQualifiers() throws Exception {
		// Throws if no qualifiers were set or decoded, because the sequence is then null.
		SEQUENCE qualifiers = getSigPolicyQualifiers();
		IA5String[] qual = new IA5String[qualifiers.countComponents()];
		for(int i=0; i <qualifiers.countComponents(); i++){
			SigPolicyQualifierInfo qualifInfo = new SigPolicyQualifierInfo(qualifiers.getComponentAt(i));
			// A non-uri qualifier leaves a null entry in the returned array.
			qual[i] = qualifInfo.getSPuri();
		}
		return qual;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE object = new SEQUENCE();
		// Encodes as SEQUENCE { policyId, SEQUENCE { hashAlgorithm, hashValue }, qualifiers? };
		// hashAlgorithm and hashValue must be set or this fails.
		object.addComponent(policyId);
		SEQUENCE object2 = new SEQUENCE();
		object2.addComponent(hashAlgorithm.toASN1Object());
		object2.addComponent(hashValue);
		object.addComponent(object2);
		if(qualifiers != null){
			object.addComponent(qualifiers);
		}
		return object;
	}

	
	public void decode(ASN1Object object) throws CodingException {
		SEQUENCE seq = (SEQUENCE)object;
		int count = seq.countComponents();
		
		policyId = (ObjectID) seq.getComponentAt(0);
		SEQUENCE seq2 = (SEQUENCE) seq.getComponentAt(1);
		hashAlgorithm = new AlgorithmID(seq2.getComponentAt(0));
		hashValue = (OCTET_STRING) seq2.getComponentAt(1);
		// A third component is read only if present, otherwise any earlier qualifiers are kept
		// unchanged.
		if(count > 2){
			qualifiers = (SEQUENCE) seq.getComponentAt(2);
		}
	}
	
	/**
	 * @return - wynik metody toString dla obiektu SignaturePolicyId
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nsigPolicyId: " + policyId);
		sb.append("\nhashAlgorithm: " + hashAlgorithm);
		// Throws if hashValue was never set.
		sb.append("\nhashValue: " + hashValue.toString(true));
		if(qualifiers != null) {
			for (int i = 0; i < qualifiers.countComponents(); i++) {
				sb.append("sigPolicyQulifier " + i + ": " + qualifiers.getComponentAt(i).toString());
			}
		}
		return sb.toString();
	}
    
}
