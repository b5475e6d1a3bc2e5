package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * KeaKeyPairGenerator
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create a KEA key-pair.
 */
public class KeaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Creates an object for passing to the public key-creation methods,
   * using values from the key-pair generation spec.
   *
   * @param keyPairGenerationSpec
   *                            contains the template from which the public
   *                            key-creation template is built.
   * @return
   *  an object of type ...objects.Object that can be passed to a
   *  session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
    PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    // KEA reuses DSA-style domain parameters, so a DSAParameterSpec feeds prime, subprime and
    // base.
    iaik.pkcs.pkcs11.objects.Object result = null;
    AlgorithmParameterSpec algorithmParamSpec =
      keyPairGenerationSpec.getAlgorithmParameterSpec();
    if (algorithmParamSpec != null &&
        algorithmParamSpec instanceof DSAParameterSpec) {
      DSAParameterSpec algorithmSpec =
        (DSAParameterSpec)algorithmParamSpec;
      // Create a public key instance from the KEA parameters.
      KEAPublicKey publicKey = new KEAPublicKey();
      // Each value is converted to an unsigned byte array before being set as a PKCS#11 attribute.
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
      // Spec-derived values are added before the caller's template, so caller values for the same
      // attributes follow them.
      template.addAllPresentAttributes(publicKey);
      if (userTemplate != null) {
        // Add the attribute values set in the template from the creator.
        template.addAllPresentAttributes(userTemplate);
      }
      // A new GenericTemplate is returned; the caller's template object stays unchanged.
      result = template;
    } // end if public algorithmParamSpec is not null.
    else {
      // Just use the NULL parameter spec to generate the key-pair.
      result = keyPairGenerationSpec.getPublicKeyTemplate();
    } // end else public algorithmParamSpec == null
    // This may be null when the spec lacks both DSA parameters and a public key template.
    return(result);
  }// end of createPublicKeyCreationTemplate method

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // This name selects the default KEA templates from the global key handler.
    return("KEA");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    return(Mechanism.KEA_KEY_PAIR_GEN);
  } // end of getMechanism method

  /**
   * KEAKeyPairGenerator accepts a DSAParameterSpec parameter object.
   * @param algorithmParameterSpec the algorithm-specific parameters to be
   * validated.
   * @exception InvalidAlgorithmParameterException if a specified parameter
   * may be invalid for the implemented key-pair generation algorithm.
   */
  protected void validateAlgorithmParameterSpec(
    AlgorithmParameterSpec algorithmParameterSpec)
        throws InvalidAlgorithmParameterException
  {
    // Null is accepted; KEA takes DSAParameterSpec, not a dedicated KEA spec type.
    if ((algorithmParameterSpec != null) &&
        // Check if it is a DSAParameterSpec instance.
        !(algorithmParameterSpec instanceof DSAParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
        "This key-pair generator does not accept the given parameters." +
        " They must be null or an isntance of DSAParameterSpec, but they are "
        +algorithmParameterSpec);
    }
  }// end method validateAlgorithmParameterSpec

} // end of  KeaKeyPairGenerator class
