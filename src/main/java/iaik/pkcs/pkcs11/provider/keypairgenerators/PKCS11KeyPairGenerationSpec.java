package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Specification for generating a key-pair on a PKCS#11 token, holding the
 * public and private key templates and optional algorithm parameters.
 */
public class PKCS11KeyPairGenerationSpec extends PKCS11Spec
  implements AlgorithmParameterSpec
{

  /**
   * Template to be used for the private key.
   */
  protected PrivateKey privateKeyTemplate_;

  /**
   * Template to be used for the public key.
   */
  protected PublicKey publicKeyTemplate_;

  /**
   * The algorithm-specific parameters to be used to generate the key-pair.
   */
  protected AlgorithmParameterSpec parameterSepc_;

  /**
   * Creates a key-pair-generation specification initialized with the given
   * parameters.
   *
   * @param tokenManager
   *                   provides access to the token.
   * @param publicKeyTemplate
   *                        contains the public key template.
   * @param privateKeyTemplate
   *                         contains the private key template.
   * @param useROSession
   * <code>USE_READ_ONLY_SESSION</code> (<code>true</code>) if
   * the session that is obtained for generating the key-pair is used
   * with read-only permission or <code>USE_READ_WRITE_SESSION</code>
   * (<code>false</code>) if read-write permission is required.
   * @param mustBeLoggedIn
   * <code>USE_USER_SESSION</code> (if set to <code>true</code>) if an
   * authorized (user) session is required,
   * <code>USE_PUBLIC_SESSION</code> (if set to <code>false</code>) if a public
   * session suffices for generating the key-pair.
   */
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager,
                                     PublicKey publicKeyTemplate,
                                     PrivateKey  privateKeyTemplate,
                                     boolean     useROSession,
                                     boolean     mustBeLoggedIn)
  {
    // The session flags go to PKCS11Spec; the algorithm spec field stays null with this
    // constructor.
    super(tokenManager, useROSession, mustBeLoggedIn);
    this.publicKeyTemplate_  = publicKeyTemplate;
    this.privateKeyTemplate_ = privateKeyTemplate;
  }// end of constructor with public and private   template.


  /**
   * Creates a key-pair-generation specification initialized with the given
   * parameters.
   *
   * @param tokenManager
   *                   provides access to the token.
   * @param parameterSepc
   *                   contains algorithm-specific parameters to be used to
   *                   generate the key-pair.
   * @param publicKeyTemplate
   *                        contains the public key template.
   * @param privateKeyTemplate
   *                         contains the private key template.
   * @param useROSession
   * <code>USE_READ_ONLY_SESSION</code> (<code>true</code>) if
   * the session that is obtained for generating the key-pair is used
   * with read-only permission or <code>USE_READ_WRITE_SESSION</code>
   * (<code>false</code>) if read-write permission is required.
   * @param mustBeLoggedIn
   * <code>USE_USER_SESSION</code> (if set to <code>true</code>) if an
   * authorized (user) session is required,
   * <code>USE_PUBLIC_SESSION</code> (if set to <code>false</code>) if a public
   * session suffices for generating the key-pair.
   */
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager,
                                     AlgorithmParameterSpec parameterSepc,
                                     PublicKey publicKeyTemplate,
                                     PrivateKey privateKeyTemplate,
                                     boolean    useROSession,
                                     boolean    mustBeLoggedIn)
  {
    super(tokenManager, useROSession, mustBeLoggedIn);
    // Any parameter type is stored; each generator checks it later in
    // validateAlgorithmParameterSpec.
    this.parameterSepc_      = parameterSepc;
    this.publicKeyTemplate_  = publicKeyTemplate;
    this.privateKeyTemplate_ = privateKeyTemplate;
  }// end of constructor of class PKCS11KeyPairGenerationSpec.

  /**
   * Returns the parameters for the operation to be performed.
   *
   * @return the parameters for the operation to be performed.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(){
    // A null return means no algorithm parameters, and generators then use only the key templates.
    return(this.parameterSepc_);
  }// end of getAlgorithmParameterSpec method.

  /**
   * Returns the template to determine the key-attributes of a private key.
   * @return the template for the key-attributes of a private key.
   */
  public PrivateKey getPrivateKeyTemplate(){
    // The template object is returned as it is, so changes by the caller affect this spec.
    return(this.privateKeyTemplate_);
  }// end of getPrivateKeyTemplate method

  /**
   * Returns the template to determine the key-attributes of a public key.
   * @return the template for the key-attributes of a public key.
   */
  public PublicKey  getPublicKeyTemplate(){
    return(this.publicKeyTemplate_);
  }// end of getPublicKeyTemplate method

}// end of PKCS11KeyPairGenerationSpec class.
