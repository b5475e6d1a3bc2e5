package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * DH
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create a DH key-pair.
 */
public class DhKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Creates an object for passing to the private key-creation methods,
   * using values from the key-pair generation spec.
   *
   * @param keyPairGenerationSpec
   *                            contains the template from which the private
   *                            key-creation template is built.
   * @return
   *  an object of type ...objects.Object that can be passed to a
   *  session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(
    PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    // The spec is assumed non-null here; generateKeyPair always initializes the generator before
    // calling this, so keyPairGenerationSpec_ is set.
    AlgorithmParameterSpec
      algorithmParameterSpec =
        keyPairGenerationSpec.getAlgorithmParameterSpec();
    iaik.pkcs.pkcs11.objects.Object result = null;
    // The null check is redundant with instanceof but harmless; any spec other than
    // DHParameterSpec falls through to the plain user template.
    if(algorithmParameterSpec != null &&
       algorithmParameterSpec instanceof DHParameterSpec)
    {
      DHParameterSpec algorithmSpec =
        (DHParameterSpec)algorithmParameterSpec;
      // Create a new private key instance with the DH attributes.
      DHPrivateKey privateKey = new DHPrivateKey();
      // getL() is the private value length in bits; zero means it was not specified in the
      // DHParameterSpec.
      int keyLengthBits = algorithmSpec.getL();
      // Only a positive private value length is put into the template.
      if(keyLengthBits > 0)
      {
        // Set the bit length of the private value in the template.
        privateKey.getValueBits().setLongValue(new Long(keyLengthBits));
        // Create an instance of the class that implements abstract class
        // Object, in which to collect the attributes of the private
        // key to be created.
        GenericTemplate template = new GenericTemplate();
        // Add the attributes present in the user request keyPairGenSpec.
        PrivateKey userTemplate =
          keyPairGenerationSpec.getPrivateKeyTemplate();
        // The generated attributes go in first and the user template second, so a value set by the
        // caller for the same attribute is added after the one derived from the spec.
        template.addAllPresentAttributes(privateKey);
        if (userTemplate != null) {
          // Add the attribute values set in the template from the creator.
          template.addAllPresentAttributes(userTemplate);
        }
        // The result is a fresh GenericTemplate, so the user's own PrivateKey template object is
        // left unchanged.
        result = template;
      } // end if(keyLengthBits > 0)
      else {
        // No private value length given, just use the private key template.
        result = keyPairGenerationSpec.getPrivateKeyTemplate();
      }// end else keyLengthBits not positive.
    } // end if DH  algorithm parameter spec exists.
    else {
      // Just use the NULL parameter spec to generate the key-pair.
      result = keyPairGenerationSpec.getPrivateKeyTemplate();
    }// end else  algorithmParameterSpec is null.
    // This may be null when the spec holds no private key template and no positive length applies.
    return(result);
  }// end of createPrivateKeyCreationTemplate method

  /**
   * Creates an object for passing to the public key-creation methods,
   * using values from the key-pair generation spec.
   *
   * @param keyPairGenerationSpec
   *                            contains the template from which the public
   *                            key-creation template is built.
   * @return an object of type ...objects.Object that can be passed to a
   * session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
    PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    // Unlike the private key side, the prime and base are always copied from the spec here, so the
    // token gets the domain parameters through the public key template.
    iaik.pkcs.pkcs11.objects.Object result = null;
    AlgorithmParameterSpec algorithmParamSpec =
      keyPairGenerationSpec.getAlgorithmParameterSpec();
    if (algorithmParamSpec != null &&
        algorithmParamSpec instanceof DHParameterSpec) {
      // The cast cannot fail because the instanceof test above guards it.
      DHParameterSpec algorithmSpec = (DHParameterSpec)algorithmParamSpec;
      // Create a public key instance from the DH parameters.
      DHPublicKey publicKey = new DHPublicKey();
      // Prime and base are written as unsigned big-endian byte arrays, because PKCS#11 big integer
      // attributes carry no sign byte.
      byte[] dhPrimeBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getP());
      byte[] dhBaseBytes =
        Util.unsignedBigIntergerToByteArray( algorithmSpec.getG());
      publicKey.getPrime().setByteArrayValue(dhPrimeBytes);
      publicKey.getBase().setByteArrayValue( dhBaseBytes);
      // Create an object in which to collect the attributes of the public
      // key to be created.
      GenericTemplate template = new GenericTemplate();
      // Add the attributes present in the user request keyPairGenSpec.
      PublicKey userTemplate =
        keyPairGenerationSpec.getPublicKeyTemplate();
      // Spec-derived prime and base are added before the user template, so a caller-supplied prime
      // or base for the same attribute comes later in the collected template.
      template.addAllPresentAttributes(publicKey);
      if (userTemplate != null) {
        // Add the attribute values set in the template from the creator.
        template.addAllPresentAttributes(userTemplate);
      }
      // A GenericTemplate with the merged attributes is returned in place of the user's PublicKey
      // object.
      result = template;
    } // end if(algorithmParamSpec != null)
    else {
      // Just use the NULL parameter spec from the passed keyPairGenerationSpec
      // to generate the key-pair.
        result = keyPairGenerationSpec.getPublicKeyTemplate();
    } // end else(algorithmParamSpec == null)
    // This may be null when no DHParameterSpec is given and the spec holds no public key template.
    return(result);
  }// end of createPublicKeyCreationTemplate method

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // This name selects the default templates from the global key handler in the base class
    // initialize methods.
    return("DH");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    // The base class uses this mechanism for both generation and the support check in
    // isSupportedBy.
    return(Mechanism.DH_PKCS_KEY_PAIR_GEN);
  } // end of getMechanism method

  /**
   * DHKeyPairGenerator accepts a DHParameterSpec parameter object.
   * @param algorithmParameterSpec the algorithm-specific parameters to be
   * validated.
   * @exception InvalidAlgorithmParameterException if a specified parameter
   * may be invalid for the implemented key-pair generation algorithm.
   */
  protected void validateAlgorithmParameterSpec(
    AlgorithmParameterSpec algorithmParameterSpec)
        throws InvalidAlgorithmParameterException
  {
    // A null spec is accepted, and the generator then relies only on the user templates.
    if ((algorithmParameterSpec != null) &&
        // Check if it is a DH Parameter spec instance.
        !(algorithmParameterSpec instanceof DHParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
        "This key-pair generator does not accept the given parameters." +
        " They must be null or an isntance of DHParameterSpec, but they are "
        +algorithmParameterSpec);
    }
  }// end method validateAlgorithmParameterSpec
}// end of  DhKeyPairGenerator class
