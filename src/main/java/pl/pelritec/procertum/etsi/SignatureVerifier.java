package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfoStream;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Weryfikacja podpisów CMS oraz budowa drzewa podpisów i kontrasygnat.
 */
class SignatureVerifier {

	
	private static final Logger logger = LoggerFactory.getLogger(SignatureVerifier.class);

	
	/**
	 * Running counter of signature ids; parse resets it to -1 so the first signer gets 0.
	 */
	int signatureIndex = -1;
	
	/**
	 * Weryfikuje podpis
	 * Parametr explicitData jest wymagany jedynie w przypadku, gdy
	 * podpis jest podpisem odłączonym (tzw. podpis explicit)
	 * 
	 * @param in Podpis CMS
	 * @param explicitData Dane w przypadku podpisu w formacie explicit
	 * @param out Strumień, do którego zapisywana jest podpisana treść
	 * @param signatureId id podpisu
	 * @throws IOException
	 * @throws CMSException 
	 * @throws CodingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws PKIException 
	 */
	public void verify(InputStream in, InputStream explicitData, OutputStream out, String signatureId) throws IOException, CMSException, CodingException, NoSuchAlgorithmException, PKIException {
		// Detached signatures need the signed data from explicitData; it is fed in before the
		// listener is attached.
		SignedDataStream sds = new SignedDataStream(new ASN1InputStream(in));
		if (sds.getMode() == SignedDataStream.EXPLICIT) {
			if (null == explicitData)
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");
			sds.setInputStream(explicitData);
		}
		AbstractSignatureListener listener = new SignatureVerificationListener(false, null, null, signatureId);
		if (null != out)
			listener.setOutputStream(out);
		sds.setSDSEncodeListener(listener);
		// Content is processed in 2048-byte blocks.
		sds.setBlockSize(2048);
		
		// For detached content the data must be read through to digest it before the structure is
		// re-encoded.
		if (sds.getMode() == SignedDataStream.EXPLICIT)
			IOUtils.copy(sds.getInputStream(), new NullOutputStream()); 
					
		ContentInfoStream cis = new ContentInfoStream(sds);
		try {
			logger.info("Sprawdzanie integralności podpisu");
			// Re-encoding the structure triggers the listener callbacks, which perform the actual
			// verification; the output itself is discarded.
			cis.writeTo(new NullOutputStream());
		}
		catch (Exception e) {
			// The listener's stored exception takes precedence, since the one thrown here may only
			// wrap its message.
			e = listener.getException()!=null ? listener.getException() : e;
			logger.error("Wyjątek podczas weryfikacji podpisu: "+e.getClass().getSimpleName(), e);
			if (e instanceof UniETSIException)
				throw (UniETSIException) e;
			else if (e instanceof IOException)
				throw (IOException) e;
			else if (e instanceof CMSSignatureException) {
				CMSSignatureException ce = (CMSSignatureException) e;
				// Content hash and signature value failures inside the library are reported as
				// integrity errors like those from the listener.
				if ((ce.getWrappedException() != null) && ((ce.getWrappedException() instanceof InvalidContentHashException) || (ce.getWrappedException() instanceof InvalidSignatureValueException))) {
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(signatureId)?signatureId:"*");
				}
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Parsuje strukturę CMS, tworząc drzewo zawierające podpis oraz kontrasygnaty
	 * 
	 * @param is input stream pliku zawierającego podpis CMS
	 * @return SignatureInfo podpisu (razem z kontrasygnatami)
	 * @throws IOException 
	 * @throws UniETSIException 
	 * @throws CodingException 
	 * @throws CMSException 
	 */
	SignatureInfoList parse(InputStream is) throws IOException, UniETSIException, CodingException, CMSException {
		signatureIndex = -1; // wyzerowanie pozycji sygnatury
		
		if (is == null) 
			throw new IllegalArgumentException("is is null");
		SignatureInfoList result = null;
		SignedDataStream sds = null; 
		try {
			// Any parse failure means the input is not a signed structure.
			sds = new SignedDataStream(new ASN1InputStream(is)); 
		}
		catch (Exception e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		
		// Detached content is unavailable when only parsing, so an empty stream stands in to let
		// the signer infos be read.
		if (SignedDataStream.EXPLICIT == sds.getMode()) 
			sds.setInputStream(new ByteArrayInputStream(new byte[0]));
		
		IOUtils.copy(sds.getInputStream(), new NullOutputStream());
		return collectSignatures(sds);
	}
		
	/**
	 * Zbiera sygnatury podpisu w jedno drzewo
	 * @param sds
	 * @return
	 * @throws CodingException 
	 * @throws CMSException 
	 * @throws UniETSIException 
	 */
	private SignatureInfoList collectSignatures(SignedDataStream sds) throws CodingException, CMSException, UniETSIException {
		SignatureInfoList sigs = new SignatureInfoList();
		SignerInfo[] signers = sds.getSignerInfos();
		for (int i = 0; i < signers.length; i++) {
			SignerInfo si = signers[i];
			
			// Ids are assigned depth-first: a signer, then its countersignatures each followed by
			// their own nested ones, matching the ids used by searchForSignById.
			signatureIndex++;
			SignatureInfo signature = new SignatureInfoImpl(sds, si, signatureIndex);
			sigs.add(signature);
			
			Attribute[] countersigns = signers[i].getUnsignedAttributes(iaik.asn1.ObjectID.countersignature);
			if (countersigns != null) {
				for (int j = 0; j < countersigns.length; j++) {
					CounterSignature cs = (CounterSignature) countersigns[j].getAttributeValue();
					
					signatureIndex++;
					SignatureInfo csi = new SignatureInfoImpl(sds, cs, signatureIndex);
					((SignatureInfoImpl) signature).addCounterSignature(csi); 
					collectCounterSignatures(sds, cs, csi);
				}
			}
		}
		return sigs;
	}

	/**
	 * Rekurencyjnie dobiera kontrasygnatury 
	 * 
	 * @param sds
	 * @param parent
	 * @param parentSig
	 * @throws UniETSIException 
	 * @throws CMSException 
	 * @throws CodingException 
	 */
	private void collectCounterSignatures(SignedDataStream sds, CounterSignature parent, SignatureInfo parentSig) throws CodingException, CMSException, UniETSIException {
		Attribute[] attributes = parent.getUnsignedAttributes();
		
		// A countersignature without unsigned attributes ends the recursion.
		if (attributes == null) return;
		
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].getType().equals(iaik.asn1.ObjectID.countersignature)) {
				CounterSignature cs = (CounterSignature) attributes[i].getAttributeValue();

				signatureIndex++;
				SignatureInfo csi = new SignatureInfoImpl(sds, cs, signatureIndex);
				((SignatureInfoImpl) parentSig).addCounterSignature(csi);
				collectCounterSignatures(sds, cs, csi);
			}
		}		
	}	
	
}
