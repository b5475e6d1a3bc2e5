package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

/**
 * This class wraps the CMS specific algorithm IDs, which are not defined in the AlgorithmID class.
 *
 * @see iaik.asn1.structures.AlgorithmID
 */
public class CMSAlgorithmID extends AlgorithmID {

  /**
   * Created and registered under its Java name when the class loads, ahead of the static block, so
   * the static block's registrations follow this one.
   */
  public static CMSAlgorithmID pwri_kek = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");

  /**
   * ECDSA signature using SHA1 with plain encoding
   * (BigInteger r & s are concatenated into a byte[]).
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA1;

  /**
   * ECDSA signature using SHA224 with plain encoding
   * (BigInteger r & s are concatenated into a byte[]).
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA224;

  /**
   * ECDSA signature using SHA256 with plain encoding
   * (BigInteger r & s are concatenated into a byte[]).
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA256;

  /**
   * ECDSA signature using SHA384 with plain encoding
   * (BigInteger r & s are concatenated into a byte[]).
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA384;

  /**
   * ECDSA signature using SHA512 with plain encoding
   * (BigInteger r & s are concatenated into a byte[]).
   */
  public static CMSAlgorithmID ecdsa_plain_With_SHA512;

  /**
   * ECDSA signature using RIPEMD160 with plain encoding
   * (BigInteger r & s are concatenated into a byte[]).
   */
  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160;


  /**
   * ECDSA signature using SHA1 and encoded as SEQUENCE of INTEGERs (X9.62).
   */
  public static CMSAlgorithmID ecdsa_With_SHA1;

  /**
   * ECDSA signature using SHA224 and encoded as SEQUENCE of INTEGERs (X9.62).
   */
  public static CMSAlgorithmID ecdsa_With_SHA224;

  /**
   * ECDSA signature using SHA256 and encoded as SEQUENCE of INTEGERs (X9.62).
   */
  public static CMSAlgorithmID ecdsa_With_SHA256;

  /**
   * ECDSA signature using SHA384 and encoded as SEQUENCE of INTEGERs (X9.62).
   */
  public static CMSAlgorithmID ecdsa_With_SHA384;

  /**
   * ECDSA signature using SHA512 and encoded as SEQUENCE of INTEGERs (X9.62).
   */
  public static CMSAlgorithmID ecdsa_With_SHA512;

  /**
   * ASN.1 object ID for SHA-224.
   */
  public static CMSAlgorithmID sha224;

  /// ECDH key agreement schemes
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme;
  /**
   * The three-argument constructors in the static block register each instance in the inherited
   * algorithms table keyed by its Java name.
   */
  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme;

  /// RSA PSS
  public static CMSAlgorithmID rsassaPss;

  /**
   * Uses the three-argument constructor, so it is registered under "3DESWrapHMAC".
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap;

  /// ZLIB compression
  public static CMSAlgorithmID zlib_compress;

  /// AES key wrap and AES CBC
  public static CMSAlgorithmID cms_aes128_wrap;
  /**
   * All three wrap IDs share the Java name "AESWrapAES", so in the algorithms table the last one
   * registered (AES256) replaces the other two.
   */
  public static CMSAlgorithmID cms_aes192_wrap;
  public static CMSAlgorithmID cms_aes256_wrap;
  /**
   * The three CBC IDs share the Java name "AES/CBC/PKCS5Padding"; after the static block the table
   * entry for that name holds aes256_CBC.
   */
  public static CMSAlgorithmID aes128_CBC;
  public static CMSAlgorithmID aes192_CBC;
  public static CMSAlgorithmID aes256_CBC;


  static {
    // CBC registrations run first, then key wrap, then the rest; reordering these lines changes
    // which instance a shared Java name maps to.
    aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
    aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding");
    aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding");

    // Same Java name for all three sizes; the 256-bit wrap, registered last, is the one kept under
    // "AESWrapAES".
    cms_aes128_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.5", "CMS-AES128-Wrap", "AESWrapAES");
    cms_aes192_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.25", "CMS-AES192-Wrap", "AESWrapAES");
    cms_aes256_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.45", "CMS-AES256-Wrap", "AESWrapAES");

    // Plain and compressed content share this OID arc; the Java name equals the textual name, so
    // the lookup key is "ZLIB-COMPRESS".
    zlib_compress = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

    cms_HMACwith3DES_wrap = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap", "3DESWrapHMAC");

    rsassaPss = new CMSAlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");

    // The two ECDH schemes get distinct Java names, so both stay registered.
    dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.2", "STD-ECDH", "ECDH");
    dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.3", "COFACTOR-ECDH", "ECDHwithCofactor");

    // The four-argument constructor does not add to the algorithms table, so the ECDSA IDs are
    // never registered under their Java names.
    ecdsa_With_SHA1 = new CMSAlgorithmID("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA", false);

    // Registered under "SHA224" through the three-argument constructor.
    sha224 = new CMSAlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA224");

    ecdsa_With_SHA224 = new CMSAlgorithmID("1.2.840.10045.4.3.1", "ecdsaWithSHA224", "SHA224withECDSA", false);
    ecdsa_With_SHA256 = new CMSAlgorithmID("1.2.840.10045.4.3.2", "ecdsaWithSHA256", "SHA256withECDSA", false);
    ecdsa_With_SHA384 = new CMSAlgorithmID("1.2.840.10045.4.3.3", "ecdsaWithSHA384", "SHA384withECDSA", false);
    ecdsa_With_SHA512 = new CMSAlgorithmID("1.2.840.10045.4.3.4", "ecdsaWithSHA512", "SHA512withECDSA", false);

    // Plain-encoded ECDSA variants are built with hasNullParameters false and, like the
    // DER-encoded ones, are not registered.
    ecdsa_plain_With_SHA1 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.1", "ecdsaPlainWithSHA1", "SHA1withECDSAPlain", false);
    ecdsa_plain_With_SHA224 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.2", "ecdsaPlainWithSHA224", "SHA224withECDSAPlain", false);
    ecdsa_plain_With_SHA256 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.3", "ecdsaPlainWithSHA256", "SHA256withECDSAPlain", false);
    ecdsa_plain_With_SHA384 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.4", "ecdsaPlainWithSHA384", "SHA384withECDSAPlain", false);
    ecdsa_plain_With_SHA512 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.5", "ecdsaPlainWithSHA512", "SHA512withECDSAPlain", false);
    ecdsa_plain_With_RIPEMD160 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.6", "ecdsaPlainWithRIPEMD160", "RIPEMD160withECDSAPlain", false);

  }


  /**
   * Creates a new CMSAlgorithmID instance for the specified oid and name
   * and Java Cryptography API algorithm name.
   *
   * @param oid      the object id
   * @param name     the (textual) algorithm name
   * @param javaName the corresponding Java Cryptography API algorithm name
   * @param hasNullParameters passed to the AlgorithmID constructor; controls
   * the handling of the parameters field
   */
  public CMSAlgorithmID(String oid, String name, String javaName, boolean hasNullParameters) {
    // Unlike the three-argument constructor, this one never touches the algorithms table.
    super(oid, name, javaName, hasNullParameters);
  }

  /**
   * Creates a new CMSAlgorithmID instance for the specified oid and name
   * and Java Cryptography API algorithm name and registers it under the
   * Java algorithm name.
   *
   * @param oid      the object id
   * @param name     the (textual) algorithm name
   * @param javaName the corresponding Java Cryptography API algorithm name
   */
  public CMSAlgorithmID(String oid, String name, String javaName) {
    // The superclass is set up before this instance is published in the shared table.
    super(oid, name, javaName);

    // Replaces any entry already stored under the same Java name, so the most recently built
    // instance wins.
    algorithms.put(javaName, this);
  }


  /**
   * Creates a new CMSAlgorithmID instance for the specified oid and name.
   *
   * @param oid  the object id
   * @param name the algorithm name
   */
  public CMSAlgorithmID(String oid, String name) {
    // Not registered in the algorithms table.
    super(oid, name);
  }

  /**
   * Creates a new CMSAlgorithmID instance for the specified algorithm identifier
   * object id and parameters.
   *
   * @param objectID   the algorithm identifier ASN.1 object id
   * @param parameters the parameters (may be null)
   */
  public CMSAlgorithmID(ObjectID objectID, ASN1Object parameters) {
    // Parameters may be null; the instance is not registered.
    super(objectID, parameters);
  }

  /**
   * Creates a new CMSAlgorithmID instance for the specified algorithm identifier.
   *
   * @param objectID the algorithm identifier ASN.1 object id
   */
  public CMSAlgorithmID(ObjectID objectID) {
    super(objectID);
  }

  /**
   * Creates a new CMSAlgorithmID object from the specified ASN.1 object.
   *
   * @param algorithmID the ASN.1 object
   * @throws CodingException if the ASN.1 object has the wrong coding
   */
  public CMSAlgorithmID(ASN1Object algorithmID) throws CodingException {
    // Decoding does not register the result in the algorithms table.
    super(algorithmID);
  }

  /**
   * Default constructor.
   */
  public CMSAlgorithmID() {
    super();
  }

}
