package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSAOaepParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
  * This class generates a RSAOAEP key pair with the specified length and RSA OAEP parameters.
  *
  * @see iaik.security.rsa.RSAPublicKey
  * @see iaik.security.rsa.RSAPrivateKey
  * @see iaik.security.rsa.RSAKeyFactory
  */
public class RSAOaepKeyPairGenerator extends RSAKeyPairGenerator
{
    private RSAOaepParameterSpec parameterSpec;

    public void initialize (final AlgorithmParameterSpec paramSpec,
                            final SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (!(paramSpec instanceof RSAOaepParameterSpec)) {
            throw new InvalidAlgorithmParameterException ("Not a RSAOaepParameterSpec");
        }

        this.parameterSpec = (RSAOaepParameterSpec) paramSpec;
        setRandom (random);
    }


    public void initialize (final AlgorithmParameterSpec paramSpec)
        throws InvalidAlgorithmParameterException
    {
        initialize (paramSpec, null);
    }


    /**
      * Initialize the KeyPairGenerator object with the given keyLength in bits and
     * RSAOaepParameterSpec using the given random value generator.
     *
     * @param keySize  the key size in bits.
     * @param paramSpec The RSAOaepParmeterSpec to be used for encryption and decryption.
     * @param random the random value generator to be used for key generation.
     * 
     **/
    public void initialize (final int keySize,
                            final AlgorithmParameterSpec paramSpec,
                            final SecureRandom random)
        throws InvalidParameterException
    {
        if (!(paramSpec instanceof RSAOaepParameterSpec)) {
            throw new InvalidParameterException ("Not a RSAOaepParameterSpec");
        }

        this.parameterSpec = (RSAOaepParameterSpec) paramSpec;
        super.initialize (keySize, null, random);
    }


    /**
      * Initialize the KeyPairGenerator object with the given keyLength in bits and RSAOaepParmeterSpec.
     *
     * @param keySize  the key size in bits.
     * @param paramSpec The RSAOaepParmeterSpec to be used for encryption and decryption.
     *
     **/
    public void initialize (final int keySize,
                            final AlgorithmParameterSpec paramSpec)
        throws InvalidParameterException
    {
        if (!(paramSpec instanceof RSAOaepParameterSpec)) {
            throw new InvalidParameterException ("Not a RSAOaepParameterSpec");
        }

        this.parameterSpec = (RSAOaepParameterSpec) paramSpec;
        super.initialize (keySize, null, null);
    }


    /**
      * Initialize the KeyPairGenerator object with the given keyLength in bits, the given publicExponent
     * and RSAOaepParameterSpec using the given random value generator.
     *
     * @param keySize  the key size in bits.
     * @param publicExponent to use for the RSA-keypair.
     * @param paramSpec The RSAOaepParmeterSpec to be used for encryption and decryption.
     * @param random the random value generator to be used for key generation.
     *
     **/
    public void initialize (final int keySize,
                            final BigInteger publicExponent,
                            final AlgorithmParameterSpec paramSpec,
                            final SecureRandom random)
        throws InvalidParameterException
    {
        if (!(paramSpec instanceof RSAOaepParameterSpec)) {
            throw new InvalidParameterException ("Not a RSAOaepParameterSpec");
        }

        this.parameterSpec = (RSAOaepParameterSpec) paramSpec;
        super.initialize (keySize, publicExponent, random);
    }


    RSAPublicKey createPublicKey (final BigInteger n,
                                  final BigInteger e)
    {
        try {
            return new RSAOaepPublicKey (n, e, parameterSpec);
        } catch (InvalidParameterSpecException ipsEx) {
            throw new RuntimeException (ipsEx.toString ());
        }
    }

    RSAPrivateKey createPrivateKey (final BigInteger n,
                                    final BigInteger e,
                                    final BigInteger d,
                                    final BigInteger p,
                                    final BigInteger q,
                                    final BigInteger dp,
                                    final BigInteger dq,
                                    final BigInteger u)
    {
        try {
            return new RSAOaepPrivateKey (n, e, d, p, q, dp, dq, u, parameterSpec);
        } catch (InvalidParameterSpecException ipsEx) {
            throw new RuntimeException (ipsEx.toString ());
        }
    }


    /**
     * Initializes this RSA KeyPairGenerator.
     */
    public RSAOaepKeyPairGenerator ()
    {
        super ("RSAES-OAEP");
    }

}
