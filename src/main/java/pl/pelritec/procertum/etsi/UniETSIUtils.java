package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;

public class UniETSIUtils
{
	private static final Logger logger = LoggerFactory.getLogger( UniETSIUtils.class );
	/**
	 * Shared position counter for the depth-first search; only valid inside the synchronized
	 * search method.
	 */
	private static int searchCounter = -1;


	/**
	 * Finds the signer certificate first among the SignedData certificates, then in the
	 * certificate store; returns null when neither has it.
	 */
	public static X509Certificate getCertificate( SignedDataStream sig, CertificateIdentifier certID ) throws CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException
	{
		X509Certificate cert = null;
		X509Certificate[] certs = sig.getX509Certificates();
		
		for( X509Certificate x : certs )
			if( certID.identifiesCert( x ) )
				return x;
	
		// cert is always null here, since a match has already returned.
		if( null == cert )
			if( logger.isDebugEnabled() ) logger.debug("Nie znaleziono certyfikatu w SignedData (" + certID.toString() + ")" );
		
		java.security.cert.X509Certificate certFromStore = UniCertificateStoreManagerFactory.getInstance().getCertificate(certID);
		
		if( null == certFromStore )
		{
			if( logger.isDebugEnabled() ) logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów ("  + certID.toString() + ")"  );
		}
		else
		{
			// Re-encoding turns the store's JDK certificate into the IAIK X509Certificate type.
			cert = new X509Certificate( certFromStore.getEncoded() );
		}
		
		return cert;
	}

	
	/**
	 * Wyszukanie podpisu (SignerInfo lub kontrasygnatury) na podstawie miejsca w kolejnosci podpisów.
	 * 
	 * @param sigStream
	 * @param id
	 */
	public static Object searchForSignById(SignedDataStream sigStream, int id){
		Object[] rt = searchForSignnerAndParentById(sigStream, id);
		
		if( null == rt )
			return null;
		
		// jesli znaleziono obiekt wyniku dostepny pod indeksem 0
		return rt[0];
	}
	

	/**
	 * Wyszukanie obiektu podpisu, dla ktorego szukana sygnatura jest kontrasygnaturą
	 * 
	 * @param sigStream
	 * @param id
	 */
	public static Object searchForSignParentById(SignedDataStream sigStream, int id){
		Object[] rt = searchForSignnerAndParentById(sigStream, id);
		
		if( null == rt )
			return null;
		
		// jesli znaleziono obiekt rodzica dostepny pod indeksem 1
		return rt[1];
	}
	
	
	/**
	 * Wyszukanie podpisu na podstawie miejsca w kolejnosci podpisów (przejscie drzewa w glab:
	 * najpierw SignerInfo, potem jego kontrasygnatury i ich zagniezdzone kontrasygnatury). <br/>
	 * Obiekt wynikowy zawiera dwa elementy:<br/>
	 * [0] - to obiekt podpisu (czyli SignerInfo jesli podpis elementarny i CounterSignature jesli kontrasygnatura)<br/> 
	 * [1] - obiekt rodzica (SignerInfo lub CounterSignature) lub null jesli brak rodzica.<br/>
	 * Zwraca null, jesli nie znaleziono podpisu.
	 * 
	 * @param sigStream
	 * @param id
	 */
	public static synchronized Object[] searchForSignnerAndParentById(SignedDataStream sigStream, int id){

		// searchCounter jest polem statycznym, dlatego metoda jest synchronizowana
		// i licznik jest zerowany przy kazdym wywolaniu
		searchCounter = -1;

		// The same array is filled and returned by the nested search too, so a hit always yields
		// [signature, parent].
		Object[] rt = new Object[2];
		
		/*
		 * Najpierw sprawdzany jest podpis elementarny (SignerInfo), a dopiero potem jego kontrasygnatury.   
		 */
		SignerInfo[] elementarySigs = sigStream.getSignerInfos();
		// Numbering goes depth-first from 0: e.g. one SignerInfo with two counter-signatures, the
		// first of which has one nested counter-signature, gives 0 = SignerInfo, 1 = first, 2 =
		// its nested one, 3 = second.
		for( int i=0; i<elementarySigs.length; i++ )
		{
			SignerInfo elementarySig = elementarySigs[i];

			searchCounter++;
			if( id==searchCounter ){
				rt[1] = null;
				rt[0] = elementarySig;
				return rt;
			}

			// Only countersignature attributes are requested here, so no type filtering is needed
			// at this level.
			Attribute[] counterSigs = elementarySig.getUnsignedAttributes( ObjectID.countersignature );

			if( null != counterSigs )
			{
				for( int k=0; k<counterSigs.length; k++ )
				{
					CounterSignature counterSig = null;
					try
					{
						counterSig = (CounterSignature)counterSigs[k].getAttributeValue();
					}
					catch( CodingException ce )
					{
						logger.error( "Błąd wyszukiwania podpisu o id = " + id, ce );
						// A decoding error aborts the search unchecked instead of skipping, since
						// skipping would shift the numbering of later signatures.
						throw new RuntimeException( ce );
					}
					
					
					searchCounter++;
					if( id==searchCounter ){
						rt[1] = elementarySig;
						rt[0] = counterSig;
						return rt;
					}
					
					// Nested counter-signatures are counted before the next sibling, keeping the
					// depth-first order.
					Object[] testRt = searchNestedCounterSignature( id, rt, counterSig );
					if( testRt!=null ){
						// znaleziono! 
						return testRt;
					}
				}
			}
		}
		
		// Reached when id is negative or larger than the number of signatures.
		return null;
	}


	private static Object[] searchNestedCounterSignature(int id, Object[] rt, CounterSignature parentCountSig){
		// Unlike the top level, every unsigned attribute is returned here, so non-countersignature
		// types are skipped below.
		Attribute[] counterSigs = parentCountSig.getUnsignedAttributes();

		if( null != counterSigs )
		{
			for( int k=0; k<counterSigs.length; k++ )
			{
				// jesli atrybut nie jest typu counterSig  to ignorujemy
				if( !counterSigs[k].getType().equals(ObjectID.countersignature) )
					continue;
				
				CounterSignature counterSig = null;
				
				try
				{
					counterSig = (CounterSignature)counterSigs[k].getAttributeValue();
				}
				catch( CodingException ce )
				{
					logger.error( "Błąd wyszukiwania podpisu o id = " + id, ce );
					throw new RuntimeException( ce );
				}
				
				
				// Incremented only for counter-signatures, so other attributes do not use up an
				// id.
				searchCounter++;
				if( searchCounter==id ){
					rt[1] = parentCountSig;
					rt[0] = counterSig;
					return rt;
				}
				
				// Recursion depth follows the counter-signature nesting depth.
				Object[] testRt = searchNestedCounterSignature( id, rt, counterSig );
				if( testRt!=null ){
					// znaleziono! 
					return testRt;
				}
			}
		}
		
		return null;	
	}
	
	/**
	 * @param obj
	 * 
	 * @return jesli brak zwraca null
	 * @throws CodingException
	 */
	public static CompleteCertificateRefs getCompleteCertificateRefs(Object obj) throws CodingException{
		// Objects other than SignerInfo or CounterSignature return null.
		Attribute certRefsAttr = null;
		
		if( obj instanceof SignerInfo ){
			certRefsAttr = ((SignerInfo)obj).getUnsignedAttribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs);
		}else if( obj instanceof CounterSignature ){
			certRefsAttr = ((CounterSignature)obj).getUnsignedAttribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs);
		}
		
		if(certRefsAttr==null)
			return null;
		
		// The attribute value is re-parsed through its ASN.1 form into the pelritec type.
		CompleteCertificateRefs rt = new CompleteCertificateRefs(certRefsAttr.getAttributeValue().toASN1Object());
		
		return rt;
	}

	
	/**
	 * @param obj
	 * 
	 * @return jesli brak zwraca null
	 * @throws CodingException
	 */
	public static CompleteRevocationRefs getCompleteRevocationRefs(Object obj) throws CodingException{
		// Objects other than SignerInfo or CounterSignature return null.
		Attribute revRefsAttr = null;
		
		if( obj instanceof SignerInfo ){
			revRefsAttr = ((SignerInfo)obj).getUnsignedAttribute( pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs);
		}else if( obj instanceof CounterSignature ){
			revRefsAttr = ((CounterSignature)obj).getUnsignedAttribute( pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs);
		}
		
		if(revRefsAttr==null)
			return null;
		
		CompleteRevocationRefs rt = new CompleteRevocationRefs(revRefsAttr.getAttributeValue().toASN1Object());
		
		return rt;
	}	

}
