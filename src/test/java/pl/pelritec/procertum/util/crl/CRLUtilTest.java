/*
 * Builds a signed CRL in memory with a fresh RSA key. It holds one entry, serial 4711 revoked for
 * key compromise, plus an authority key identifier, CRL number 7 and a critical delta indicator
 * naming base 6. This update is one second ago and the next update is an hour ahead. The DER bytes
 * are parsed into the IAIK CRL class and checked by entry, by CRLUtil helpers, and by signature
 * with the right key and with a foreign key.
 */
package pl.pelritec.procertum.util.crl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A delta CRL made by Bouncy Castle is read as the CRL store reads downloaded CRLs (re-encoded
 * into the toolkit CRL class) and examined with CRLUtil: issuer, revoked entry, extensions and
 * signature.
 */
public class CRLUtilTest {

    @Test
    public void deltaCrlWithIssuerEntryExtensionsAndSignature() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair();
        // One time base for every date keeps the offsets consistent: this update at now - 1 s,
        // revocation at now - 60 s, next update at now + 1 h.
        long now = System.currentTimeMillis();

        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=CRL Test CA,O=Example,C=PL"), new Date(now - 1000L));
        builder.setNextUpdate(new Date(now + 3600000L));
        builder.addCRLEntry(BigInteger.valueOf(4711), new Date(now - 60000L), org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Computed apart from the extension added below; both come from the same key, so they hold
        // the same identifier for the later comparison.
        byte[] keyId = utils.createAuthorityKeyIdentifier(ca.getPublic()).getKeyIdentifier();
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca.getPublic()));
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(7)));
        // The delta indicator is critical and names base CRL 6, one below this CRL's number 7.
        builder.addExtension(Extension.deltaCRLIndicator, true, new CRLNumber(BigInteger.valueOf(6)));
        byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();

        X509CRL crl = new X509CRL(encoded);

        Name issuer = (Name) crl.getIssuerDN();
        assertEquals("CRL Test CA", issuer.getRDN(ObjectID.commonName));
        assertEquals("Example", issuer.getRDN(ObjectID.organization));
        X509CRLEntry entry = crl.getRevokedCertificate(BigInteger.valueOf(4711));
        assertEquals(CRLReason.KEY_COMPROMISE, entry.getRevocationReason());
        // A serial that is not listed gives null rather than an exception.
        assertNull(crl.getRevokedCertificate(BigInteger.valueOf(4712)));
        assertEquals(1, crl.getRevokedCertificates().size());

        assertArrayEquals(keyId, CRLUtil.getAki(crl).getKeyIdentifier());
        assertTrue(CRLUtil.isDelta(crl));
        // The CRL's this update (now - 1 s) falls after the date given here (now - 60 s).
        assertTrue(CRLUtil.isCrlIssuedAfter(crl, new Date(now - 60000L)));

        crl.verify(ca.getPublic());
        try {
            // A freshly generated key of the same size must make verification throw
            // SignatureException.
            crl.verify(kpg.generateKeyPair().getPublic());
            fail("signature verified with another key");
        } catch (SignatureException ex) {
            // expected
        }
    }
}
