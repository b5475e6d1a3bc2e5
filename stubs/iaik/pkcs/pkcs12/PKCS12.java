// Replacement of the absent toolkit class iaik.pkcs.pkcs12.PKCS12, written from its callers in this tree.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * A PKCS#12 (PFX) file: {@link #verify(char[])} checks the password-based MAC,
 * {@link #decrypt(char[])} decrypts the safe contents and key bags, after which the key and
 * certificate bags are available. Parsing, MAC and decryption are done by Bouncy Castle
 * (PBES1 and PBES2 schemes as written by OpenSSL and the JDK).
 */
public class PKCS12 {

    private final PKCS12PfxPdu pfx;
    private KeyBag[] keyBags;
    private CertificateBag[] certificateBags;

    /**
     * Reads a DER encoded PFX from the stream.
     *
     * @exception IOException if the data cannot be read or is no PFX
     */
    public PKCS12(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        try {
            pfx = new PKCS12PfxPdu(out.toByteArray());
        } catch (RuntimeException ex) {
            throw new IOException("Invalid PKCS#12 data: " + ex.getMessage(), ex);
        }
    }

    private static Provider provider() {
        Provider bc = Security.getProvider("BC");
        return (bc != null) ? bc : new org.bouncycastle.jce.provider.BouncyCastleProvider();
    }

    /**
     * Checks the MAC with the given password. A PFX without MAC cannot be checked and is
     * accepted (a wrong password then fails in {@link #decrypt(char[])}).
     *
     * @return true if the MAC is correct
     */
    public boolean verify(char[] password) throws GeneralSecurityException {
        if (!pfx.hasMac()) {
            return true;
        }
        try {
            return pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (PKCSException ex) {
            throw new GeneralSecurityException("Cannot check the PKCS#12 MAC: " + ex.getMessage(), ex);
        }
    }

    /**
     * Decrypts the encrypted safe contents and shrouded key bags with the given password.
     *
     * @exception GeneralSecurityException if decryption fails (e.g. wrong password)
     */
    public void decrypt(char[] password) throws GeneralSecurityException {
        Provider bc = provider();
        List<KeyBag> keys = new ArrayList<KeyBag>();
        List<CertificateBag> certs = new ArrayList<CertificateBag>();
        try {
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc).build(password);
            ContentInfo[] infos = pfx.getContentInfos();
            for (int i = 0; i < infos.length; i++) {
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(infos[i].getContentType())
                    ? new PKCS12SafeBagFactory(infos[i], decryptor) : new PKCS12SafeBagFactory(infos[i]);
                PKCS12SafeBag[] bags = factory.getSafeBags();
                for (int j = 0; j < bags.length; j++) {
                    PKCS12SafeBag bag = bags[j];
                    String name = friendlyName(bag);
                    byte[] keyId = localKeyID(bag);
                    if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                        PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptor);
                        keys.add(new KeyBag(toPrivateKey(info, bc), name, keyId));
                    } else if (bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
                        keys.add(new KeyBag(toPrivateKey((PrivateKeyInfo) bag.getBagValue(), bc), name, keyId));
                    } else if (bag.getType().equals(PKCSObjectIdentifiers.certBag)
                            && bag.getBagValue() instanceof X509CertificateHolder) {
                        X509CertificateHolder holder = (X509CertificateHolder) bag.getBagValue();
                        certs.add(new CertificateBag(new X509Certificate(holder.getEncoded()), name, keyId));
                    }
                }
            }
        } catch (PKCSException ex) {
            throw new GeneralSecurityException("Cannot decrypt PKCS#12 object: " + ex.getMessage(), ex);
        } catch (CertificateException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new GeneralSecurityException("Cannot decode PKCS#12 contents: " + ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            throw new GeneralSecurityException("Cannot decrypt PKCS#12 object: " + ex, ex);
        }
        keyBags = keys.toArray(new KeyBag[keys.size()]);
        certificateBags = certs.toArray(new CertificateBag[certs.size()]);
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo info, Provider bc) throws IOException, GeneralSecurityException {
        ASN1ObjectIdentifier alg = info.getPrivateKeyAlgorithm().getAlgorithm();
        String name = null;
        if (PKCSObjectIdentifiers.rsaEncryption.equals(alg)) {
            name = "RSA";
        } else if (X9ObjectIdentifiers.id_ecPublicKey.equals(alg)) {
            name = "EC";
        } else if (X9ObjectIdentifiers.id_dsa.equals(alg)) {
            name = "DSA";
        }
        if (name != null) {
            try {
                return KeyFactory.getInstance(name).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
            } catch (GeneralSecurityException ex) {
                // handed on to Bouncy Castle below
            }
        }
        return new JcaPEMKeyConverter().setProvider(bc).getPrivateKey(info);
    }

    private static String friendlyName(PKCS12SafeBag bag) {
        ASN1Encodable value = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
        return (value instanceof ASN1String) ? ((ASN1String) value).getString() : null;
    }

    private static byte[] localKeyID(PKCS12SafeBag bag) {
        ASN1Encodable value = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
        return (value instanceof ASN1OctetString) ? ((ASN1OctetString) value).getOctets() : null;
    }

    private static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
        org.bouncycastle.asn1.pkcs.Attribute[] attrs = bag.getAttributes();
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i].getAttrType().equals(type) && attrs[i].getAttrValues().size() > 0) {
                return attrs[i].getAttrValues().getObjectAt(0);
            }
        }
        return null;
    }

    private void checkDecrypted() {
        if (keyBags == null) {
            throw new IllegalStateException("PKCS#12 object not decrypted");
        }
    }

    /** Returns the (first) key bag, or null if there is none. Call {@link #decrypt} first. */
    public KeyBag getKeyBag() {
        checkDecrypted();
        return (keyBags.length == 0) ? null : keyBags[0];
    }

    /** Returns all key bags. Call {@link #decrypt} first. */
    public KeyBag[] getKeyBags() {
        checkDecrypted();
        return keyBags.clone();
    }

    /** Returns the certificate bags. Call {@link #decrypt} first. */
    public CertificateBag[] getCertificateBags() {
        checkDecrypted();
        return certificateBags.clone();
    }
}
