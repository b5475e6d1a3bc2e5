/*
 * Wraps freshly generated values p, g, q, j, seed and counter as ESDH algorithm parameters. The
 * parent generator calls this hook; it builds an ESDHParameterSpec, looks up an "ESDH" parameters
 * object from the "IAIK" provider and initializes it with that spec. The L argument is not used.
 * Checked lookup and init failures come out as unchecked RuntimeException.
 */
package iaik.security.dh;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class is used to generate a set of parameters to be used with the ESDH algorithm.
 */
public class ESDHParameterGenerator extends DHParameterGenerator {

    @Override
    AlgorithmParameters createParameters(BigInteger p,
                                         BigInteger g,
                                         BigInteger q,
                                         BigInteger j,
                                         byte[] seed,
                                         int pGenCounter,
                                         int L)
    {
        // The constructor clones a non-null seed, so later changes to the caller's array do not
        // reach the spec.
        ESDHParameterSpec params = new ESDHParameterSpec(p, g, q, j, seed, pGenCounter);
        AlgorithmParameters algParams = null;
        try {
            // Throws NoSuchProviderException unless a provider named "IAIK" is registered.
            algParams = AlgorithmParameters.getInstance("ESDH", "IAIK");
            algParams.init(params);
        }
        catch (InvalidParameterSpecException ex) {
            throw new RuntimeException(ex.toString());
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.toString());
        }
        catch (NoSuchProviderException ex2) {
            throw new RuntimeException(ex2.toString());
        }
        return algParams;
    }
}
