/*
 * Wraps one PKCS#11 native driver per driver string: it loads the driver through the IAIK Module
 * and registers one IAIK JCA provider for each slot that has a token. initialize loads and
 * initializes the module, lists the slots and inserts the providers into java.security.Security.
 * finalize closes cached sessions, removes those providers, finalizes the module and drops the
 * instance from the shared registry. Certificate listing and private-key lookup initialize on
 * demand and run under the UniPkcs11 class lock, the same lock that initialize and finalize take,
 * so these calls never overlap across instances. Key lookup first matches a token certificate by
 * issuer and serial number, then falls back to matching public-key objects.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.utils.RFC2253NameParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.key.KeyUtils;

public class UniPkcs11
{
	private static final Logger logger = LoggerFactory.getLogger(UniPkcs11.class);

	private Module module = null;
	/**
	 * One provider per slot. registerProviders fills it, getOrCreateProvider adds to it for slots
	 * found later, and finalize empties it after removing each provider from Security.
	 */
	private Map<Slot, IAIKPkcs11> providers = new HashMap<Slot, IAIKPkcs11>();
	private String driver = null;
	/**
	 * Fallback 1-based position for Security.insertProviderAt, used when the configured position
	 * is empty or cannot be parsed.
	 */
	protected int defaultProviderPosition = 2;
	/**
	 * Built once on first createProvider call and then reused. Only SLOT_ID is overwritten for
	 * each slot before a provider is constructed from it.
	 */
	private Properties providerProperties = null;

	private List<Slot> slots;

	/**
	 * Registry keyed by the exact driver string and guarded by the class lock. finalize removes
	 * the entry, so a later getInstance builds a fresh object.
	 */
	private static Map<String, UniPkcs11> instances = new HashMap<String, UniPkcs11>();

	private boolean initialized = false;
	/**
	 * When true, openSession hands out one stored session per token and closeSession leaves it
	 * open; such sessions are closed only in finalize.
	 */
	private boolean cacheSessions = false;
	private Map<Token, Session> cachedSessions = new HashMap<Token, Session>();

	/**
	 * The returned object may not be initialized yet; the first certificate or key call
	 * initializes it. A null or blank driver fails in the constructor with
	 * IllegalArgumentException, and nothing is stored.
	 */
	public static UniPkcs11 getInstance(String driver) throws IOException, TokenException
	{
		synchronized (UniPkcs11.class)
		{
			// Only constructed objects are ever put, so a present key always maps to a non-null
			// instance.
			boolean containsKey = instances.containsKey(driver);
			UniPkcs11 instance = instances.get(driver);
			if (false == containsKey)
			{
				logger.debug("Tworzenie nowej instancji dla sterownika {}", driver);
				instance = new UniPkcs11(driver);
				instances.put(driver, instance);
			}
			else
			{
				logger.debug("Instancja dla sterownika {} jest już utworzona", driver);
			}
			return instance;
		}
	}

	private boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Whitespace-only input is rejected too: "  " trims to "" and throws.
	 */
	private UniPkcs11(String driver)
	{
		if (null == driver || driver.trim().equals(""))
		{
			throw new IllegalArgumentException("driver is null or empty");
		}
		this.driver = driver;
	}

	/**
	 * This holds the class lock, so initialization is serialized across all drivers.
	 */
	public void initialize() throws IOException, TokenException
	{
		synchronized (UniPkcs11.class)
		{
			logger.debug("Inicjalizacja");
			logger.debug("Tworzenie obiektu Module");
			Properties moduleProperties = new Properties();
			moduleProperties.put("PKCS11_NATIVE_MODULE", driver);
			moduleProperties.put("MODULE_ALREADY_INITIALIZED", "ignore");

			// For an NSS softoken the module also needs init parameters; with the default store
			// they become configdir='c:/firefox-certstore' certPrefix='' keyPrefix=''
			// secmod='secmod.db'.
			if (isSoftokenDriver(driver))
			{
				String certStore = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.mozilla.store",
						"c:/firefox-certstore");
				String str = String.format("configdir='%s' certPrefix='' keyPrefix='' secmod='secmod.db'", certStore);
				moduleProperties.put("MODULE_INITIALIZATION_PARAMETERS", str);
			}

			module = IAIKPkcs11.getModule(moduleProperties);
			try
			{
				logger.debug("Inicjalizacja modułu PKCS#11");
				module.initialize(null);
				logger.debug("Inicjalizacja modułu PKCS#11 zakończona");
			}
			catch (PKCS11Exception ex)
			{
				// CKR_CRYPTOKI_ALREADY_INITIALIZED is ignored
				if (ex.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
				{
				}
				else
				{
					throw ex;
				}
			}
			// The flag must be set before getSlots, which throws IllegalStateException while it is
			// false.
			this.initialized = true;
			slots = getSlots();
			registerProviders();
		}
	}

	/**
	 * Case-insensitive prefix test: "SOFTOKN3.DLL" matches, but a full path such as
	 * "c:/nss/softokn3.dll" does not.
	 */
	private boolean isSoftokenDriver(String driver)
	{
		return driver.toLowerCase().startsWith("softokn3");
	}

	/**
	 * Runs with the class lock already held by initialize and also locks this object; a slot
	 * already in the map gets its provider replaced by a new one.
	 */
	private synchronized void registerProviders() throws TokenException
	{
		logger.debug("Inicjalizacja providerów dla wszystkich znalezionych slotów");

		for (Slot slot : slots)
		{
			IAIKPkcs11 provider = createProvider(slot);
			this.providers.put(slot, provider);
		}
		logger.debug("Inicjalizacja zakończona");
	}

	/**
	 * Each provider gets a login manager that prompts for the PIN in a dialog and warns how many
	 * tries are left after a wrong PIN. The provider is then inserted into Security before it is
	 * returned.
	 */
	private IAIKPkcs11 createProvider(Slot slot)
	{
		if (null == this.providerProperties)
		{
			this.providerProperties = new Properties();
			this.providerProperties.setProperty("PKCS11_NATIVE_MODULE", this.driver);
			this.providerProperties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
			this.providerProperties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
			this.providerProperties.setProperty("SESSION_POOL_MAX_SIZE", "100");
			this.providerProperties.setProperty("MULTI_THREAD_INIT", "true");
			this.providerProperties.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "true");
		}

		String id = Long.toString(slot.getSlotID());
		this.providerProperties.setProperty("SLOT_ID", id);

		logger.debug("Tworzenie providera dla slotu {}", Long.valueOf(slot.getSlotID()));
		IAIKPkcs11 provider = new IAIKPkcs11(this.providerProperties);
		logger.debug("Tworzenie providera dla slotu {} zakończone", Long.valueOf(slot.getSlotID()));

		provider.setModuleAlreadyInitialized("ignore");
		Properties loginManagerProperties = new Properties();
		loginManagerProperties.put("DEFAULT_PROMPT_DIALOG", "iaik.apps.util.passphrase.PassphraseDialog");
		loginManagerProperties.put("DEFAULT_PROMPT_MESSAGE_PREFIX", "Proszę podać PIN");
		loginManagerProperties.put("WRONG_PIN_WARNING", "Błędny PIN! Pozostało $(TRIALS_LEFT) prób");
		loginManagerProperties.put("USE_PROTECTED_AUTHENTICATION_PATH", "false");
		provider.setLoginManager(new DefaultLoginManager(loginManagerProperties));
		int position = this.defaultProviderPosition;
		// The configured position is trimmed and parsed: "3" inserts the provider at position 3,
		// while "abc" logs an error and falls back to 2.
		if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim().equals(""))
		{
			try
			{
				position = Integer.parseInt(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition").trim());
			}
			catch (Exception ex)
			{
				logger.error("zła wartość parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
				position = this.defaultProviderPosition;
			}
		}
		// Security.insertProviderAt shifts later providers down and does nothing if a provider
		// with the same name is already installed.
		Security.insertProviderAt(provider, position);
		return provider;
	}

	/**
	 * Takes an argument, so it does not override Object.finalize and must be called explicitly.
	 * The initialized check happens before the lock is taken, so a second call returns at once.
	 */
	public void finalize(Object reserved) throws TokenException
	{
		if (false == initialized)
		{
			return;
		}
		synchronized (UniPkcs11.class)
		{
			this.initialized = false;

			// Each close failure is logged and skipped, so one bad session does not stop the
			// others from closing.
			for (Map.Entry<Token, Session> entry : this.cachedSessions.entrySet())
			{
				Session session = null;
				try
				{
					session = entry.getValue();
					if (session != null)
					{
						session.closeSession();
					}
				}
				catch (Exception err)
				{
					logger.error("", err);
				}
				finally
				{
					session = null;
				}
			}

			logger.debug("Usuwanie providerów");

			for (IAIKPkcs11 provider : this.providers.values())
			{
				// The provider's pooled sessions are cleared before it is removed from Security by
				// name.
				provider.getTokenManager().clearSessionPool(true);
				Security.removeProvider(provider.getName());
			}

			try
			{
				if (null != this.module)
				{
					this.module.finalize(reserved);
					this.module = null;
				}
			}
			catch (TokenException ex)
			{
				// A wrapped PKCS#11 error is logged only for CKR_CRYPTOKI_NOT_INITIALIZED; other PKCS#11 codes
				// are dropped silently, and non-PKCS#11 causes are always logged.
				if ((ex.getEncapsulatedException() instanceof PKCS11Exception))
				{
					if (((PKCS11Exception)ex.getEncapsulatedException()).getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED)
					{
						logger.error("", ex);
					}
				}
				else
				{
					logger.error("", ex);
				}
			}
			catch (Exception ex)
			{
				logger.error("", ex);
			}

			this.providers.clear();
			logger.debug("Usuwanie providerów zakończone");
			// After this, getInstance(driver) creates a new, uninitialized object.
			instances.remove(this.driver);
		}
	}

	/**
	 * getSlotList(true) asks only for slots with a token present. If the listing fails, the error
	 * is logged and an empty list is returned instead of throwing.
	 */
	private List<Slot> getSlots()
	{
		logger.debug("Pobieranie listy slotów");
		if (false == this.initialized)
		{
			throw new IllegalStateException("UniPkcs11 nie zostało zainicjowane");
		}
		List slotsList = new ArrayList();
		Slot[] slots;
		try
		{
			slots = this.module.getSlotList(true);

			for (Slot slot : slots)
			{
				slotsList.add(slot);
			}
		}
		catch (TokenException e)
		{
			logger.error("", e);
		}
		logger.debug("Pobieranie listy slotów zakończone. Liczba slotów: {}", Integer.valueOf(slotsList.size()));
		return slotsList;
	}

	/**
	 * Reads certificates through each slot's provider key store rather than raw sessions;
	 * getCertificatesExt uses this path for softoken drivers. Slots are listed again, so a slot
	 * added after initialize gets a provider here. Any failure is wrapped in TokenException and
	 * discards the entries collected so far.
	 */
	public List<CertificateEntry> getCertificatesExt2() throws TokenException
	{
		logger.debug("Wyszukiwanie certyfikatów");
		synchronized (UniPkcs11.class)
		{
			ensureInitialized();

			CertificateEntry entry = null;
			List<CertificateEntry> certEntries = new ArrayList<CertificateEntry>();
			try
			{
				Slot[] slots = getSlots().toArray(new Slot[0]);

				for (int i = 0; i < slots.length; i++)
				{
					Slot slot = slots[i];
					IAIKPkcs11 provider = getOrCreateProvider(slot);

					TokenKeyStore keyStore = provider.getTokenManager().getKeyStore();
					String password = provider.getName();
					try
					{
						// The load stream carries the provider name as UTF-8 bytes with a null
						// password; findPrivateKey uses the same pattern with the PIN.
						keyStore.load(new ByteArrayInputStream(password.getBytes("UTF-8")), null);
						Enumeration<String> aliases = keyStore.aliases();

						while (aliases.hasMoreElements())
						{
							String alias = aliases.nextElement();
							Certificate cert = keyStore.getCertificate(alias);
							if (cert instanceof X509Certificate)
							{
								X509Certificate x509 = (X509Certificate)cert;
								entry = new CertificateEntry(x509, slot.getToken().getTokenInfo());
								certEntries.add(entry);
							}
						}
					}
					finally
					{
						// Logging out per slot in finally means a failed slot still ends its
						// key-store login before the error propagates.
						keyStore.logout();
					}
					keyStore = null;
				}
			}
			catch (Exception err)
			{
				logger.error("", err);
				throw new TokenException(err);
			}

			logger.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", Integer.valueOf(certEntries.size()));
			return certEntries;
		}
	}

	/**
	 * For other drivers certificates are read straight from a read-only session. Tokens reporting
	 * CKR_TOKEN_NOT_RECOGNIZED or CKR_TOKEN_NOT_PRESENT on open are skipped, and any other open
	 * error aborts the whole listing.
	 */
	public List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException
	{
		// The softoken branch returns before this method takes the lock; getCertificatesExt2 takes
		// it itself.
		if (isSoftokenDriver(this.driver))
			return getCertificatesExt2();

		logger.debug("Wyszukiwanie certyfikatów");
		synchronized (UniPkcs11.class)
		{
			ensureInitialized();
			CertificateEntry entry = null;
			List<CertificateEntry> certEntries = new ArrayList<CertificateEntry>();

			Slot[] slots = getSlots().toArray(new Slot[0]);
			for (int i = 0; i < slots.length; i++)
			{
				Slot slot = slots[i];

				Session session = null;

				Token token = slot.getToken();

				// A slot whose token is null is skipped without logging.
				if (null != token)
				{
					try
					{
						session = openSession(token);
					}
					catch (PKCS11Exception err)
					{
						if (err.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED)
						{
							logger.debug("Nierozpoznany token: {}", token.toString());
							continue;
						}
						if (err.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT)
						{
							logger.debug("Nieobecny token: {}", token.toString());
							continue;
						}
						logger.error("Błąd podczas otwierania sesji. Token: {}", token.toString(), err);
						throw err;
					}

					try
					{
						X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
						// An empty certificate template matches every X.509 certificate object.
						// findObjects(1) returns one object at a time until it returns an empty
						// array.
						session.findObjectsInit(certTemplate);

						iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);

						while (objects.length > 0)
						{

							X509PublicKeyCertificate certObject = (X509PublicKeyCertificate)objects[0];
							byte[] encoded = certObject.getValue().getByteArrayValue();
							// The raw CKA_VALUE bytes are parsed with the IAIK certificate class;
							// a parse error propagates after the finally block closes the search
							// and session.
							X509Certificate x509 = new iaik.x509.X509Certificate(encoded);
							entry = new CertificateEntry(x509, token.getTokenInfo());
							certEntries.add(entry);
							objects = session.findObjects(1);
						}
					}
					finally
					{
						// findObjectsFinal errors are only logged, so closeSession below is still
						// attempted.
						try
						{
							session.findObjectsFinal();
						}
						catch (Exception e)
						{
							logger.error("Błąd podczas zamykania sesji", e);
						}

						try
						{
							closeSession(session);
							session = null;
						}
						catch (Exception e)
						{
							logger.error("Błąd podczas zamykania sesji", e);
						}
					}
				}
			}

			logger.debug("Wyszukiwanie certyfikatów zakończone. Znaleziono {} certyfikatów", Integer.valueOf(certEntries.size()));
			return certEntries;
		}
	}

	/**
	 * initialize takes the class lock again, which is allowed because callers already hold it and
	 * Java monitors are reentrant. Any failure is wrapped in TokenException.
	 */
	private void ensureInitialized() throws TokenException
	{
		if (!isInitialized())
		{
			try
			{
				initialize();
			}
			catch (Exception err)
			{
				logger.error("Błąd podczas inicjowania UniPkcs11", err);
				throw new TokenException(err);
			}
		}
	}

	private void closeSession(Session session) throws TokenException
	{
		if (false == this.cacheSessions)
		{
			session.closeSession();
		}
	}

	/**
	 * Opens a serial, read-only session without application data or notify callback.
	 */
	private Session openSession(Token token) throws TokenException
	{
		logger.debug("Pobieranie sesji");
		if ((this.cacheSessions) && (this.cachedSessions.containsKey(token)))
		{
			logger.debug("Sesja pobrana z cache");
			return this.cachedSessions.get(token);
		}

		logger.debug("Otwieranie sesji tokenu: {}", token.toString());
		Session session = token.openSession(true, false, null, null);
		logger.debug("Otwieranie sesji zakończone");
		if (this.cacheSessions)
		{
			this.cachedSessions.put(token, session);
		}
		return session;
	}

	/**
	 * Slots are queried again instead of using the cached list, so a token inserted after
	 * initialize is also searched. CKR_TOKEN_NOT_RECOGNIZED on open skips the slot. The first matching key is
	 * returned; the session is released in finally whether or not a key is found, and null means
	 * no slot held a key.
	 */
	public PrivateKey getPrivateKey(X509Certificate certificate, char[] password) throws TokenException, Exception
	{
		synchronized (UniPkcs11.class)
		{
			ensureInitialized();
			logger.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			Slot[] slots;
			try
			{
				slots = this.module.getSlotList(true);
			}
			catch (TokenException err)
			{
				logger.error("", err);
				throw err;
			}

			for (int i = 0; i < slots.length; i++)
			{
				Slot slot = null;
				Token token = null;
				Session session = null;
				slot = slots[i];
				try
				{
					token = slot.getToken();
					// Unlike getCertificatesExt, only CKR_TOKEN_NOT_RECOGNIZED is skipped here;
					// CKR_TOKEN_NOT_PRESENT and all other open errors are rethrown.
					session = openSession(token);
				}
				catch (PKCS11Exception e)
				{
					if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED)
					{
						continue;
					}
					logger.error("", e);
					throw e;
				}
				catch (TokenException e)
				{
					logger.error("", e);
					throw e;
				}
				try
				{
					// The caller's password is used as the token PIN for the key-store login.
					PrivateKey key = findPrivateKey(token, session, slot, certificate, password);
					if (null != key)
					{
						return key;
					}
				}
				catch (TokenException e)
				{
					logger.error("", e);
					throw e;
				}
				catch (Exception e)
				{
					logger.error("", e);
					throw e;
				}
				finally
				{
					try
					{
						closeSession(session);
					}
					catch (TokenException e)
					{
						logger.error("Błąd podczas zamykania sesji", e);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Runs two searches over all objects in the session. The first finds the token copy of the
	 * certificate and gets its key by alias. The second, reached only when the first finds
	 * nothing, compares RSA or DSA public-key objects with the certificate's key and then pairs a
	 * private key by key ID. Every candidate must pass KeyUtils.isKeyPair, and null means neither
	 * search matched.
	 */
	private PrivateKey findPrivateKey(Token token, Session session, Slot slot, X509Certificate certificate, char[] password)
			throws NoSuchAlgorithmException, TokenException, CertificateException, RFC2253NameParserException, CodingException, KeyStoreException, UnsupportedEncodingException,
			IOException, UnrecoverableKeyException, InvalidKeySpecException
	{
		logger.debug("Wyszukiwanie klucza prywatnego dla certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
		X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
		Name name;
		try
		{
			// The issuer is re-encoded through the IAIK Name so it can be stored in the template
			// and compared in RFC 2253 form.
			name = new Name(certificate.getIssuerX500Principal().getEncoded());
		}
		catch (CodingException e)
		{
			logger.error("Błąd dekodowania certyfikatu", e);
			throw new TokenException(e);
		}
		certTemplate.getIssuer().setByteArrayValue(name.getEncoded());
		// BigInteger.toByteArray gives minimal two's-complement bytes, so serial 128 becomes
		// {0x00, 0x80}; both sides use it, so the encodings agree.
		certTemplate.getSerialNumber().setByteArrayValue(certificate.getSerialNumber().toByteArray());
		try
		{
			iaik.pkcs.pkcs11.objects.Object[] objects = null;

			// A null template matches every object. The template above only holds the issuer and
			// serial values for the comparison below.
			session.findObjectsInit(null);

			for (objects = session.findObjects(1); objects.length > 0; objects = session.findObjects(1))
			{
				X509PublicKeyCertificate certObject = null;

				iaik.pkcs.pkcs11.objects.Object object = objects[0];
				if ((object instanceof X509PublicKeyCertificate))
				{
					certObject = (X509PublicKeyCertificate)object;
					byte[] encoded = certObject.getValue().getByteArrayValue();
					X509Certificate x509 = new iaik.x509.X509Certificate(encoded);

					// Issuers are compared as RFC 2253 strings rather than raw bytes.
					String issuer = new Name(x509.getIssuerX500Principal().getEncoded()).getRFC2253String();

					byte[] serial = x509.getSerialNumber().toByteArray();

					String certIssuer = new Name(certTemplate.getIssuer().getByteArrayValue()).getRFC2253String();
					byte[] certSerial = certTemplate.getSerialNumber().getByteArrayValue();
					if ((issuer.equals(certIssuer)) && (Arrays.equals(serial, certSerial)))
					{
						IAIKPkcs11 provider = getOrCreateProvider(slot);
						KeyStore keyStore = provider.getTokenManager().getKeyStore();
						String keyStorePassword = provider.getName();
						// The PIN is given to the provider and also to load and getKey.
						provider.setUserPIN(password);
						keyStore.load(new ByteArrayInputStream(keyStorePassword.getBytes("UTF-8")), password);
						Key key = keyStore.getKey(keyStore.getCertificateAlias(x509), password);
						if ((key instanceof IAIKPKCS11PrivateKey))
						{
							byte[] keyID = ((IAIKPKCS11PrivateKey)key).getKeyID();
							java.security.PublicKey pubKey = certificate.getPublicKey();
							// A key that fails the pair check is logged and the search moves on to
							// the next object.
							if ((KeyUtils.isKeyPair(key, pubKey)))
							{
								logger.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego certyfikatu. CKA_ID = {}", HexUtil.bytesToHex(keyID));
								return (PrivateKey)key;
							}
							logger.error("Klucze oznaczone tymi samymi ID nie stanowią pary kluczy! CKA_ID = {}", HexUtil.bytesToHex(keyID));
						}
					}
				}
			}
			// The first search must be closed before a new one can start on the same session.
			session.findObjectsFinal();

			session.findObjectsInit(null);

			for (objects = session.findObjects(1); objects.length > 0; objects = session.findObjects(1))
			{
				PublicKey publicKey = null;
				iaik.pkcs.pkcs11.objects.Object object = objects[0];
				// Only RSA and DSA public keys are tried; other key types are skipped.
				if ((object instanceof RSAPublicKey) || (object instanceof DSAPublicKey))
				{
					publicKey = (PublicKey)object;
					// This uses getOrCreateProvider, so a slot without a provider from
					// registerProviders gets one here.
					IAIKPKCS11PublicKey iaikPublicKey = IAIKPKCS11PublicKey.create(getOrCreateProvider(slot).getTokenManager(), publicKey);

					// The key is re-encoded as X.509 SubjectPublicKeyInfo and rebuilt through
					// KeyFactory so its encoding can be compared byte for byte with the
					// certificate key.
					X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(iaikPublicKey.getEncoded());

					KeyFactory keyFactory = null;
					if ((object instanceof RSAPublicKey))
					{
						keyFactory = KeyFactory.getInstance("RSA");
					}
					else
					{
						keyFactory = KeyFactory.getInstance("DSA");
					}

					java.security.PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
					java.security.PublicKey certPubKey = certificate.getPublicKey();

					if (Arrays.equals(pubKey.getEncoded(), certPubKey.getEncoded()))
					{
						IAIKPkcs11 provider = getOrCreateProvider(slot);
						TokenKeyStore keyStore = provider.getTokenManager().getKeyStore();
						provider.setUserPIN(password);
						keyStore.load(new ByteArrayInputStream(provider.getName().getBytes("UTF-8")), password);
						Enumeration<String> aliases = keyStore.aliases();
						while (aliases.hasMoreElements())
						{
							String alias = aliases.nextElement();
							if (keyStore.isKeyEntry(alias))
							{
								Key key = keyStore.getKey(alias, password);
								if (key instanceof IAIKPKCS11PrivateKey)
								{
									byte[] keyID = ((IAIKPKCS11PrivateKey)key).getKeyID();
									// The shared CKA_ID links the private key to the matched
									// public-key object.
									if (Arrays.equals(keyID, iaikPublicKey.getKeyID()))
									{
										if (logger.isDebugEnabled())
										{
											logger.debug("Znaleziono klucz prywatny, który pasuje do klucza publicznego. CKA_ID = {}", HexUtil.bytesToHex(keyID));
										}
										if (KeyUtils.isKeyPair(key, pubKey))
										{
											return (PrivateKey)key;
										}
										logger.error("Klucze oznaczone tymi samymi ID nie stanowią pary kluczy! CKA_ID = {}", HexUtil.bytesToHex(keyID));
									}
								}
							}
						}
					}
				}
			}
			return null;
		}
		finally
		{
			try
			{
				// Closes whichever search is active when the method exits, including an early
				// return from the first search.
				session.findObjectsFinal();
			}
			catch (TokenException err)
			{
				logger.error("Błąd podczas wywołania findObjectsFinal()", err);
			}
		}
	}

	/**
	 * Lazily creates and registers a provider for a slot missing from the map, such as a token
	 * inserted after initialize. It has no lock of its own; every caller shown holds the class
	 * lock.
	 */
	private IAIKPkcs11 getOrCreateProvider(Slot slot)
	{
		IAIKPkcs11 provider = this.providers.get(slot);
		if (null == provider)
		{
			provider = createProvider(slot);
			this.providers.put(slot, provider);
		}
		return provider;
	}
}
