/*
 * Makes one enveloping binary signature with the second signer, then adds a counter-signature to
 * two separate copies of it. The first copy uses counterSign with the same signer, the second
 * counterSignQualified with the first signer. check validates every Signature element with the JDK
 * and reads the result back through getSignatures to find the counter-signer. Both calls start
 * from the same signed bytes, so each result is expected to hold exactly one counter-signature.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

import pl.pelritec.procertum.SignatureInfo;

/**
 * Counter-signatures added to an existing signature, plain and qualified; both the signature and
 * its counter-signatures validate with the JDK.
 */
public class XAdESCounterSignTest extends XAdESTestSupport {

    private static void check(byte[] counterSigned, X509Certificate counterSigner) throws Exception {
        Document doc = parse(counterSigned);
        // Signers come back in document order, so the outer signature must be first and the
        // counter-signature second; null means no detached data is served.
        assertEquals(Arrays.asList(pki.getSigner2Certificate(), counterSigner), assertValidWithJdk(doc, null));
        assertEquals(1, doc.getElementsByTagNameNS(XADES_NS, "CounterSignature").getLength());

        // The counter-signature is expected under the one listed signature's getCounterSignatures,
        // not as a second entry of this list.
        List<SignatureInfo> signatures = UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(counterSigned));
        assertEquals(1, signatures.size());
        assertEquals(counterSigner, signatures.get(0).getCounterSignatures().get(0).getCertificate());
    }

    @Test
    public void counterSignAndCounterSignQualified() throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        service("policy/xades.xml").signBinary(new ByteArrayInputStream(new byte[] {1, 2, 3}), new URI("file:/tmp/data.bin"),
                pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.ENVELOPING, signed);

        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        service("policy/xades.xml").counterSign(new ByteArrayInputStream(signed.toByteArray()),
                pki.getSigner2Certificate(), pki.getSigner2Key(), plain);
        check(plain.toByteArray(), pki.getSigner2Certificate());

        ByteArrayOutputStream qualified = new ByteArrayOutputStream();
        service("policy/xades.xml").counterSignQualified(new ByteArrayInputStream(signed.toByteArray()),
                pki.getSignerCertificate(), pki.getSignerKey(), qualified);
        check(qualified.toByteArray(), pki.getSignerCertificate());
    }
}
