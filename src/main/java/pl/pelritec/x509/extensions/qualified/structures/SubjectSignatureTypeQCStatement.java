/*
 * Reads and writes a qualified-certificate statement whose content is a single ENUMERATED value,
 * held in subjectSignatureType. Each construction registers the class with QCStatement under
 * statementID. decode replaces the value, and toASN1Object and toString report it.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

/**
 * Klasa obsługi struktury SubjectSignatureTypeQCStatement wykorzystywanej w certyfikatach kwalifikowanych.
 *
 */
public class SubjectSignatureTypeQCStatement extends QCStatementInfo {
	/**
	 * Id struktury SubjectSignatureTypeQCStatement
	 */
	public static final ObjectID statementID = new ObjectID("1.2.616.1.101.3.1.1.2", "SubjectSignatureTypeQCStatement");
	/**
	 * Default used until a value is decoded.
	 */
	private int subjectSignatureType = 1;

	/**
	 * Konstruktor klasy
	 */
	public SubjectSignatureTypeQCStatement() {
		//rejestrujemy rozszerzenie
		QCStatement.register(statementID, SubjectSignatureTypeQCStatement.class);
	}
	
	/**
	 * Dekoduje rozszerzenie kwalifikowane.
	 */
	@Override
	public void decode(ASN1Object object) throws CodingException {
		try{
			ENUMERATED enumerated = (ENUMERATED) object;
			// A wrong ASN.1 type and a value that is not an Integer both end in CodingException;
			// the field keeps its previous value because the assignment is never reached.
			subjectSignatureType = (Integer) enumerated.getValue();
		}catch (Exception e) {
			throw new CodingException("Błąd parsowanie struktury SubjectSignatureType.");
		}
	}

	/**
	 * Wykodowuje rozszerzenie kwalifikowane.
	 */
	@Override
	public ASN1Object toASN1Object() {
		return new ENUMERATED(subjectSignatureType);
	}
	
	public int getSubjectSignatureType(){
		return subjectSignatureType;
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("\nsubjectSignatureType: ").append(subjectSignatureType);
		return buf.toString();
	}

}
