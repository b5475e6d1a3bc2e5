// Replacement of the absent toolkit class iaik.x509.attr.AttributeCertificate, written from its callers in this tree.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * An X.509 attribute certificate (RFC 5755). Parsing and signature verification are done by
 * Bouncy Castle.
 */
public class AttributeCertificate extends Certificate {

    private static final long serialVersionUID = 1L;

    /**
     * The parsed attribute certificate.
     */
    private transient X509AttributeCertificateHolder holder;

    public AttributeCertificate(byte[] encoded) throws CertificateException {
        super("X.509 Attribute Certificate");
        init(encoded);
    }

    /**
     * Reads one DER encoded attribute certificate from the stream.
     */
    public AttributeCertificate(InputStream in) throws CertificateException, IOException {
        super("X.509 Attribute Certificate");
        if (in instanceof DerInputStream) {
            init(read((DerInputStream) in));
        } else {
            ASN1Primitive obj = new ASN1InputStream(in).readObject();
            if (obj == null) {
                throw new CertificateParsingException("No attribute certificate in stream");
            }
            init(obj.getEncoded("DER"));
        }
    }

    /**
     * Reads the attribute certificate that is the next element of a DER stream.
     */
    public AttributeCertificate(DerInputStream in) throws CertificateException, IOException {
        super("X.509 Attribute Certificate");
        init(read(in));
    }

    private static byte[] read(DerInputStream in) throws CertificateException, IOException {
        try {
            return DerCoder.encode(DerCoder.decode(in));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateParsingException("Cannot decode attribute certificate: " + e.getMessage());
        }
    }

    private void init(byte[] encoded) throws CertificateException {
        try {
            holder = new X509AttributeCertificateHolder(encoded);
        } catch (Exception e) {
            throw new CertificateParsingException("Invalid attribute certificate: " + e.getMessage());
        }
    }

    /**
     * Returns the version: 2 for the current syntax.
     */
    public int getVersion() {
        return holder.getVersion();
    }

    /**
     * Returns the attribute certificate as ASN.1 object.
     */
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(holder.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode own encoding: " + e.getMessage(), e);
        }
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return holder.getEncoded();
        } catch (IOException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(new JcaContentVerifierProviderBuilder(), key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(new JcaContentVerifierProviderBuilder().setProvider(sigProvider), key);
    }

    private void verify(JcaContentVerifierProviderBuilder builder, PublicKey key) throws CertificateException,
            InvalidKeyException, SignatureException {
        boolean valid;
        try {
            ContentVerifierProvider verifierProvider = builder.build(key);
            valid = holder.isSignatureValid(verifierProvider);
        } catch (Exception e) {
            throw new InvalidKeyException("Cannot verify attribute certificate: " + e.getMessage());
        }
        if (!valid) {
            throw new SignatureException("Attribute certificate signature does not verify");
        }
    }

    /**
     * An attribute certificate carries no public key.
     */
    public PublicKey getPublicKey() {
        return null;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Attribute certificate v").append(getVersion()).append("\n");
        buf.append("serial number: ").append(holder.getSerialNumber()).append("\n");
        buf.append("not before: ").append(holder.getNotBefore()).append("\n");
        buf.append("not after: ").append(holder.getNotAfter()).append("\n");
        return buf.toString();
    }
}
