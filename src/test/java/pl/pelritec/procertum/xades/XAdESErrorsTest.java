/*
 * Each test makes a request that must fail and wraps it in a lambda for assertRefused.
 * assertRefused fails if the call returns, rethrows any exception of another type, and compares
 * the PKIException error code when one is given. Output streams are checked afterwards to stay
 * empty, so a refused signing must write nothing. The TSA test overrides a system property and
 * restores the PKI's own address in finally, so later tests still reach a working TSA.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import org.junit.Test;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Requests the service refuses: impossible signature shapes, certificates unfit for the form, an
 * expression selecting nothing, a broken policy, counter-signing an unsigned document, XAdES-T
 * with the TSA out of reach and a revoked signer at XAdES-C.
 */
public class XAdESErrorsTest extends XAdESTestSupport {

    private static final byte[] XML = "<doc><item>1</item></doc>".getBytes();

    /**
     * Like Runnable but allowed to throw checked exceptions, so the service calls can be wrapped
     * in lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * A null code checks only the exception type; a non-null code also requires the exception to
     * be a PKIException, or the cast fails.
     */
    private static void assertRefused(Class<? extends Exception> type, PKIErrorCode code, Call call) throws Exception {
        try {
            call.run();
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("accepted");
        } catch (Exception e) {
            // An exception of any other type propagates unchanged and fails the test with its own
            // stack trace.
            if (!type.isInstance(e)) {
                throw e;
            }
            if (code != null) {
                assertEquals(code, ((PKIException) e).getErrorCode());
            }
        }
    }

    /**
     * A fresh stream on every call, since a stream read once is exhausted and the next call would
     * see no data.
     */
    private static ByteArrayInputStream xml() {
        return new ByteArrayInputStream(XML);
    }

    @Test
    public void impossibleSignaturesAreRefused() throws Exception {
        final URI uri = new URI("file:/tmp/doc.xml");
        final UniXAdES xades = service("policy/xades.xml");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Binary data with the enveloped type must be rejected before signing, with no error code
        // checked.
        assertRefused(IllegalArgumentException.class, null, () -> xades.signBinary(xml(), uri,
                pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.ENVELOPED, out));
        // Two enveloped references in one signature are expected to be rejected.
        assertRefused(IllegalArgumentException.class, null, () -> xades.sign(pki.getSigner2Certificate(), pki.getSigner2Key(), out,
                new Reference(false, SignatureType.ENVELOPED, uri, xml()), new Reference(false, SignatureType.ENVELOPED, uri, xml())));
        // The second signer's certificate paired with the first signer's key must be rejected as a
        // mismatch.
        assertRefused(IllegalArgumentException.class, null, () -> xades.signXML(xml(), uri,
                pki.getSigner2Certificate(), pki.getSignerKey(), SignatureType.ENVELOPING, out));
        // plain signing needs digitalSignature, qualified signing nonRepudiation alone
        assertRefused(UniXAdESException.class, PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, () -> xades.signXML(xml(), uri,
                pki.getSignerCertificate(), pki.getSignerKey(), SignatureType.ENVELOPING, out));
        assertRefused(UniXAdESException.class, PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, () -> xades.signXMLQualified(xml(), uri,
                pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.ENVELOPING, out));
        // The expression selects nothing in the document, and both non-enveloped types must report
        // EXTERNAL_EXCEPTION.
        for (final SignatureType type : new SignatureType[] {SignatureType.ENVELOPING, SignatureType.DETACHED}) {
            assertRefused(PKIException.class, PKIErrorCode.EXTERNAL_EXCEPTION, () -> xades.signXML(xml(), uri, "/doc/missing",
                    pki.getSigner2Certificate(), pki.getSigner2Key(), type, out));
        }
        // One stream is shared by every refused call above, so a size of zero shows that none of
        // them wrote a byte.
        assertEquals(0, out.size());
    }

    @Test
    public void brokenPolicyAndUnsignedDocument() throws Exception {
        // A plain document fed in as a policy must fail to load with the policy error code.
        assertRefused(UniXAdESException.class, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED,
                () -> UniXAdESFactory.getInstance().setSignaturePolicy(new ByteArrayInputStream(XML)));
        // The input holds no Signature element, so there is nothing to counter-sign.
        assertRefused(UniXAdESException.class, PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND,
                () -> UniXAdESFactory.getInstance().counterSign(xml(), pki.getSigner2Certificate(), pki.getSigner2Key(),
                        new ByteArrayOutputStream()));
    }

    @Test
    public void xadesTWithoutTsaIsRefused() throws Exception {
        // Binding to port 0 takes a free local port, and closing it leaves an address where
        // nothing listens, so the TSA request cannot connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            assertRefused(PKIException.class, null, () -> service("policy/xades_t.xml").signXML(xml(), new URI("file:/tmp/doc.xml"),
                    pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.ENVELOPING, out));
        } finally {
            // Restores the PKI's TSA address for the other tests of this class; stopPki clears it
            // at the end.
            System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", pki.getTsaUrl());
        }
        assertEquals(0, out.size());
    }

    @Test
    public void revokedSignerIsRefusedAtXadesC() throws Exception {
        final ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // Signing with the revoked certificate still succeeds, and the refusal is expected only
        // when verification reaches revocation checking.
        service("policy/xades.xml").signXMLQualified(xml(), new URI("file:/tmp/doc.xml"), pki.getRevokedCertificate(),
                pki.getRevokedKey(), SignatureType.ENVELOPING, signed);
        assertRefused(UniXAdESVerifyException.class, PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, () -> UniXAdESFactory.getInstance().verifyQualified(
                new ByteArrayInputStream(signed.toByteArray()), xml(), ValidationDataFormat.XADES_C, new ByteArrayOutputStream()));
    }
}
