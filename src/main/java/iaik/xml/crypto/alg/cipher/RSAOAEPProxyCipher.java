/*
 * An RSA-OAEP cipher that accepts the XML Encryption form of its parameters. When engineInit gets
 * an RSAOAEPParameterSpec, XML2PKCS1Spec turns it into a PKCS#1 RSAOaepParameterSpec before
 * passing it to RSAProxyCipher. Every other parameter form goes on unchanged. The transformation
 * name "RSA/ECB/OAEP" is what ProxyCipher works with.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

public class RSAOAEPProxyCipher extends RSAProxyCipher {
  
  
  

  /**
   * To get the name of the cipher within the class ProxyCipher.
   */
  protected String getCipherName() {
    return "RSA/ECB/OAEP";
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Any other spec type, null included, goes to the superclass as given.
    if (spec instanceof RSAOAEPParameterSpec) {
      try {
        // map the XML parameter spec to the PKCS#1 parameter spec
        super.engineInit(opmode, key, 
          (spec = XML2PKCS1Spec((RSAOAEPParameterSpec)spec)), random);
      } catch (InvalidParameterSpecException e) {
       throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    } else {
      // just use provided spec
      super.engineInit(opmode, key, spec, random);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    super.engineInit(opmode, key, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    super.engineInit(opmode, key,params, random);
  }

  
  /**
   * Maps the digest URI to a copied AlgorithmID, for example the xmlenc sha256 URI to
   * AlgorithmID.sha256; an unknown URI throws. The mask generation algorithm is always the PKCS#1
   * default.
   */
  protected final static RSAOaepParameterSpec XML2PKCS1Spec(RSAOAEPParameterSpec spec)
    throws InvalidParameterSpecException {
    AlgorithmMethod digestMethod = spec.getDigestMethod();
    AlgorithmID digestSpecPKCS1;
    if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(digestMethod.getAlgorithm())) {
      digestSpecPKCS1= (AlgorithmID)AlgorithmID.sha1.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestMethod.getAlgorithm())) {
      digestSpecPKCS1 = (AlgorithmID)AlgorithmID.sha256.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#sha384".equals(digestMethod.getAlgorithm())) {
      digestSpecPKCS1 = (AlgorithmID)AlgorithmID.sha384.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(digestMethod.getAlgorithm())) {
      digestSpecPKCS1 = (AlgorithmID)AlgorithmID.sha512.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#ripemd160".equals(digestMethod.getAlgorithm())) {
      digestSpecPKCS1 = (AlgorithmID)AlgorithmID.ripeMd160.clone();
    } else if ("http://www.w3.org/2001/04/xmlenc#md5".equals(digestMethod.getAlgorithm())) {
      digestSpecPKCS1 = (AlgorithmID)AlgorithmID.md5.clone();
    } else {
      throw new InvalidParameterSpecException(new StringBuffer("Illegal DigestMethod '")
        .append(digestMethod).append("' specified in RSAOAEPParameterSpec.").toString());
    }
    // map OAEPparams to PSpecified
    AlgorithmID oaepParamsPKCS1 = (AlgorithmID)AlgorithmID.pSpecified.clone();
    byte params[] = spec.getOAEPParams();
    // Without OAEPparams, pSpecified is used with no parameter set.
    if (params != null) {
      oaepParamsPKCS1.setParameter(new OCTET_STRING(params));
    }
    // use the default mask generation algorithm
    return new RSAOaepParameterSpec(
      digestSpecPKCS1, RSAOaepParameterSpec.DEFAULT_MASK_GEN_ALGORITHM, oaepParamsPKCS1);
  }
  
  public RSAOAEPProxyCipher() throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
    super();
  }

}
