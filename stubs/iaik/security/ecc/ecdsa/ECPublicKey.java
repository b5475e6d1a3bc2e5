// Replacement of the absent toolkit class iaik.security.ecc.ecdsa.ECPublicKey, written from its callers in this tree.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.ECPoint;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECCurve;

/**
 * An ECDSA public key. {@link #getEncoded()} gives the X.509 SubjectPublicKeyInfo
 * (id-ecPublicKey with the named curve OID or explicit X9.62 parameters, uncompressed point),
 * so the JCA "EC" KeyFactory can read it.
 */
public class ECPublicKey implements ECDSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECDSAParameter params;
    private final ECPoint w;

    public ECPublicKey(ECDSAParameter params, ECPoint w) {
        this.params = params;
        this.w = w;
    }

    public ECDSAParams getParameter() {
        return params;
    }

    public ECPoint getW() {
        return w;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        X962Parameters x962;
        if (params.getOID() != null) {
            x962 = new X962Parameters(new ASN1ObjectIdentifier(params.getOID()));
        } else {
            ECCurve curve = params.getCurve().getBCCurve();
            org.bouncycastle.math.ec.ECPoint g = curve.decodePoint(params.getG().getEncoded());
            BigInteger h = params.getK();
            byte[] seed = (params.getS() == null) ? null : toUnsigned(params.getS());
            x962 = new X962Parameters(new X9ECParameters(curve, new org.bouncycastle.asn1.x9.X9ECPoint(g, false), params.getR(), h, seed));
        }
        AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, (ASN1Encodable) x962);
        try {
            return new SubjectPublicKeyInfo(alg, w.getEncoded()).getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot encode EC public key: " + ex.getMessage());
        }
    }

    private static byte[] toUnsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ECPublicKey) && w.equals(((ECPublicKey) obj).w);
    }

    public int hashCode() {
        return w.hashCode();
    }

    public String toString() {
        return "ECDSA public key: W = " + w + (params.getOID() != null ? ", curve " + params.getOID() : "");
    }
}
