package pl.pelritec.procertum.util;

import java.util.Collections;
import java.util.Set;

import pl.pelritec.procertum.exception.PKIErrorCode;

/**
 * Zbiory obslugiwanych atrybutow (wlasciwosci) podpisu - podpisanych i niepodpisanych - i ich
 * sprawdzanie. Podklasy wypelniaja oba zbiory w konstruktorze.
 *
 * @param <T> typ identyfikujacy atrybut (np. OID albo klasa wlasciwosci XAdES)
 */
public abstract class SignatureAttrSupport<T> {

    protected Set<T> supportedSignedAttributes = Collections.emptySet();

    protected Set<T> supportedUnsignedAttributes = Collections.emptySet();

    public SignatureAttrSupport() {
    }

    /**
     * Checks that every given signed attribute is supported.
     *
     * @throws SignatureAttributeSupportException naming the first unsupported attribute
     */
    @SuppressWarnings("unchecked")
    public void checkSignedAttr(T... attributes) throws SignatureAttributeSupportException {
        for (T attr : attributes) {
            if (!supportedSignedAttributes.contains(attr)) {
                throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED,
                        String.valueOf(attr));
            }
        }
    }

    /**
     * Checks that every given unsigned attribute is supported.
     *
     * @throws SignatureAttributeSupportException naming the first unsupported attribute
     */
    @SuppressWarnings("unchecked")
    public void checkUnsignedAttr(T... attributes) throws SignatureAttributeSupportException {
        for (T attr : attributes) {
            if (!supportedUnsignedAttributes.contains(attr)) {
                throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED,
                        String.valueOf(attr));
            }
        }
    }
}
