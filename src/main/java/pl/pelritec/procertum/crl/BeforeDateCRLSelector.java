package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRL;
import java.security.cert.X509CRLSelector;
import java.util.Date;

/**
 * CRL selector, który wybiera listy CRL, których następna aktualizacja
 * przypada przed wyznaczoną datą.
 * 
 */
class BeforeDateCRLSelector extends X509CRLSelector {
	
	/**
	 * data, przed którą musi przypadać następna aktualizacja listy CRL
	 * (<code>null</code> - bez ograniczenia)
	 */
	private Date date = null;
	
	
    /**
     * A null date accepts every CRL; otherwise nextUpdate must be strictly earlier than date.
     */
    private boolean matchesDate(CRL crl) {
    	
    	X509CRL xcrl = (X509CRL) crl;
    	if (null == date) {
    		return true;
    	}
    	// getNextUpdate may return null; such a CRL does not match a set date.
    	Date crlDate = xcrl.getNextUpdate(); 
    	if (crlDate != null && crlDate.before(date)) {
    		return true;
    	}
    	return false;
    }
				
	@Override
	public boolean match(CRL crl) {
		
		
		
		// Both the standard X509CRLSelector criteria and the date condition must hold.
		boolean result = super.match(crl) && matchesDate(crl);
		return result;
	}
	
	

}
