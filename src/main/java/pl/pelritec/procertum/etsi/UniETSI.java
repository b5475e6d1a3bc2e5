package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Interfejs dostepu do funkcjonalnosci standardu ETSI.
 * 
 */
public interface UniETSI {
	
	/**
	 * Funkcja podpisujaca zgodnie z ETSI. 
	 * 
	 * @param in
	 * @param cert
	 * @param key
	 * @param type
	 * @param out
	 * @throws IOException
	 * @throws UniETSIException
	 * @throws PKIException
	 */
    void sign(InputStream in, X509Certificate cert, PrivateKey key, 
    		SignatureType type, OutputStream out ) throws IOException, UniETSIException, PKIException;
   
	/**
	 * Podpisywanie kwalifikowane zgodnie z ETSI.
	 * 
	 * @param in plik do podpisania
	 * @param cert certyfikat podpisujacego
	 * @param key klucz prywatny podpisujacego
	 * @param type wybrany poziom podpisu
	 * @param out strumien wyjsciowy
	 * @throws IOException
	 * @throws UniETSIException
	 * @throws PKIException
	 */
    void signQualified(InputStream in, X509Certificate cert, PrivateKey key, 
    		SignatureType type, OutputStream out ) throws IOException, UniETSIException, PKIException;
    
    /**
     * Kontrasygnowanie podpisu.
     * Parametr in jest plikiem z sygnaturami, ktore beda kontrasygnowane.  
     * 
     * @param in 
     * @param signatureID
     * @param cert
     * @param key
     * @param out
     * @throws IOException
     * @throws PKIException
     */
    void counterSign(InputStream in, String signatureID, X509Certificate cert, PrivateKey key, OutputStream out) throws IOException, PKIException; 

    /**
     * Counter-signs like counterSign, but as a qualified signature.
     */
    void counterSignQualified(InputStream in, String signatureID, X509Certificate cert, PrivateKey key, OutputStream out) throws IOException, PKIException;
    
    /**
     * Weryfikacja podpisu.
     * @param sig
     * @param idc
     * @throws IOException
     * @throws UniETSIException
     */
    void validate(InputStream sig, InputStream idc) throws IOException, UniETSIException;  
    
    /**
     * Pobranie rodzaju podpisu (poziomu zgodnosci z ETSI).
     * 
     * @param sig
     * @throws UniETSIException
     * @throws IOException
     */
    SignatureType getSignatureType(InputStream sig) throws UniETSIException, IOException;
    
    /**
     * Ustawienie makiety polityki podpisu
     * @param policy - Stream danych zawierający makietę polityki podpisu
     * @throws IOException
     * @throws UniETSIException
     */
    void setSignaturePolicy( InputStream policy ) throws IOException, UniETSIException;

	/**
	 * Returns information about every signature found in the given stream.
	 */
	List<SignatureInfo> getSignatures(InputStream sig) throws IOException,
			PKIException;

	/**
	 * Sets the properties used by later signing calls on this instance.
	 */
	void setSignProperties(SignProperties props);
}
