package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSACipher;
import iaik.security.random.SecRandom;
import iaik.utils.NumberTheory;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
  * This class generates a RSA key pair with the specified length.
  *
  * @see iaik.security.rsa.RSAPublicKey
  * @see iaik.security.rsa.RSAPrivateKey
  * @see iaik.security.rsa.RSAKeyFactory
  */
public class RSAKeyPairGenerator extends KeyPairGenerator
{

    // RSA public exponent F4 = 65537 = 2^16 +1
    private final static BigInteger defaultPublicExponent = BigInteger.valueOf (0x10001);
    private boolean initialized = false;
    private SecureRandom random;
    private int keySize;
    private BigInteger publicExponent;
    private final static BigInteger testMessage = new BigInteger ("1234567890ABCDEF1234567890ABCDEF",
                                                                  16);

    void setRandom (final SecureRandom random)
    {
        this.random = random;
    }


    public void initialize (final int keySize,
                            final SecureRandom random)
    {
        initialize (keySize, null, random);
    }


    /**
      * Initialize the KeyPairGenerator object with the given keyLength in bits, the given publicExponent
     * and using the given random value generator.
     *
     * @param keySize  the key size in bits (values below 512 are raised to 512).
     * @param publicExponent to use for the RSA-keypair.
     * @param random the random value generator to be used for key generation.
     * 
     **/
    public void initialize (final int keySize,
                            final BigInteger publicExponent,
                            final SecureRandom random)
        throws InvalidParameterException
    {
        initialized = true;
        this.random = random;
        this.keySize = keySize;
        this.publicExponent = publicExponent;
    }


    public void initialize (final int keySize)
    {
        initialize (keySize, null, null);
    }

    /**
      * Generates a new KeyPair object.
     * 
     * @return the generated KeyPair object.
     **/
    public KeyPair generateKeyPair ()
    {
        BigInteger publicExp = publicExponent;

        if (!initialized) {
            initialize (1024, null, random);
        }

        if (keySize < 512) { // Minimum
            keySize = 512;
        }

        int minimumCertLenPrime;
        if (keySize >= 1024) {
            minimumCertLenPrime = (keySize - 769) / 256;
        } else {
            minimumCertLenPrime = (keySize - 1024) / 256;
        }

        if (random == null) {
            random = SecRandom.getDefault();
        }

        BigInteger p, q, phi, n, e, d, dp, dq, u;
        while (true) {
            p = NumberTheory.getStrongPrime (minimumCertLenPrime, random);
            q = NumberTheory.getStrongPrime (minimumCertLenPrime, random);

            int minReq = 412 + 128 * minimumCertLenPrime;

            if (p.subtract (q).abs ().bitLength () < minReq) {
                continue; // the primes must differ in enough bits
            }

            // ensure p > q
            if (p.compareTo (q) < 0) {
                BigInteger swap = p;
                p = q;
                q = swap;
            }

            BigInteger p1 = p.subtract (NumberTheory.ONE);
            BigInteger q1 = q.subtract (NumberTheory.ONE);
            phi = p1.multiply (q1);

            if (publicExp == null) {
                e = defaultPublicExponent;
                while (e.gcd (phi).compareTo (NumberTheory.ONE) != 0) {
                    e = e.add (NumberTheory.TWO);
                }
                publicExp = e;
            } else {
                // make sure e is relatively prime to phi
                if (publicExp.gcd (phi).compareTo (NumberTheory.ONE) != 0) {
                    // e = d^-1 mod phi(n) only exists if gcd (e, phi) == 1 - otherwise retry
                    continue;
                }
            }
            
            n = p.multiply (q);
            e = publicExp;
            d = e.modInverse (phi);
            dp = d.mod (p1);
            dq = d.mod (q1);
            u = q.modInverse (p);
            break;
        }

        RSAPublicKey publicKey = createPublicKey (n, e);

        RSAPrivateKey privateKey = createPrivateKey (n, e, d, p, q, dp, dq, u);

        // encrypt and decrypt a test message to verify the key pair
        BigInteger enc = new RSACipher ().rawPublicRSA (testMessage,
                                                        publicKey);
        BigInteger dec = new RSACipher ().rawPrivateRSA (enc,
                                                         privateKey,
                                                         random);

        if (dec.compareTo (testMessage) != 0) {
            throw new RuntimeException ("RSA keypair generation error!");
        }

        return new KeyPair (publicKey, privateKey);
    }
    
    RSAPublicKey createPublicKey (BigInteger n, BigInteger e)
    {        
        return new RSAPublicKey (n, e);
    }
    
    RSAPrivateKey createPrivateKey (BigInteger n, BigInteger e, BigInteger d,
                                      BigInteger p, BigInteger q,
                                      BigInteger dp, BigInteger dq,
                                      BigInteger u)
    {
        return new RSAPrivateKey (n, e, d, p, q, dp, dq, u);
    }

    
    RSAKeyPairGenerator (final String rsaName)
    {
        super (rsaName);
    }
    
    /**
     * Initializes this RSA KeyPairGenerator.
     */
    public RSAKeyPairGenerator ()
    {
        this ("RSA");
    }
    
}
