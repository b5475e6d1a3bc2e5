/*
 * Extracts a read-only summary of one XAdES signature, all of it in the constructor. The summary
 * holds the id, the signing time, DER time-stamp tokens, OCSP responses, the signer's certificate,
 * counter-signatures and references to the signed data objects. Each counter-signature is
 * summarized by recursively constructing another XAdESSignatureInfo. The certificate comes from
 * KeyInfo X509Data, and issuer/serial entries are resolved through the certificate store. Each
 * reference to an XMLDSig Object is paired with a DataObjectFormat by id to obtain a filename. The
 * getters return the internal lists themselves.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.internet.MIMEUtils;

class XAdESSignatureInfo implements SignatureInfo 
{
    String signatureId;
    /**
     * Stays null when the signature has no SigningTime signed property.
     */
    Date signingDate = null;
    /**
     * Stays null when no X509Data in KeyInfo yields a certificate.
     */
    private X509Certificate certificate = null;
    private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
    private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();
    private List<byte[]> ocspResponses = new ArrayList<byte[]>();
    private List<byte[]> timeStampTokens = new ArrayList<byte[]>();
    
    @SuppressWarnings( "unchecked" )
	public XAdESSignatureInfo( XAdESSignature xs ) throws PKIException, IOException 
    {
        this.signatureId = xs.getId();
        
        List<SignatureTimeStamp> sigTstList = SignatureUtil.getUnsignedPropertyValues( xs, ObjectID.timeStampToken );
        for( SignatureTimeStamp sts : sigTstList ) 
        {
        	TimeStampToken ts = sts.getTimeStampToken();
        	// Keeps only tokens of the TSP implementation class, encoded as DER. Other token types
        	// are skipped without error.
        	if (ts instanceof TSPTimeStampTokenImpl)
        	{
        		TSPTimeStampTokenImpl tst = (TSPTimeStampTokenImpl)ts;
	            try 
	            {
					timeStampTokens.add(tst.getDEREncoded( ));
				} catch (TimeStampTokenException e) 
				{
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
				}
        	}
        	
        }
        
        List<CounterSignature> counterSignatureList = SignatureUtil.getUnsignedPropertyValues( xs, ObjectID.countersignature );
        for( CounterSignature signature : counterSignatureList ) 
        {
            XAdESSignature counterSignature = ( XAdESSignature ) signature.getSignature();
            // Recursion handles nested counter-signatures to any depth. Each level fully builds
            // its own summary.
            XAdESSignatureInfo counterSignatureInfo = new XAdESSignatureInfo( counterSignature );
            this.counterSignatures.add( counterSignatureInfo );
        }
        
        SigningTime sigTime = ( SigningTime ) SignatureUtil.getSignedPropertyValue( xs, ObjectID.signingTime );
        if( null != sigTime ) 
        {
            this.signingDate = sigTime.getDate();
        }
        
        // sprawdzenie czy są dostępne odpowiedzi OCSP
        List<RevocationValues> revocationValuesList = SignatureUtil.getUnsignedPropertyValues( xs, ObjectID.id_aa_ets_revocationValues );
        
        if( null != revocationValuesList && revocationValuesList.size() > 0 ) 
        {
            // Only the first RevocationValues property is read, and any further ones are ignored.
            RevocationValues revocationValues = revocationValuesList.get( 0 );
            List<EncapsulatedOCSPValue> ocspValues = revocationValues.getOCSPValues();
            if( null != ocspValues ) 
            {
                for( EncapsulatedOCSPValue value : ocspValues ) 
                {
                	ocspResponses.add(value.getOCSPResponse( )) ;
                }
            }
             
        }
        
        KeyInfo keyInfo = xs.getKeyInfo();
        // A signature without KeyInfo is treated as having empty content, which leaves the
        // certificate null.
        List keyInfoContentList = null != keyInfo ? keyInfo.getContent() : new ArrayList();
        for( Object keyInfoContent : keyInfoContentList ) 
        {
            if( keyInfoContent instanceof X509Data )
            {
            	List<X509Certificate> keyInfoCerts = new ArrayList<X509Certificate>();
                UniCertificateStoreManager ksm = UniCertificateStoreManagerFactory.getInstance();
                for( Object item : ((X509Data) keyInfoContent).getContent( ) ) 
                {
    				if (item instanceof X509Certificate) 
    				{
    					keyInfoCerts.add((X509Certificate) item);
    				} 
    				else if (item instanceof X509IssuerSerial) 
    				{
    					// An issuer/serial reference is looked up in the certificate store. If no
    					// certificate is found, the entry is dropped rather than reported.
    					X509Certificate x509cert = ksm.getCertificate(
    										new X500Principal(((X509IssuerSerial) item).getIssuerName()), 
    										((X509IssuerSerial) item).getSerialNumber());
    					if (null != x509cert)
    						keyInfoCerts.add(x509cert);
    				}
    			}
               
                // A single certificate is taken as the signer directly. With none or several, the
                // store builds a path from the collection and its target is used.
                if (keyInfoCerts.size() == 1)
                {
                	this.certificate = keyInfoCerts.get(0);
                }
                else
                {
                	CertificationPath cp = ksm.getCertificationPathFromCollection(keyInfoCerts);
                	this.certificate = cp.getTargetCertificate();
                }
            }
            // Stops at the first X509Data that produced a certificate. Later KeyInfo entries are
            // not examined.
            if( null != this.certificate ) 
            {
                break;
            }

        }
        
        List dataObjectFormats = SignatureUtil.copyDataObjectFormats( xs );
        List references = xs.getSignedInfo().getReferences();
        try 
        {
            if( null != references ) 
            {
                for( Iterator i = references.iterator( ); i.hasNext( ); ) 
                {
                    Object obj = i.next( );
                    Reference ref = (Reference) obj;
                    String uri = ref.getURI( );
                    // By operator precedence, a reference is skipped when it has a type other than
                    // the XMLDSig Object type, or when it has no URI. Untyped references with a
                    // URI are kept.
                    if( null != ref.getType( ) && !ref.getType( ).equals("http://www.w3.org/2000/09/xmldsig#Object" ) || null == uri ) 
                    {
                        continue;
                    }

                    DataObjectFormat dataObjectFormat = null;
                    // Finds the DataObjectFormat whose ObjectReference is "#" plus the reference
                    // id. For example, a reference with id r1 matches "#r1".
                    Iterator j = dataObjectFormats.iterator( );
                    while( j.hasNext( ) ) 
                    {
                        Object elem = j.next( );
                        dataObjectFormat = ( DataObjectFormat )elem;
                        String objRef = dataObjectFormat.getObjectReference( ).getURI();
                        if( null != objRef && objRef.equals( "#" + ref.getId() ) ) 
                        {
                            break;
                        }

                        // Resetting the variable here ensures that it ends as null when no format
                        // matches.
                        dataObjectFormat = null;
                    }

                    if( null != dataObjectFormat ) 
                    {
                        // The filename is taken from a Content-Disposition-style value in the
                        // format's description.
                        this.signedDataReferences.add( 
                        		new SignedDataReference( new URI( uri ), ref.getDigestValue(), ref.getId(), 
                        		MIMEUtils.getContentDispositionFilename(dataObjectFormat.getDescription())));                        

                    } else 
                    {
                        this.signedDataReferences.add( 
                        		new SignedDataReference( new URI( uri ), ref.getDigestValue(), ref.getId() ));
                    }
                }

            }
        } catch( URISyntaxException e ) 
        {
        	// A malformed reference URI aborts construction of the whole summary, including any
        	// counter-signatures already processed.
        	throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } 
    }

    /* 
     * (non-Javadoc)
     * @see pl.pelritec.procertum.SignatureInfo#getId()
     */
    public String getId() 
    {
        return signatureId;
    }

    /* 
     * (non-Javadoc)
     * @see pl.pelritec.procertum.SignatureInfo#getCertificate()
     */
    public X509Certificate getCertificate() 
    {
        return certificate;
    }

    /* 
     * (non-Javadoc)
     * @see pl.pelritec.procertum.SignatureInfo#getCounterSignatures()
     */
    public List<SignatureInfo> getCounterSignatures() 
    {
        return counterSignatures;
    }

    /* 
     * (non-Javadoc)
     * @see pl.pelritec.procertum.SignatureInfo#getSignedDataReferences()
     */
    public List<SignedDataReference> getSignedDataReferences() 
    {
        return signedDataReferences;
    }

    /**
     * Returns an empty string when the signature has no id. Otherwise it returns the certificate's
     * subject and serial number followed by the id in parentheses.
     */
    public String toString() 
    {
        StringBuffer buff = new StringBuffer();
        if( getId() != null ) 
        {
        	buff.append( CertificateInfoUtil.getSubjectAndSerialNumberString(getCertificate()) );
            buff.append( " (" + getId() + ")" );
        }
        return buff.toString();
    }    
}
