// Replacement of the absent toolkit class iaik.security.ecc.parameter.ECCParameterFactory, written from its callers in this tree.
package iaik.security.ecc.parameter;

import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.PolynomialExtensionField;

/**
 * Domain parameters of the named curves known to Bouncy Castle (X9.62, SEC 2, NIST, Brainpool...).
 */
public class ECCParameterFactory {

    private static final ECCParameterFactory INSTANCE = new ECCParameterFactory();

    private ECCParameterFactory() {
    }

    public static ECCParameterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the parameters of the named curve with the given OID.
     *
     * @exception IllegalArgumentException if the curve is unknown
     */
    public ECCParameterSpec getParameterByOID(String oid) {
        X9ECParameters x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(oid));
        if (x9 == null) {
            throw new IllegalArgumentException("Unknown elliptic curve OID " + oid);
        }
        ECCurve curve = x9.getCurve();
        Field field;
        if (curve.getField().getDimension() == 1) {
            field = new PrimeField(curve.getField().getCharacteristic());
        } else {
            int[] exponents = ((PolynomialExtensionField) curve.getField()).getMinimalPolynomial().getExponentsPresent();
            BigInteger poly = BigInteger.ZERO;
            for (int i = 0; i < exponents.length; i++) {
                poly = poly.setBit(exponents[i]);
            }
            field = new BinaryField(poly);
        }
        ECPoint g = x9.getG().normalize();
        FieldElement a = field.newElement(curve.getA().toBigInteger());
        FieldElement b = field.newElement(curve.getB().toBigInteger());
        FieldElement gx = field.newElement(g.getAffineXCoord().toBigInteger());
        FieldElement gy = field.newElement(g.getAffineYCoord().toBigInteger());
        BigInteger seed = (x9.getSeed() == null) ? null : new BigInteger(1, x9.getSeed());
        return new ECCParameterSpec(a, b, gx, gy, x9.getN(), x9.getH(), seed, oid);
    }
}
