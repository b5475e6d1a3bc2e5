package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class SigPolicyQualifierInfo implements ASN1Type{
	
	/** identyfikator SP URI*/
	public static ObjectID uri = new ObjectID("1.2.840.113549.1.9.16.5.1", "uri");	
	/** id userNotice*/
	public static ObjectID unotice = new ObjectID("1.2.840.113549.1.9.16.5.2", "unotice");	
	/** identyfikator obiektu */
	private ObjectID qualifierId; 
	/** identyfikator SP URI */
	private IA5String spUri;

    /**
     * Konstruktor tworz¹cy pusty obiekt.
     */
    public SigPolicyQualifierInfo() {
    	
    }
	
    public SigPolicyQualifierInfo(ObjectID qualifierId, IA5String spUri) {
    	super();
    	this.qualifierId = qualifierId;
    	this.spUri = spUri;
    }
    
    /**
     * Konstruktor tworz¹cy obiekt z podanych danych.
     * 
     * @param object - obiekt object powinien byc w postaci dekodowalnej
     * @throws Exception
     */
    public SigPolicyQualifierInfo(ASN1Object object) throws Exception{
    	// Decoding a non-SEQUENCE or a missing first element fails here with a cast or index
    	// exception.
    	decode(object);
    }
    
    /**
     * @return - identyfikator obiektu
     */
    public ObjectID getSigPolicyQualifierId() {
		return qualifierId;
	}
    
    /**
     * @return - identyfikator SP URI
     */
    public IA5String getSPuri() {
		return spUri;
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(qualifierId);
		// Only the uri and unotice qualifiers can be encoded; any other id throws. For unotice an
		// empty SEQUENCE is written, not real notice content.
		if(qualifierId.equals(uri)){
			seq.addComponent(spUri);
		}
		else if(qualifierId.equals(unotice)){
			seq.addComponent(new SEQUENCE());
		}
		else{
			throw new CodingException("Nie zdefiniowany sigPolicyQualifierId!");
		}
		
		return seq;
	}
	
	public void decode(ASN1Object object) throws CodingException {
		SEQUENCE seq = (SEQUENCE)object;
		qualifierId = (ObjectID) seq.getComponentAt(0);
		// Only a uri qualifier reads its second element; for other ids spUri stays as before, null
		// on a fresh object.
		if(qualifierId.equals(uri)) {
			spUri = (IA5String) seq.getComponentAt(1);
		}
	}
	
	/**
	 * @return - wynik metody toString dla obiektu SigPolicyQualifierInfo
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nsigPolicyQualifierId: " + qualifierId);
		// Needs a non-null qualifierId, and for uri a non-null spUri, or this throws.
		if(qualifierId.equals(uri)){
			sb.append("" + spUri.toString());
		}
		else if(qualifierId.equals(unotice)){
			sb.append("" + unotice);
		}
		return sb.toString();
	}
}
