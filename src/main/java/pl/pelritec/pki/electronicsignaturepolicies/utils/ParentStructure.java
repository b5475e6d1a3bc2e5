package pl.pelritec.pki.electronicsignaturepolicies.utils;

import iaik.asn1.ASN1Type;

/**
 * 
 * Klasa wykorzystywana do oznaczenia wszystkich klas kodujących/dekodujących struktury DER
 *
 */
public abstract class ParentStructure implements ASN1Type{
	
	
}
