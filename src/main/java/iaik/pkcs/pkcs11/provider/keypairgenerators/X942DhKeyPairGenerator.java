package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * X942DHKeyPairGenerator
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create a DH key-pair.
 */
public class X942DhKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Creates an object for passing to the public key-creation methods,
   * using values from the key-pair generation spec.
   *
   * @param keyPairGenerationSpec
   *                        contains the template from which the public
   *                        key-creation template is built.
   * @return
   * an object of type ...objects.Object that can be passed to a
   * session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
    PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    // X9.42 DH domain parameters contain a subprime, so the DSAParameterSpec is used in place of
    // DHParameterSpec.
    iaik.pkcs.pkcs11.objects.Object result = null;
    AlgorithmParameterSpec algorithmParamSpec =
      keyPairGenerationSpec.getAlgorithmParameterSpec();
    if (algorithmParamSpec != null &&
        algorithmParamSpec instanceof DSAParameterSpec) {
      DSAParameterSpec algorithmSpec =
        (DSAParameterSpec)algorithmParamSpec;
      // Create a public key instance from the DSA parameters.
      X942DHPublicKey publicKey = new X942DHPublicKey();
      // P, Q and G are copied as unsigned byte arrays into the X9.42 public key attributes.
      byte[] primeBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getP() );
      byte[] subPrimeBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getQ() );
      byte[] baseBytes =
        Util.unsignedBigIntergerToByteArray(algorithmSpec.getG());
      publicKey.getPrime().setByteArrayValue(primeBytes);
      publicKey.getSubprime().setByteArrayValue(subPrimeBytes);
      publicKey.getBase().setByteArrayValue(baseBytes);
      // Create an object in which to collect the attributes of the public
      // key to be created.
      GenericTemplate template = new GenericTemplate();
      // Add the attributes present in the user request keyPairGenSpec.
      PublicKey userTemplate =
                          keyPairGenerationSpec.getPublicKeyTemplate();
      // Spec-derived values are added before the caller's template, so caller values for the same
      // attributes follow them.
      template.addAllPresentAttributes(publicKey);
      if (userTemplate != null) {
        // Add the attribute values set in the template from the creator.
        template.addAllPresentAttributes(userTemplate);
      }
      // A new GenericTemplate is returned; the caller's template stays unchanged.
      result = template;
    } // end if(algorithmParamSpec != null)
    else {
      // Just use the NULL parameter spec from the passed keyPairGenerationSpec
      // to generate the key-pair.
            result = keyPairGenerationSpec.getPublicKeyTemplate();
    } // end else(algorithmParamSpec == null)
    // This may be null when no DSAParameterSpec and no public key template are given.
    return(result);
  }// end of createPublicKeyCreationTemplate method

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // This name selects the default X9.42 DH templates from the global key handler.
    return("DH/X9.42");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    // This mechanism differs from DH_PKCS_KEY_PAIR_GEN and needs the subprime on the public key
    // template.
    return(Mechanism.X9_42_DH_KEY_PAIR_GEN);
  } // end of getMechanism method

  /**
   * X942DHKeyPairGenerator accepts a DSAParameterSpec parameter object.
   * @param algorithmParameterSpec the parameters to be validated.
   * @exception InvalidAlgorithmParameterException if the parameters are
   * invalid.
   */
  protected void validateAlgorithmParameterSpec(
    AlgorithmParameterSpec algorithmParameterSpec)
        throws InvalidAlgorithmParameterException
  {
    // Null is allowed; a DHParameterSpec is rejected here because it has no subprime.
    if ((algorithmParameterSpec != null) &&
        // Check if it is a DSAParameterSpec instance.
        !(algorithmParameterSpec instanceof DSAParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
        "This key-pair generator does not accept the given parameters." +
        " They must be null or an isntance of DSAParameterSpec, but they are "
        +algorithmParameterSpec);
    }
  }// end method validateAlgorithmParameterSpec
}// end of  X942DhKeyPairGenerator class
