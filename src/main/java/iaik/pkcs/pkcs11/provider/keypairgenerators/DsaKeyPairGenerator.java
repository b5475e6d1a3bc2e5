package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * DSA
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create a DSA key-pair.
 */
public class DsaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Creates an object for passing to the public key-creation methods,
   * using values from the key-pair generation spec.
   *
   * @param keyPairGenerationSpec
   *                    contains the template from which the public
   *                    key-creation template is built.
   * @return
   * an object of type ...objects.Object that can be passed to a
   * session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
    PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    // Only the public key template is built from the DSA parameters; the private key template is
    // inherited unchanged from the base class.
    iaik.pkcs.pkcs11.objects.Object result = null;
    AlgorithmParameterSpec algorithmParamSpec =
      keyPairGenerationSpec.getAlgorithmParameterSpec();
    if (algorithmParamSpec != null &&
        algorithmParamSpec instanceof DSAParameterSpec) {
      DSAParameterSpec algorithmSpec =
        (DSAParameterSpec)algorithmParamSpec;
      // Create a public key instance from the DSA parameters.
      DSAPublicKey publicKey = new DSAPublicKey();

      // P, Q and G are written as unsigned byte arrays, as PKCS#11 big integer attributes expect.
      byte[] primeBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getP() );
      byte[] subPrimeBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getQ() );
      byte[] baseBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getG() );

      publicKey.getPrime().setByteArrayValue(primeBytes);
      publicKey.getSubprime().setByteArrayValue(subPrimeBytes);
      publicKey.getBase().setByteArrayValue( baseBytes);
      // Create an object in which to collect the attributes of the public
      // key to be created.
      GenericTemplate template = new GenericTemplate();
      // Add the attributes present in the user request keyPairGenSpec.
      PublicKey userTemplate =
                          keyPairGenerationSpec.getPublicKeyTemplate();
      // Spec-derived domain values are added first and the user template after, so caller values
      // for the same attributes come later.
      template.addAllPresentAttributes(publicKey);
      if (userTemplate != null) {
        // Add the attribute values set in the template from the creator.
        template.addAllPresentAttributes(userTemplate);
      }
      // The user's PublicKey object is not modified; the merged result is a new GenericTemplate.
      result = template;
    } // end if(algorithmParamSpec != null)
    else {
      // Just use the NULL parameter spec from the passed keyPairGenerationSpec
      // to generate the key-pair.
            result = keyPairGenerationSpec.getPublicKeyTemplate();
    } // end else(algorithmParamSpec == null)
    // This may be null when no DSAParameterSpec is given and the spec has no public key template.
    return(result);
  }// end of createPublicKeyCreationTemplate method

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // This name is the key used by the global key handler to look up default DSA templates.
    return("DSA");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    return(Mechanism.DSA_KEY_PAIR_GEN);
  } // end of getMechanism method


  /**
   * DSAKeyPairGenerator accepts a DSAParameterSpec parameter object.
   * @param algorithmParameterSpec the algorithm-specific parameters to be
   * validated.
   * @exception InvalidAlgorithmParameterException if a specified parameter
   * may be invalid for the implemented key-pair generation algorithm.
   */
  protected void validateAlgorithmParameterSpec(
    AlgorithmParameterSpec algorithmParameterSpec)
        throws InvalidAlgorithmParameterException
  {
    // A null spec is allowed; any other type than DSAParameterSpec is rejected before generation.
    if ((algorithmParameterSpec != null) &&
        // Check if it is a DSAParameterSpec instance.
        !(algorithmParameterSpec instanceof DSAParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
        "This key-pair generator does not accept the given parameters." +
        " They must be null or an isntance of DSAParameterSpec, but they are "
        +algorithmParameterSpec);
    }
  }// end method validateAlgorithmParameterSpec
}// end of  DsaKeyPairGenerator class
