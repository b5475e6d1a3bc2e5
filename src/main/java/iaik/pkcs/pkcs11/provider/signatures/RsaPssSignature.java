package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#11 based implementation of the raw RSA-PSS signature algorithm.
 */
public class RsaPssSignature
extends PKCS11BufferingSignature
{

  /**
   * The name of this signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAPSS";

  /**
   * Specifies the parameters set for this signature.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;

  /**
   * The mechanism in which the parameterSpec_ will put its parameters.
   */
  protected Mechanism mechanism_;

  /**
   * The name of the algorithm.
   */
  protected String getAlgorithmName ()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * The PKCS#11 mechanism this class is based on.
   *
   * @return  mechanism
   *          The mechanism.
   */
  protected Mechanism getMechanism ()
  {
    // The clone is made once, so setting parameters does not change the shared RSA_PKCS_PSS
    // constant.
    if (mechanism_ == null) {
      mechanism_ = (Mechanism) Mechanism.RSA_PKCS_PSS.clone();
    }
    // The parameter spec is applied again on every call, so a spec set after init takes effect
    // when the next operation is initialized.
    if (parametersSpec_ != null) {
      mechanism_.setParameters(parametersSpec_.getParameters());
    }
    // Default parameters are used only when no spec has ever supplied any. Once a spec sets
    // parameters, they remain even if the spec is later replaced.
    if (mechanism_.getParameters() == null) {
      // default: SHA-1 with MGF1-SHA1 and a 20 byte salt
      RSAPkcsPssParameters parameters = new RSAPkcsPssParameters
        (Mechanism.SHA_1, PKCS11Constants.CKG_MGF1_SHA1, 20L);
      mechanism_.setParameters(parameters);
    }
    return mechanism_;
  }

	/**
	 * This method is used to assign a parameter to this signature.
	 * Reimplement this method in extending classes.
	 *
	 * @param parameters
	 *        the parameters.
	 * @exception InvalidAlgorithmParameterException
	 *        if the parameters are invalid.
	 */
	protected void pkcs11SetParameter (AlgorithmParameterSpec parameters)
	throws InvalidAlgorithmParameterException
	{
		// Any other spec type is rejected, including null.
		if(parameters instanceof PKCS11SignatureParameterSpec){
		parametersSpec_ = (PKCS11SignatureParameterSpec) parameters;
		}else{
		throw new InvalidAlgorithmParameterException
		 			("parametersSpec must be of type " +
		          PKCS11SignatureParameterSpec.class.getName() + "!");
		}
	}

}
