// Replacement of the absent toolkit class iaik.security.provider.IAIK, written from its callers in this tree.
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA provider named "IAIK". It offers the engines of the packages iaik.security.cipher,
 * iaik.security.dh, iaik.security.dsa and iaik.security.rsa that are present, and Bouncy Castle's
 * implementations for every other algorithm (all of Bouncy Castle's entries are registered
 * under this provider). {@link #getVersion()} answers 3.16.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  /** the version callers test against */
  private static final double VERSION = 3.16;

  /** services of the OIDs registered with a class of their own, created on request */
  private transient Map<String, Service> oidServices = new HashMap<String, Service>();

  private static final String INFO =
      "IAIK provider: own cipher, DH, DSA and RSA engines; other algorithms by Bouncy Castle";

  public IAIK() {
    super("IAIK", VERSION, INFO);
    registerBouncyCastle();
    registerOwnEngines();
  }

  /**
   * An OID registered with a class of its own is served by that class: the JDK also derives
   * OID aliases from the standard names (e.g. DESede), and those must not win over it.
   */
  @Override
  public synchronized Service getService(String type, String algorithm) {
    if (type != null && algorithm != null && algorithm.matches("[0-9]+(\\.[0-9]+)+")) {
      String key = type + "." + algorithm;
      if (oidServices == null) {
        oidServices = new HashMap<String, Service>();
      }
      Service service = oidServices.get(key);
      if (service == null) {
        Object className = get(key);
        if (className instanceof String) {
          service = new Service(this, type, algorithm, (String) className, null, null);
          oidServices.put(key, service);
        }
      }
      if (service != null) {
        return service;
      }
    }
    return super.getService(type, algorithm);
  }

  /** Copies the algorithm entries of the Bouncy Castle provider. */
  private void registerBouncyCastle() {
    Provider bc = new BouncyCastleProvider();
    for (Map.Entry<Object, Object> entry : bc.entrySet()) {
      if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof String)) {
        continue;
      }
      String key = (String) entry.getKey();
      if (key.startsWith("Provider.")) {
        continue;
      }
      if (isJdkPbeName(key)) {
        continue;
      }
      put(key, entry.getValue());
    }
  }

  /**
   * Tells whether the entry is one of Bouncy Castle's password-based (PBE) engines under a name
   * that SunJCE serves too (e.g. the generic "PBE" key factory, "PBEWithSHA1AndDESede"). The JDK's
   * PKCS12 key store asks for these by name and mixes the key factory of one provider with the
   * cipher of another; Bouncy Castle's engines derive other keys from SunJCE's password keys (and
   * SunJCE's from Bouncy Castle's), so with this provider ahead of SunJCE the key store would
   * write and read files no other tool can open. Such names are left to SunJCE.
   */
  private static boolean isJdkPbeName(String key) {
    String entry = key.startsWith("Alg.Alias.") ? key.substring("Alg.Alias.".length()) : key;
    int dot = entry.indexOf('.');
    if (dot < 0 || entry.indexOf(' ') >= 0) {
      return false;
    }
    String type = entry.substring(0, dot);
    String name = entry.substring(dot + 1);
    if (!name.toUpperCase(Locale.ENGLISH).startsWith("PBE")) {
      return false;
    }
    Provider sunJce = Security.getProvider("SunJCE");
    return sunJce != null && sunJce.getService(type, name) != null;
  }

  private void registerOwnEngines() {
    String cipher = "iaik.security.cipher.";
    // (the cipher OIDs stay with Bouncy Castle: they stand for the CBC mode with PKCS#5 padding)
    own("Cipher", "DESede", cipher + "TripleDES", "3DES", "TripleDES");
    own("Cipher", "IDEA", cipher + "IDEA");
    own("Cipher", "RC5", cipher + "RC5");
    own("Cipher", "RC6", cipher + "RC6");
    own("Cipher", "ARCFOUR", cipher + "ARCFOUR", "RC4", "ARC4");
    own("Cipher", "IDEAWrapIDEA", cipher + "IDEAKeyWrap", "1.3.6.1.4.1.188.7.1.1.6");
    own("AlgorithmParameters", "RC5", cipher + "RC5Parameters");
    own("AlgorithmParameters", "CCM", cipher + "CCMParameters");
    own("KeyGenerator", "DES", cipher + "DESKeyGenerator");

    String dh = "iaik.security.dh.";
    own("KeyAgreement", "ESDH", dh + "ESDHKeyAgreement", "1.2.840.113549.1.9.16.3.5");
    own("KeyFactory", "ESDH", dh + "ESDHKeyFactory");
    own("AlgorithmParameters", "ESDH", dh + "ESDHParameters");
    own("AlgorithmParameterGenerator", "ESDH", dh + "ESDHParameterGenerator");

    String dsa = "iaik.security.dsa.";
    own("Signature", "SHA1withDSA", dsa + "DSA", "DSA", "SHAwithDSA", "SHA/DSA", "SHA1/DSA", "DSS",
        "1.2.840.10040.4.3", "OID.1.2.840.10040.4.3");
    own("Signature", "RawDSA", dsa + "RawDSA", "NONEwithDSA");

    // names the code asks for that Bouncy Castle registers under other names
    alias("Signature", "RawECDSA", "NONEwithECDSA");
    alias("Signature", "RawECDSAPlain", "NONEwithECDSAinP1363Format");
    alias("Cipher", "AESWrapAES", "AESWRAP");
    alias("Cipher", "3DESWrap3DES", "DESEDEWRAP");

    String rsa = "iaik.security.rsa.";
    own("KeyPairGenerator", "RSA", rsa + "RSAKeyPairGenerator", "1.2.840.113549.1.1.1");
    own("KeyPairGenerator", "RSAES-OAEP", rsa + "RSAOaepKeyPairGenerator", "1.2.840.113549.1.1.7");
    own("KeyFactory", "RSAES-OAEP", rsa + "RSAOaepKeyFactory");
    own("Signature", "RIPEMD128/RSA-ISO9796-2", rsa + "RIPEMD128withRSAISO9796P2Signature");
  }

  /** Adds an alias for an algorithm registered under another name, unless the name is taken. */
  private void alias(String type, String alias, String target) {
    if (getService(type, alias) == null && getService(type, target) != null) {
      put("Alg.Alias." + type + "." + alias, target);
    }
  }

  /**
   * Registers an own engine class under the given type and name (plus aliases), in place of
   * any entry of the same name, if the class is present; otherwise the existing entry stays.
   */
  private void own(String type, String name, String className, String... aliases) {
    try {
      Class.forName(className, false, IAIK.class.getClassLoader());
    } catch (ClassNotFoundException ex) {
      return;
    } catch (LinkageError ex) {
      return;
    }
    List<String> names = new ArrayList<String>();
    names.add(name);
    for (String alias : aliases) {
      names.add(alias);
    }
    // drop the entries and attributes registered for these names so far
    List<Object> stale = new ArrayList<Object>();
    for (Object key : keySet()) {
      if (!(key instanceof String)) {
        continue;
      }
      String k = ((String) key).toUpperCase(Locale.ENGLISH);
      for (String n : names) {
        String entry = (type + "." + n).toUpperCase(Locale.ENGLISH);
        if (k.equals(entry) || k.startsWith(entry + " ") || k.equals("ALG.ALIAS." + entry)) {
          stale.add(key);
        }
      }
    }
    for (Object key : stale) {
      remove(key);
    }
    put(type + "." + name, className);
    for (String alias : aliases) {
      put("Alg.Alias." + type + "." + alias, name);
    }
  }
}
