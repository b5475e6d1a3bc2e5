/*
 * Reports whether all XAdES signatures in a document are enveloping over one shared same-document
 * reference. It reads the signatures through a fresh UniXAdES instance. It returns false at the
 * first signature that has other than exactly one reference, whose reference URI does not start
 * with '#', or whose URI differs from the first URI seen.
 */
package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;

public class UniXAdESUtils {
    private static final Logger log = LoggerFactory.getLogger(UniXAdESUtils.class);

    public static boolean isEnvelopingWithSingleReference(InputStream enveloping) throws IOException, PKIException{
        List<SignatureInfo> signatures = UniXAdESFactory.getInstance().getSignatures(enveloping);
        // An empty string means no URI has been recorded yet; the first signature's reference URI
        // fills it.
        String referenceUri = "";
        for (SignatureInfo si : signatures) {
            List<SignedDataReference> dataReferences = si.getSignedDataReferences();
            if (dataReferences.size() != 1) {
                log.debug("Metoda SignatureInfo.getSignedDataReferences zwrocila liste o dlugosci != 1 (" + dataReferences.size() + ") ");
                return false;
            } else {
                String currentReferenceUri = dataReferences.get(0).getURI().toString();
                if (referenceUri.equals("")) {
                    referenceUri = currentReferenceUri;
                }
                // With "#a" first and "#b" next, referenceUri stays "#a", so the second signature
                // fails the comparison below.
                if (currentReferenceUri.startsWith("#")) {
                    if (!referenceUri.equals(currentReferenceUri)) {
                        log.debug("Podpis zawiera r\u00f3\u017cne referencje");
                        return false;
                    }
                } else {
                    log.debug("Referencja '" + currentReferenceUri + "' nie jest typu Enveloping");
                    return false;
                }
            }
        }
        // Also reached when getSignatures returns an empty list, so a document without signatures
        // yields true.
        return true;
    }
}
