// Replacement of the absent toolkit class iaik.x509.ocsp.OCSPRequest, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.DerCoder;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * An unsigned RFC 6960 OCSPRequest: a list of single requests and optional request extensions
 * (nonce, acceptable response types, ...).
 */
public class OCSPRequest {

    private Request[] requestList = new Request[0];
    private final List<Extension> extensions = new ArrayList<Extension>();

    public OCSPRequest() {
    }

    /** Sets the single requests of this request. */
    public void setRequestList(Request[] requests) {
        this.requestList = requests.clone();
    }

    /** Returns the single requests of this request. */
    public Request[] getRequestList() {
        return requestList.clone();
    }

    /**
     * Adds a request extension, replacing one with the same OID.
     *
     * @exception X509ExtensionException if the extension cannot be encoded
     */
    public void addExtension(V3Extension extension) throws X509ExtensionException {
        byte[] value = DerCoder.encode(extension.toASN1Object());
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(extension.getObjectID().getID());
        putExtension(new Extension(oid, extension.isCritical(), new DEROctetString(value)));
    }

    private void putExtension(Extension ext) {
        for (int i = 0; i < extensions.size(); i++) {
            if (extensions.get(i).getExtnId().equals(ext.getExtnId())) {
                extensions.set(i, ext);
                return;
            }
        }
        extensions.add(ext);
    }

    /**
     * Sets the nonce extension (id-pkix-ocsp-nonce); the value is encoded as an OCTET STRING
     * inside extnValue (RFC 8954).
     */
    public void setNonce(byte[] nonce) {
        byte[] value = Asn1Bridge.der(new DEROctetString(nonce));
        putExtension(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(value)));
    }

    /** Returns the nonce of this request, or null if it has none. */
    public byte[] getNonce() {
        for (Extension ext : extensions) {
            if (OCSPObjectIdentifiers.id_pkix_ocsp_nonce.equals(ext.getExtnId())) {
                return nonceValue(ext.getExtnValue().getOctets());
            }
        }
        return null;
    }

    /**
     * Returns the nonce from an extnValue: the contents of the inner OCTET STRING, or the raw
     * bytes when the responder put them there without the inner OCTET STRING.
     */
    static byte[] nonceValue(byte[] extnValue) {
        if (extnValue.length >= 2 && extnValue[0] == 0x04) {
            try {
                ASN1Primitive p = ASN1Primitive.fromByteArray(extnValue);
                if (p instanceof ASN1OctetString) {
                    return ((ASN1OctetString) p).getOctets();
                }
            } catch (Exception ex) {
                // not an OCTET STRING: the raw value is the nonce
            }
        }
        return extnValue;
    }

    /** Returns the DER encoding of this request. */
    public byte[] getEncoded() {
        ASN1EncodableVector list = new ASN1EncodableVector();
        for (int i = 0; i < requestList.length; i++) {
            list.add(requestList[i].toBC());
        }
        Extensions exts = extensions.isEmpty() ? null
            : new Extensions(extensions.toArray(new Extension[extensions.size()]));
        TBSRequest tbs = new TBSRequest(null, new DERSequence(list), exts);
        return Asn1Bridge.der(new org.bouncycastle.asn1.ocsp.OCSPRequest(tbs, null));
    }
}
