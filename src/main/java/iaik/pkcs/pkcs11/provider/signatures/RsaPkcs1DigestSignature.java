package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.io.IOException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * RSA signature with PKCS#1 v1.5 padding over a hash (e.g. SHA1withRSA): the data is hashed in
 * software, wrapped in a DigestInfo and signed or verified on the token with the raw RSA_PKCS
 * mechanism, so keys that never leave the token can be used by engines asking for the usual
 * "HASHwithRSA" names. Keys of other providers go to the software delegate of that name.
 */
public abstract class RsaPkcs1DigestSignature extends RsaPkcs1Signature {

    /** The signature name, e.g. "SHA1withRSA". */
    protected abstract String getAlgorithmName();

    /** The digest name, e.g. "SHA-1". */
    protected abstract String getDigestName();

    /** The digest algorithm's object identifier, e.g. 1.3.14.3.2.26. */
    protected abstract String getDigestOid();

    /** The buffered data, hashed and DER encoded as DigestInfo. */
    protected byte[] takeData() {
        byte[] data = super.takeData();
        MessageDigest digest = IAIKPkcs11.getGlobalDelegateProvider().getMessageDigest(getDigestName());
        if (digest == null) {
            throw new IAIKPkcs11Exception("No software digest " + getDigestName() + " for " + getAlgorithmName());
        }
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier(getDigestOid()), DERNull.INSTANCE);
        try {
            return new DigestInfo(algorithm, digest.digest(data)).getEncoded("DER");
        } catch (IOException ex) {
            throw new IAIKPkcs11Exception("Could not encode the DigestInfo: " + ex);
        }
    }
}
