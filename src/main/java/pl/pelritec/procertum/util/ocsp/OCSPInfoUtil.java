/*
 * Builds short text descriptions of encoded OCSP responses for messages and logs. The collection
 * form walks its elements: byte arrays go through the single-response form, and nested collections
 * are handled recursively. The single-response form decodes through decode, which tries a full
 * OCSPResponse first and then a bare BasicOCSPResponse. Instead of throwing, decode returns null
 * for undecodable input, and that null becomes a placeholder showing the byte count.
 */
package pl.pelritec.procertum.util.ocsp;

import java.util.Collection;

import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

import pl.pelritec.procertum.util.HexUtil;

/**
 * Krotkie opisy odpowiedzi OCSP do komunikatow i logow.
 */
public class OCSPInfoUtil {

    private OCSPInfoUtil() {
    }

    /**
     * "responder: ...; producedAt: ..." of each encoded response (an OCSPResponse or a bare
     * BasicOCSPResponse) in the collection; nested collections are walked, in brackets.
     */
    public static String getResponderNameAndProducedAt(Collection<?> responses) {
        if (responses == null) {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Object o : responses) {
            // A separator is added only once something follows the opening bracket, so none comes
            // before the first element.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            if (o instanceof byte[]) {
                sb.append('(').append(getResponderNameAndProducedAt((byte[]) o)).append(')');
            } else if (o instanceof Collection) {
                sb.append(getResponderNameAndProducedAt((Collection<?>) o));
            } else {
                // Any other element, null included, is appended through its string form, so null
                // shows as the text null.
                sb.append(o);
            }
        }
        return sb.append(']').toString();
    }

    /**
     * "responder: ...; producedAt: ..." of one encoded response; "<null>" for null.
     */
    public static String getResponderNameAndProducedAt(byte[] response) {
        if (response == null) {
            return "<null>";
        }
        BasicOCSPResp basic = decode(response);
        if (basic == null) {
            return "<undecodable OCSP response, " + response.length + " bytes>";
        }
        // The responder ID holds either a name or a key hash; when there is no name, the hash is
        // shown in hex.
        ResponderID rid = ResponderID.getInstance(basic.getResponderId().toASN1Primitive());
        String responder = rid.getName() != null ? rid.getName().toString()
                : "keyHash " + HexUtil.bytesToHex(rid.getKeyHash());
        return "responder: " + responder + "; producedAt: " + basic.getProducedAt();
    }

    private static BasicOCSPResp decode(byte[] response) {
        try {
            // A decoded OCSPResp whose response object is not a BasicOCSPResp falls through to the
            // second attempt.
            Object o = new OCSPResp(response).getResponseObject();
            if (o instanceof BasicOCSPResp) {
                return (BasicOCSPResp) o;
            }
        } catch (Exception e) {
            // not a complete OCSPResponse, try a bare BasicOCSPResponse
        }
        try {
            return new BasicOCSPResp(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(response));
        } catch (Exception e) {
            return null;
        }
    }
}
