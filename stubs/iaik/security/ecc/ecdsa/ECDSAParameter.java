// Replacement of the absent toolkit class iaik.security.ecc.ecdsa.ECDSAParameter, written from its callers in this tree.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;

/**
 * ECDSA domain parameters built from an {@link ECCParameterSpec}.
 */
public class ECDSAParameter implements ECDSAParams {

    private final ECCParameterSpec spec;
    private final ECPoint g;

    /**
     * @exception ECCException if the base point is not on the curve
     */
    public ECDSAParameter(ECCParameterSpec spec) throws ECCException {
        if (spec == null) {
            throw new NullPointerException("spec must not be null");
        }
        this.spec = spec;
        this.g = spec.getG();
    }

    /** Returns the parameter spec. */
    public ECCParameterSpec getParameterSpec() {
        return spec;
    }

    /** Returns the curve. */
    public EllipticCurve getCurve() {
        return g.getCurve();
    }

    public ECPoint getG() {
        return g;
    }

    public BigInteger getK() {
        return spec.getK();
    }

    public BigInteger getR() {
        return spec.getR();
    }

    public BigInteger getS() {
        return spec.getS();
    }

    public String getOID() {
        return spec.getOID();
    }
}
