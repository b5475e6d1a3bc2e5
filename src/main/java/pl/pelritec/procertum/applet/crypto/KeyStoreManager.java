/*
 * Keeps one shared object that loads PKCS#11 driver libraries, opens them through a multi-driver
 * wrapper and exposes the certificates found and their private keys. getInstance builds the
 * instance and runs loadDrivers only on first use, then runs setup on every call; setup prepares
 * the security providers, closes any previous wrapper and rereads the certificate list.
 * loadDrivers fills loadedDrivers with driver name mapped to library path, and setup passes those
 * paths to the wrapper. The static driver list and the local and embedded flags are read only by
 * loadDrivers, so they take effect only if set before the first getInstance call.
 */
package pl.pelritec.procertum.applet.crypto;

import com.wapmx.nativeutils.jniloader.DefaultJniExtractor;
import com.wapmx.nativeutils.jniloader.JniExtractor;

import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.MultiDriverUniPkcs11;
import pl.pelritec.procertum.pkcs11.Pkcs11Utils;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.util.SystemUtils;

public class KeyStoreManager {
	private final Logger log = LoggerFactory.getLogger(KeyStoreManager.class);
	private Collection<CertificateEntry> certificates = null;
	private MultiDriverUniPkcs11 pkcs11 = null;
	/**
	 * Driver names are tried in this order; each name is the key in loadedDrivers and, in the
	 * local search, also the name handed to the connector or looked up on java.library.path.
	 */
	private static String[] pkcs11Drivers = { "aetpkss1","crypto3PKCS","cryptoCertum3PKCS","cryptoCertumPKCS11","CCPkiP11" };
	private final Map<String,String> loadedDrivers = new HashMap<String,String>();
	private static KeyStoreManager instance = null;
	
	/**
	 * Embedded drivers are tried by default and local ones only when enabled; with both off,
	 * loadedDrivers stays empty and setup gets no paths.
	 */
	private static boolean useEmbedDrivers = true;
	private static boolean useLocalDrivers = false;
	
	
	/**
	 * Metoda zwraca poprawnie zainicjalizowaną instancję
	 * obsługi magazynu kluczy
	 * 
	 * @return
	 */
	public synchronized static KeyStoreManager getInstance(){
		if (instance==null){
			instance = new KeyStoreManager();
			instance.loadDrivers();
		}
		// Runs on every call, not just the first, so each getInstance() closes and reopens the
		// wrapper and rereads the certificates.
		instance.setup();
		return instance;
	}
	
	
	/**
	 * Metoda zwraca poprawnie zainicjalizowaną instancję
	 * obsługi magazynu kluczy
	 * 
	 * @param doSetup - czy inicjalizować magazyn
	 * @return
	 */
	public synchronized static KeyStoreManager getInstance(boolean doSetup){
		if (instance==null){
			// With no instance yet, doSetup is ignored, because the no-argument variant always
			// runs setup.
			return KeyStoreManager.getInstance();
		}else{
			if (doSetup) instance.setup();			
		}
		return instance;
	}
	
	/**
	 * Metoda udostępnia listę certyfikatów znajdujących się
	 * w posiadanym magazynie.
	 * 
	 * @return
	 */
	public Collection<CertificateEntry> getCertificates() {
		// Returns a copy, so callers cannot change the stored list; a later setup replaces the
		// stored list, not this copy.
		return new ArrayList<CertificateEntry>(certificates);
	}
	
	public CertificateEntry getCertificateEntry(X509Certificate cert){
		for (CertificateEntry centry : certificates ) {
			// The match uses X509Certificate.equals; the result is null when no entry matches.
			if (centry.getCertificate().equals(cert)) return centry;
		}
		return null;
	}
	
	
	/**
	 * Metoda pobiera klucz prywatny dla wskazanego
	 * certyfikatu
	 * @param cert
	 * @param pin
	 * @return
	 * @throws Exception
	 */
	public PrivateKey getPrivateKey(X509Certificate cert,char[] pin) throws Exception{
		PrivateKey pk = null;
		log.info("Pobieranie klucza prywatnego dla:" + CertificateInfoUtil.getSubjectFriendlyName(cert));
		try {
			pk = pkcs11.getPrivateKey(cert, pin);
		}catch(Exception ex){
			log.error("Błąd podczas pobierania klucza prywatnego",ex);
			throw ex;
		}
		return pk;
	}
	
	private void loadDrivers(){
		loadedDrivers.clear();
		
		log.info("Using drivers - local: " + useLocalDrivers + "; embed: " + useEmbedDrivers);
		if (useLocalDrivers) {
			for (String driver : pkcs11Drivers) {
				try {
					// This one name is resolved to a file inside the directory from
					// Pkcs11Utils.getCryptoCardSuiteHome instead of being loaded by bare name.
					if (driver.equalsIgnoreCase("CCPkiP11")) {
						File cryptoCardSuitHome = Pkcs11Utils.getCryptoCardSuiteHome();
						String driverPath = new File(cryptoCardSuitHome,"CCPkiP11.dll").getAbsolutePath();
						PKCS11Connector.connectToPKCS11Module(driverPath);
						loadedDrivers.put(driver,driverPath);
						log.info("Odnaleziono sterownik " + driver + " w ścieżce: " + driverPath);						
					}else{
						PKCS11Connector.connectToPKCS11Module(driver);
						loadedDrivers.put(driver,driver);
						log.info("Znaleziono w systemie sterownik: "+ driver);
					}
				} catch (Throwable e) {
					log.error("Nie udało się wczytać z systemu sterownika: "+driver,e);
					log.info("Szukanie sterownika " + driver + " w java.library.path");
					// Fallback when loading by name fails: look up a full path and retry with it;
					// a second failure is only logged, leaving the driver to the embedded step.
					String path = SystemUtils.findLibraryPathByName(driver);
					if (path != null) 
					try {
						log.info("Odnaleziono sterownik " + driver + " w ścieżce: " + path);
						PKCS11Connector.connectToPKCS11Module(path);
						loadedDrivers.put(driver,path);
						log.info("Załadowano sterownik: "+ path);
					} catch (Throwable ex) {
						log.error("Bład podczas ładowania sterownika: " + driver, ex);
					}else log.info("Nie odnaleziono sterownika " + driver + " w java.library.path");
				}
			}
		}
		
		if (useEmbedDrivers){
			String dir = "META-INF/jni/";
			for (String driver : pkcs11Drivers) {
				try {
					// Skips drivers the local step already loaded, so each name maps to at most
					// one path.
					if (!loadedDrivers.containsKey(driver)){
						JniExtractor jniExtractor = new DefaultJniExtractor();
						// Extracts the library from META-INF/jni/ on the classpath to a file, and
						// that file's absolute path is what gets connected and stored.
						File file = jniExtractor.extractJni(dir, driver, false);
						PKCS11Connector.connectToPKCS11Module(file.getAbsolutePath());
						loadedDrivers.put(driver,file.getAbsolutePath());
						log.info("Znaleziono w katalogu tymczasowym sterownik: "+ driver);
					}
				} catch (Throwable ex) {
					// A failing driver is logged and skipped, and the loop goes on with the next
					// name.
					log.error("Nie udało się wczytać z katalogu tymczasowego sterownika: "+driver,ex);
				}
			}
		}
	}
	
	
	/**
	 * Metoda do ustawiania i aktualizacji właściwości zmiennego
	 * magazynu certyfikatów
	 */
	public synchronized void setup(){
		try{
			ProviderManager pm = ProviderManager.getInstance();
 			// Called on every setup, and each call raises ProviderManager's user count.
 			pm.setupProviders();
 			
			// Jeśli obiekt pkcs11 istnieje, jest zamykany przed ponownym
			// odczytaniem dostępnych kluczy i certyfikatów
			if (pkcs11!=null) pkcs11.finalize(null);
			
			// All loaded paths go to one wrapper, in HashMap iteration order rather than the order
			// of pkcs11Drivers.
			pkcs11 = new MultiDriverUniPkcs11(loadedDrivers.values().toArray(new String[0]));
			pkcs11.setCachePkcs11Instances(false);
			// A new list is built each time, so getCertificates and getCertificateEntry see only
			// the certificates from this setup.
			certificates = new ArrayList<CertificateEntry> ();
			List<CertificateEntry> certs = pkcs11.getCertificatesExt();
			for (CertificateEntry centry : certs ){			
				log.info("Dostępny certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(centry.getCertificate()));
				certificates.add(centry);
			}
		}catch(Exception e){
			log.error("Błąd podczas inicjowania magazynu kluczy", e);
			// Any failure is rethrown unchecked, so getInstance passes it on to its caller.
			throw new RuntimeException(e);
		}
	}
	

	public static void setPkcs11Drivers(String[] drivers) {
		// Names are trimmed here; the new list is read only by loadDrivers, which runs on the
		// first getInstance call.
		pkcs11Drivers = StringUtils.deepTrim(drivers);
	}
	
	
	public static void setUseEmbedDrivers(boolean value){
		useEmbedDrivers = value;
	}
	
	
	public static void setUseLocalDrivers(boolean value){
		useLocalDrivers = value;
	}
	
	
	
	public void destroy(){
		// After this, pkcs11 is null, so getPrivateKey needs setup to run again first; setup
		// accepts a null wrapper and builds a new one.
		pkcs11.finalize(null);
		pkcs11 = null;
	}
	
}
