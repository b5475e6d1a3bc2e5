package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.SignatureAttrSupport;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * Supported properties of the signed data objects: signed ones (SignedDataObjectProperties) and
 * unsigned ones (UnsignedDataObjectProperties). Signatures made here carry DataObjectFormat and
 * CommitmentTypeIndication; no unsigned data object property is handled.
 */
public class XAdESDataObjectPropertiesSupport extends SignatureAttrSupport<Class<?>> {

    private static final Logger log = LoggerFactory.getLogger(XAdESDataObjectPropertiesSupport.class);

    private static void addSignedAttributes(Set<Class<?>> set) {
        set.addAll(Arrays.<Class<?>>asList(
                DataObjectFormat.class,
                CommitmentTypeIndication.class));
    }

    public XAdESDataObjectPropertiesSupport() {
        super();
        supportedSignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
        addSignedAttributes(supportedSignedAttributes);
        supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
    }

    /**
     * Checks that every given signed data object property class is supported; implementation
     * classes of a supported property interface are accepted.
     */
    @Override
    public void checkSignedAttr(Class<?>... attributes) throws SignatureAttributeSupportException {
        check(attributes, supportedSignedAttributes, PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED);
    }

    /**
     * Checks that every given unsigned data object property class is supported.
     */
    @Override
    public void checkUnsignedAttr(Class<?>... attributes) throws SignatureAttributeSupportException {
        check(attributes, supportedUnsignedAttributes, PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED);
    }

    private static void check(Class<?>[] attributes, Set<Class<?>> supported, PKIErrorCode errorCode)
            throws SignatureAttributeSupportException {
        for (Class<?> attr : attributes) {
            boolean found = false;
            synchronized (supported) {
                for (Class<?> supportedAttribute : supported) {
                    if (supportedAttribute.isAssignableFrom(attr)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                log.warn("Sprawdzany atrybut danych podpisu jest nieobs\u0142ugiwany (" + attr + ")");
                throw new SignatureAttributeSupportException(errorCode, attr.toString());
            }
            if (log.isDebugEnabled()) {
                log.debug("Sprawdzany atrybut danych podpisu jest obs\u0142ugiwany (" + attr + ")");
            }
        }
    }
}
