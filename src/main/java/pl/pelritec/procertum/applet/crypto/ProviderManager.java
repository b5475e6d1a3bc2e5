/*
 * Manages the order of JCA security providers: the single instance records the IAIK and XSec
 * provider names when constructed, and setupProviders makes sure both are registered near the
 * front of the list. The first setupProviders call strips every provider whose name contains IAIK
 * or XSECT to get a known starting state; later calls only add what is missing. On first use,
 * getInstance also sets a system property and installs UniSecurityProvider as the IAIK CMS
 * security provider.
 */
package pl.pelritec.procertum.applet.crypto;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.provider.UniSecurityProvider;

public class ProviderManager {
	private final Logger log = LoggerFactory.getLogger(ProviderManager.class);
	private static ProviderManager instance = null;	
	/**
	 * Counts setupProviders calls across the class, and the cleanup step runs only while it is
	 * zero.
	 */
	private static int users = 0;
	private String iaikName = null;
	private String xSecName = null;
	
	protected ProviderManager(){
        // zapamietaj nazwy providerow IAIK oraz XSec
		Provider iaikProvider = new IAIK();
        Provider xSecProvider = new XSecProvider();

        this.iaikName = iaikProvider.getName();
        this.xSecName = xSecProvider.getName();
	}
	
	public synchronized static ProviderManager getInstance(){
		if (instance==null){
			// Ustaw UniSecurityProvider jako security provider
  			System.setProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition", "2");
			instance = new ProviderManager();
  			SecurityProvider.setSecurityProvider(new UniSecurityProvider());
		}
		return instance;
	}
	
	
	public synchronized void setupProviders(){
		 if (users==0){
		  log.debug("Przywracanie poczatkowego stanu listy providerow...");
		 // Przywróć początkowy stan listy providerów 
		  Provider[] providers = Security.getProviders();
		  List<Provider> removalList = new ArrayList<Provider>();
		  for (Provider p : providers){
				if (p.getName().contains("IAIK"))
				   removalList.add(p);
				if (p.getName().contains("XSECT"))
				   removalList.add(p);
		  }
		  // Names are gathered during the scan and removed afterwards, so the scan runs over a
		  // list that does not change under it.
		  while (!removalList.isEmpty()){
		  		Provider p = removalList.get(0);
				Security.removeProvider(p.getName());
				removalList.remove(0);
		 }}   
		
		log.debug("Dodawanie providerow IAIK oraz XSec...");
		users++;
		Provider[] providers = Security.getProviders();
        boolean foundIAIK = false;
        boolean foundXSec = false;
        for (Provider p : providers) {
            // An exact match against the names captured in the constructor, unlike the substring
            // match used for cleanup.
            if (p.getName().equals(this.iaikName))
                foundIAIK = true;
            if (p.getName().equals(this.xSecName))
                foundXSec = true;
        }
                
        // Tak marks a provider that will be added, and Nie marks one that is already present.
        log.debug("Inicjalizacja providerow: IAIK:" + (foundIAIK?"Nie":"Tak") + " XSec:" + (foundXSec?"Nie":"Tak"));
        
        // dodaj XSec
        if (!foundXSec) {
            //  Dodaj XSec na pozycję 2
            Provider xSecProvider = new XSecProvider();
            // Positions are 1-based: XSec goes second and IAIK is then inserted third, right after
            // it; for example, [A,B,C] becomes [A,XSec,B,C] and then [A,XSec,IAIK,B,C].
            Security.insertProviderAt(xSecProvider, 2);
        }       
        
        // dodaj IAIK
        if (!foundIAIK) {
            Provider iaikProvider = new IAIK();
            Security.insertProviderAt(iaikProvider,3);
        }
        
        
        if (log.isDebugEnabled()){
        	log.debug("Lista providerów po inicjalizacji:");
        	Provider[] provs = Security.getProviders();
        	for (int i =0; i < provs.length; i++) 
        		log.debug("[" + i + "] " + provs[i]);
        }
	}

}
