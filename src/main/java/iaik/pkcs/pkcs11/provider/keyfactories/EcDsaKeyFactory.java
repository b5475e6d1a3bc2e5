/*
 * Converts between encoded ECDSA key specs and PKCS#11 EC key objects. pkcs11GeneratePrivate
 * parses a PKCS#8 PrivateKeyInfo and pkcs11GeneratePublic parses a SubjectPublicKeyInfo. Each
 * pulls out the DER curve parameters and the key value, fills an ECDSA key object and passes the
 * merged template to createKey, which opens a session from the stored pkcs11KeySpec_ and creates
 * the object on the token. pkcs11GetKeySpec works the other way: the verify methods first confirm
 * that the needed attributes are present and not sensitive, then the attributes are re-encoded as
 * an X509EncodedKeySpec or a PKCS8EncodedKeySpec. The EC point is stored as a DER OCTET STRING, so
 * it is wrapped on the way in and unwrapped on the way out.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This is the KeyFactory for ECDSA keys.
 * 
 */
public class EcDsaKeyFactory extends PKCS11KeyFactory {
	private static final boolean DEBUG = false;

	/**
	 * Returned by both getAlgorithmName and getSoftwareDelegateAlgorithm, so the global key
	 * handler and the delegate provider are both asked for this same name.
	 */
	protected static String KEY_FACTORY_ALGORITHM_NAME = "ECDSA";

	/**
	 * The algorithm OID written into every AlgorithmID this factory encodes, for public and
	 * private keys alike.
	 */
	protected static final ObjectID OBJECT_ID_EC_KEY = new ObjectID("1.2.840.10045.2.1");

	/**
	 * Shared template. It is cloned before setParameter at each use, so the curve parameters of
	 * one key never land in this static instance.
	 */
	protected static final AlgorithmID EC_ALGORITHM_ID = new AlgorithmID(OBJECT_ID_EC_KEY);

	/**
	 * Set lazily on first use in pkcs11GetKeySpec. The equals comparison there matches only this
	 * exact class, not subclasses.
	 */
	static Class x509EncodedKeySpecClass;
	static Class pkcs8EncodedKeySpecClass;

	/**
	 * Turns a missing class into an Error, because a standard spec class should always be
	 * loadable.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Compared against the inner ECPrivateKey version when parsing, and written into it when
	 * encoding, whereas the outer PrivateKeyInfo uses PKCS8_VERSION (0).
	 */
	public static final INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);

	protected String getAlgorithmName() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}

	protected String getSoftwareDelegateAlgorithm() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}

	protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException("Argument \"keySpec\" must not be null.");
		if (! (keySpec instanceof PKCS11KeySpec))
			throw new IllegalArgumentException(
					"Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

		// Stored in the field because createKey, through initializeSession, reads this spec to
		// choose the token manager and session type.
		pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
		KeySpec inKeySpec = pkcs11KeySpec_.getKeySpec();
		if (! (inKeySpec instanceof PKCS8EncodedKeySpec))
			throw new InvalidKeySpecException(
					"The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec.");

		byte[] encodedPkcs8 = ((PKCS8EncodedKeySpec) inKeySpec).getEncoded();
		byte[] asn1Parameters;
		byte[] ecPrivateKeyValue;
		try {
			ASN1 pkcs8ASN1 = new ASN1(encodedPkcs8);
			// PrivateKeyInfo components are 0 version, 1 AlgorithmID and 2 the privateKey OCTET
			// STRING. The parameters are re-encoded to DER bytes for the EC params attribute.
			AlgorithmID algorithmID = new AlgorithmID(pkcs8ASN1.getComponentAt(1));
			asn1Parameters = DerCoder.encode(algorithmID.getParameter());

			// The OCTET STRING content is itself a DER ECPrivateKey SEQUENCE. A wrong type causes
			// a ClassCastException, which is reported as unparsable below.
			ConstructedType ecPrivateKeyASN1 = (SEQUENCE) DerCoder.decode((byte[]) ((OCTET_STRING) pkcs8ASN1.getComponentAt(2))
					.getValue());
			INTEGER version = (INTEGER) ecPrivateKeyASN1.getComponentAt(0);
			if (!version.getValue().equals(EC_PRIVATE_KEY_VERSION.getValue()))
				throw new InvalidKeySpecException("The encoded private key has an invalid version field: "
						+ version.toString());
			// Component 1 of the ECPrivateKey is taken as the raw private value bytes.
			ecPrivateKeyValue = (byte[]) ((OCTET_STRING) ecPrivateKeyASN1.getComponentAt(1)).getValue();
		}
		catch (InvalidKeySpecException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new InvalidKeySpecException("The private key spec could not be parsed: " + ex.toString());
		}

		ECDSAPrivateKey privateKeyObject = new ECDSAPrivateKey();
		privateKeyObject.getEcdsaParams().setByteArrayValue(asn1Parameters);
		privateKeyObject.getValue().setByteArrayValue(ecPrivateKeyValue);

		// Attributes from the parsed key are added first and the caller's key template second. The
		// public-key path uses the reverse order.
		GenericTemplate template = new GenericTemplate();
		// copy attributes set in key spec
		template.addAllPresentAttributes(privateKeyObject);
		// set additionally specified attributes
		iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
		if (keyTemplate != null)
			template.addAllPresentAttributes(keyTemplate);
		// A failed object creation surfaces as InvalidKeySpecException. The session is released in
		// either case.
		return (PrivateKey) createKey(template);
	}

	protected PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException("Argument \"keySpec\" must not be null.");
		if (! (keySpec instanceof PKCS11KeySpec))
			throw new IllegalArgumentException(
					"Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

		pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;
		KeySpec inKeySpec = pkcs11KeySpec_.getKeySpec();
		if (! (inKeySpec instanceof X509EncodedKeySpec))
			throw new InvalidKeySpecException(
					"The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec.");
		byte[] spki = ((X509EncodedKeySpec) inKeySpec).getEncoded();

		byte[] asn1Parameters;
		byte[] ecPoint;
		try {
			ASN1 spki2 = new ASN1(spki);
			// SubjectPublicKeyInfo components are 0 AlgorithmID and 1 the public key BIT STRING.
			AlgorithmID algorithmID = new AlgorithmID(spki2.getComponentAt(0));
			asn1Parameters = DerCoder.encode(algorithmID.getParameter());

			BIT_STRING publicKeyPoint = (BIT_STRING) spki2.getComponentAt(1);
			// The EC point attribute holds a DER OCTET STRING, so the bit string payload is
			// wrapped. For example, a 65-byte point becomes 67 bytes: tag, length 65, then the
			// point.
			OCTET_STRING point = new OCTET_STRING((byte[]) publicKeyPoint.getValue());
			ecPoint = DerCoder.encode(point);
		}
		catch (Exception ex) {
			throw new InvalidKeySpecException("The public key spec could not be parsed: " + ex.toString());
		}

		ECDSAPublicKey publicKeyObject = new ECDSAPublicKey();
		publicKeyObject.getEcdsaParams().setByteArrayValue(asn1Parameters);
		publicKeyObject.getEcPoint().setByteArrayValue(ecPoint);

		GenericTemplate template = new GenericTemplate();
		iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
		if (keyTemplate != null)
			template.addAllPresentAttributes(keyTemplate);
		template.addAllPresentAttributes(publicKeyObject);
		return (PublicKey) createKey(template);
	}

	/**
	 * Reached only for IAIKPKCS11Key instances. Any other requested class ends in the final
	 * InvalidKeySpecException.
	 */
	protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");
		if (keySpecClass == null)
			throw new NullPointerException("Argument \"keySpecClass\" must not be null.");

		KeySpec keySpec = null;

		if (keySpecClass
				.equals(x509EncodedKeySpecClass != null ? x509EncodedKeySpecClass
						: (x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec")))) {
			if (!(key instanceof IAIKPKCS11PublicKey))
				throw new InvalidKeySpecException(
						"For this factory, the key must be a IAIKPKCS11PublicKey to get an X509EncodedKeySpec.");
			iaik.pkcs.pkcs11.objects.Key pkcs11Key = ((IAIKPKCS11PublicKey) key).getKeyObject();
			if (!(pkcs11Key instanceof ECDSAPublicKey))
				throw new InvalidKeySpecException(
						"This factory does only accept ECDSA keys, but the PKCS#11 key object in the given key is: "
								+ pkcs11Key);
			ECDSAPublicKey pkcs11PublicKey = (ECDSAPublicKey) pkcs11Key;
			// Throws before any attribute is read if the parameters or the point are absent or
			// sensitive.
			verifyPublicKeyExtractable(pkcs11PublicKey);
			ByteArrayAttribute ecdsaParametersAttribute = pkcs11PublicKey.getEcdsaParams();
			ByteArrayAttribute publicValueAttribute = pkcs11PublicKey.getEcPoint();

			byte[] asn1Parameters = ecdsaParametersAttribute.getByteArrayValue();
			byte[] publicValue = publicValueAttribute.getByteArrayValue();

			byte[] encodedSpki;
			try {
				// create AlgorithmID from the EC parameters and the EC key OID
				AlgorithmID algorithmID = (AlgorithmID) EC_ALGORITHM_ID.clone();
				// The stored parameter bytes are parsed back into an ASN1Object so that they nest
				// inside the AlgorithmID.
				algorithmID.setParameter(new ASN1(asn1Parameters).toASN1Object());
				// encode SubjectPublicKeyInfo
				ASN1Object object = DerCoder.decode(publicValue);
				// Mirrors the wrapping done in pkcs11GeneratePublic. A point stored without the
				// OCTET STRING wrapper is rejected here.
				if (!object.isA(ASN.OCTET_STRING))
					throw new InvalidKeySpecException(
							"The encoded public key value of the PKCS#11 key is no OCTET STRING: "
									+ Functions.toHexString(publicValue));
				OCTET_STRING octets = (OCTET_STRING) object;

				BIT_STRING publicKey = new BIT_STRING((byte[]) octets.getValue());
				SEQUENCE spki = new SEQUENCE();
				spki.addComponent(algorithmID.toASN1Object());
				spki.addComponent(publicKey);
				// SEQUENCE of AlgorithmID and BIT STRING. Only CodingException is converted below;
				// the InvalidKeySpecException above propagates unchanged.
				encodedSpki = DerCoder.encode(spki);
			}
			catch (CodingException ex) {
				throw new InvalidKeySpecException("Error during encoding of ECDSA public key: " + ex.toString());
			}

			keySpec = new X509EncodedKeySpec(encodedSpki);
		}
		else if (keySpecClass
				.equals(pkcs8EncodedKeySpecClass != null ? pkcs8EncodedKeySpecClass
						: (pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec")))) {
			if (!(key instanceof IAIKPKCS11PrivateKey))
				throw new InvalidKeySpecException(
						"For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
			iaik.pkcs.pkcs11.objects.Key pkcs11Key = ((IAIKPKCS11PrivateKey) key).getKeyObject();
			if (!(pkcs11Key instanceof ECDSAPrivateKey))
				throw new InvalidKeySpecException(
						"This factory does only accept ECDSA keys, but the PKCS#11 key object in the given key is: "
								+ pkcs11Key);
			ECDSAPrivateKey pkcs11PrivateKey = (ECDSAPrivateKey) pkcs11Key;
			// Sensitive or absent private values stop the export here, so no secret bytes are
			// read.
			verifyPrivateKeyExtractable(pkcs11PrivateKey);
			ByteArrayAttribute ecdsaParametersAttribute = pkcs11PrivateKey.getEcdsaParams();
			ByteArrayAttribute privateValueAttribute = pkcs11PrivateKey.getValue();

			byte[] asn1Parameters = ecdsaParametersAttribute.getByteArrayValue();
			byte[] privateValue = privateValueAttribute.getByteArrayValue();

			byte[] encodedPkcs8;
			try {
				AlgorithmID algorithmID = (AlgorithmID) EC_ALGORITHM_ID.clone();
				algorithmID.setParameter(new ASN1(asn1Parameters).toASN1Object());
				// encode PrivateKeyInfo
				SEQUENCE pkcs8 = new SEQUENCE();
				// Outer PrivateKeyInfo version from the base class (0). The inner EC version
				// differs.
				pkcs8.addComponent(new INTEGER(PKCS8_VERSION));
				pkcs8.addComponent(algorithmID.toASN1Object());

				// EC private key ASN1:
				// // this is contained in the privateKey component of the
				// PrivateKeyInfo structure
				// ECPrivateKey ::= SEQUENCE {
				// INTEGER version
				// OCTET STRING privateKey
				// }

				SEQUENCE ecPrivateKey = new SEQUENCE();
				ecPrivateKey.addComponent(EC_PRIVATE_KEY_VERSION);
				ecPrivateKey.addComponent(new OCTET_STRING(privateValue));
				
				// The inner structure is DER-encoded and wrapped in an OCTET STRING, which is the
				// exact shape pkcs11GeneratePrivate unpacks.
				pkcs8.addComponent(new OCTET_STRING(DerCoder.encode(ecPrivateKey)));
				encodedPkcs8 = DerCoder.encode(pkcs8);
			}
			catch (CodingException ex) {
				throw new InvalidKeySpecException("Error during encoding of ECDSA private key: " + ex.toString());
			}

			keySpec = new PKCS8EncodedKeySpec(encodedPkcs8);
		}
		else
			throw new InvalidKeySpecException(
					"The given key spec class is invalid. It must be of either X509EncodedKeySpec or PKCS8EncodedKeySpec.");
		return keySpec;
	}

	/**
	 * Check whether all important components of the private key are contained and extractable.
	 * 
	 * @param p8
	 *            The key to check.
	 * @throws NonExtractableComponentException
	 *             If one of the important components is sensitive.
	 */
	protected void verifyPrivateKeyExtractable(ECDSAPrivateKey p8) throws NonExtractableComponentException,
			IAIKPkcs11Exception {
		// Presence is checked before sensitivity. A missing attribute raises IAIKPkcs11Exception,
		// while a sensitive one raises NonExtractableComponentException.
		Attribute ecdsaParametersAttribute = p8.getEcdsaParams();
		Attribute privateValueAttribute = p8.getValue();
		if (!ecdsaParametersAttribute.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
		if (!privateValueAttribute.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a private value attribute.");
		if (ecdsaParametersAttribute.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
		if (privateValueAttribute.isSensitive())
			throw new NonExtractableComponentException(
					"The PKCS#11 EC key object's private value attribute is sensitive.");
	}

	/**
	 * Check whether all important components of the public key are contained and extractable.
	 * 
	 * @param publicKey
	 *            The key to check.
	 * @throws NonExtractableComponentException
	 *             If one of the important components is sensitive.
	 */
	protected void verifyPublicKeyExtractable(ECDSAPublicKey publicKey) throws NonExtractableComponentException,
			IAIKPkcs11Exception {
		// Same order of checks as the private variant, applied to the parameters and the EC point.
		Attribute ecdsaParametersAttribute = publicKey.getEcdsaParams();
		Attribute publicValueAttribute = publicKey.getEcPoint();
		if (!ecdsaParametersAttribute.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
		if (!publicValueAttribute.isPresent())
			throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a point attribute.");
		if (ecdsaParametersAttribute.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
		if (publicValueAttribute.isSensitive())
			throw new NonExtractableComponentException("The PKCS#11 EC key object's point attribute is sensitive.");
	}

}
