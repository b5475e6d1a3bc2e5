package iaik.xml.crypto;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.URIDereferencer;

/**
 * The JCA provider of the XML signature engine: the DOM XMLSignatureFactory and KeyInfoFactory,
 * the XAdES QualifyingPropertiesFactory, the TransformServices (canonicalization, enveloped
 * signature, Base64, XPath, XPath Filter 2) and the algorithm URIs of the digest, signature and MAC methods,
 * which the engine looks up through the JCA (e.g. <code>MessageDigest.getInstance(uri)</code>).
 * <p>
 * Because of these look-ups the provider installs itself (at the end of the provider list) when
 * one of its factories is created. The engine asks {@link #getDelegationProvider(String)} which
 * provider to use for a service; for its own transform services that is this provider, so that
 * they are preferred to other providers' implementations of the same algorithm URIs.
 */
public class XSecProvider extends Provider {

    private static final long serialVersionUID = 1L;

    /** The name of this provider. */
    public static final String NAME = "XSECT";

    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private static final String DSIG_MORE = "http://www.w3.org/2001/04/xmldsig-more#";

    private static final String XMLENC = "http://www.w3.org/2001/04/xmlenc#";

    private static final String ALG = "iaik.xml.crypto.alg.";

    private static final String[][] TRANSFORMS = {
        { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "transform.C14NTransformService" },
        { "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
            "transform.C14NTransformService" },
        { "http://www.w3.org/2006/12/xml-c14n11", "transform.C14NTransformService" },
        { "http://www.w3.org/2006/12/xml-c14n11#WithComments", "transform.C14NTransformService" },
        { "http://www.w3.org/2001/10/xml-exc-c14n#", "transform.C14NTransformService" },
        { "http://www.w3.org/2001/10/xml-exc-c14n#WithComments", "transform.C14NTransformService" },
        { DSIG + "enveloped-signature", "transform.EnvelopedSignatureTransformService" },
        { DSIG + "base64", "transform.Base64TransformService" },
        { "http://www.w3.org/TR/1999/REC-xpath-19991116", "transform.XPathTransformService" },
        { "http://www.w3.org/2002/06/xmldsig-filter2", "transform.XPath2FilterTransformService" } };

    private static final String[][] DIGESTS = {
        { DSIG + "sha1", "digest.SHA1ProxyMessageDigest" },
        { DSIG_MORE + "sha224", "digest.SHA224ProxyMessageDigest" },
        { XMLENC + "sha256", "digest.SHA256ProxyMessageDigest" },
        { DSIG_MORE + "sha384", "digest.SHA384ProxyMessageDigest" },
        { XMLENC + "sha512", "digest.SHA512ProxyMessageDigest" },
        { DSIG_MORE + "md5", "digest.MD5ProxyMessageDigest" },
        { XMLENC + "ripemd160", "digest.RipeMD160ProxyMessageDigest" } };

    private static final String[][] SIGNATURES = {
        { DSIG + "rsa-sha1", "signature.RSASHA1ProxySignature" },
        { DSIG_MORE + "rsa-sha256", "signature.RSASHA256ProxySignature" },
        { DSIG_MORE + "rsa-sha384", "signature.RSASHA384ProxySignature" },
        { DSIG_MORE + "rsa-sha512", "signature.RSASHA512ProxySignature" },
        { DSIG_MORE + "rsa-md5", "signature.RSAMD5ProxySignature" },
        { DSIG_MORE + "rsa-ripemd160", "signature.RSARipeMD160ProxySignature" },
        { DSIG + "dsa-sha1", "signature.DSASHA1ProxySignature" },
        { DSIG_MORE + "ecdsa-sha1", "signature.ECDSAProxySignature" },
        { DSIG_MORE + "ecdsa-sha224", "signature.SHA224withECDSAProxySignature" },
        { DSIG_MORE + "ecdsa-sha256", "signature.SHA256withECDSAProxySignature" },
        { DSIG_MORE + "ecdsa-sha384", "signature.SHA384withECDSAProxySignature" },
        { DSIG_MORE + "ecdsa-sha512", "signature.SHA512withECDSAProxySignature" },
        { DSIG_MORE + "ecdsa-ripemd160", "signature.RIPEMD160withECDSAProxySignature" } };

    private static final String[][] MACS = {
        { DSIG + "hmac-sha1", "mac.HMACSHA1ProxyMac" },
        { DSIG_MORE + "hmac-sha224", "mac.HMACSHA224ProxyMac" },
        { DSIG_MORE + "hmac-sha256", "mac.HMACSHA256ProxyMac" },
        { DSIG_MORE + "hmac-sha384", "mac.HMACSHA384ProxyMac" },
        { DSIG_MORE + "hmac-sha512", "mac.HMACSHA512ProxyMac" },
        { DSIG_MORE + "hmac-md5", "mac.HMACMD5ProxyMac" },
        { DSIG_MORE + "hmac-ripemd160", "mac.HMACRipeMD160ProxyMac" } };

    private static final String[][] CIPHERS = {
        { XMLENC + "aes128-cbc", "cipher.AESProxyCipher" },
        { XMLENC + "aes192-cbc", "cipher.AESProxyCipher" },
        { XMLENC + "aes256-cbc", "cipher.AESProxyCipher" },
        { XMLENC + "tripledes-cbc", "cipher.DESedeProxyCipher" },
        { XMLENC + "kw-aes128", "cipher.AESKWProxyCipher" },
        { XMLENC + "kw-aes192", "cipher.AESKWProxyCipher" },
        { XMLENC + "kw-aes256", "cipher.AESKWProxyCipher" },
        { XMLENC + "kw-tripledes", "cipher.DESedeKWProxyCipher" },
        { XMLENC + "rsa-1_5", "cipher.RSAv15ProxyCipher" },
        { XMLENC + "rsa-oaep-mgf1p", "cipher.RSAOAEPProxyCipher" } };

    /** Service name ("Type.algorithm") to the name of the provider to delegate to. */
    private static final Map DELEGATIONS = new HashMap();

    static {
        for (int i = 0; i < TRANSFORMS.length; i++) {
            DELEGATIONS.put("TransformService." + TRANSFORMS[i][0], NAME);
        }
        // the element to class mappings used for unmarshalling are registered when these classes
        // are initialized
        initClass("iaik.xml.crypto.dom.XmldsigDOMStructure");
        initClass("iaik.xml.crypto.dom.XencDOMStructure");
        initClass("iaik.xml.crypto.xades.dom.XadesDOMStructure");
    }

    private static void initClass(String name) {
        try {
            Class.forName(name, true, XSecProvider.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public XSecProvider() {
        super(NAME, 1.0, "XML signature engine (DOM XMLSignatureFactory, transforms, "
            + "XML algorithm URIs)");
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                register();
                return null;
            }
        });
    }

    private void register() {
        putService(new InstallingService(this, "XMLSignatureFactory", "DOM",
            "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory"));
        putService(new InstallingService(this, "KeyInfoFactory", "DOM",
            "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory"));
        putService(new InstallingService(this, "QualifyingPropertiesFactory", "DOM",
            "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory"));
        for (int i = 0; i < TRANSFORMS.length; i++) {
            put("TransformService." + TRANSFORMS[i][0], ALG + TRANSFORMS[i][1]);
            put("TransformService." + TRANSFORMS[i][0] + " MechanismType", "DOM");
        }
        for (int i = 0; i < DIGESTS.length; i++) {
            put("MessageDigest." + DIGESTS[i][0], ALG + DIGESTS[i][1]);
        }
        for (int i = 0; i < SIGNATURES.length; i++) {
            put("Signature." + SIGNATURES[i][0], ALG + SIGNATURES[i][1]);
        }
        for (int i = 0; i < MACS.length; i++) {
            put("Mac." + MACS[i][0], ALG + MACS[i][1]);
            // the HMACOutputLength parameter of the HMAC signature methods
            put("AlgorithmParameters." + MACS[i][0], ALG + "mac.HMACAlgorithmParameter");
        }
        for (int i = 0; i < CIPHERS.length; i++) {
            put("Cipher." + CIPHERS[i][0], ALG + CIPHERS[i][1]);
        }
        put("AlgorithmParameters." + XMLENC + "rsa-oaep-mgf1p", ALG
            + "cipher.RSAOAEPAlgorithmParameter");
    }

    /**
     * Adds this provider to the installed JCA providers, unless a provider of this name is
     * already installed.
     */
    void install() {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (Security.getProvider(NAME) == null) {
                    Security.addProvider(XSecProvider.this);
                }
                return null;
            }
        });
    }

    /**
     * Returns the name of the provider that the engine delegates the given service
     * ("Type.algorithm", e.g. "TransformService.http://www.w3.org/2001/10/xml-exc-c14n#") to, or
     * null to use the first installed provider that offers it. A system property
     * "iaik.xml.crypto.delegation.Type.algorithm" overrides the built-in choice.
     */
    public static String getDelegationProvider(String service) {
        String configured = null;
        try {
            configured = System.getProperty("iaik.xml.crypto.delegation." + service);
        } catch (SecurityException e) {
            // not allowed to read properties: use the built-in choice
        }
        if (configured != null) {
            return configured.length() > 0 ? configured : null;
        }
        String name = (String) DELEGATIONS.get(service);
        if (name != null && Security.getProvider(name) == null) {
            // not installed (e.g. the engine is used without a factory of this provider)
            new XSecProvider().install();
        }
        return name;
    }

    /**
     * Whether classes of optional libraries (e.g. ECC) are looked up when the engine starts.
     */
    public static boolean optionalClassLoading() {
        return !"false".equalsIgnoreCase(System.getProperty(
            "iaik.xml.crypto.optionalClassLoading", "true"));
    }

    /**
     * Returns the URI dereferencer used by default by the factories of this provider.
     */
    public URIDereferencer getURIDereferencer() {
        return new URIDereferencerImpl();
    }

    /**
     * A service whose creation installs the provider, since the objects it creates look their
     * algorithms up through the JCA.
     */
    private static class InstallingService extends Provider.Service {

        InstallingService(XSecProvider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        public Object newInstance(Object constructorParameter)
                throws java.security.NoSuchAlgorithmException {
            ((XSecProvider) getProvider()).install();
            return super.newInstance(constructorParameter);
        }
    }
}
