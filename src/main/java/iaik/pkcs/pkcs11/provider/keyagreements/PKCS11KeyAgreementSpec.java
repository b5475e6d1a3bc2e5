/*
 * Carries the session choices of PKCS11Spec plus an optional template for the derived key; when
 * the template is null the key agreement builds a default template from the requested algorithm.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the specification for a PKCS#11 key agreement.</br>
 **/
public class PKCS11KeyAgreementSpec extends PKCS11Spec implements AlgorithmParameterSpec {

	protected Key keyTemplate_;


	public PKCS11KeyAgreementSpec (TokenManager tokenManager, Key keyTemplate, boolean useROSession, boolean useUserSession)
	{
		super (tokenManager, useROSession, useUserSession);

		keyTemplate_ = keyTemplate;
	}


	public Key getKeyTemplate ()
	{
		return keyTemplate_;
	}

}
