// Replacement of the absent toolkit class iaik.asn1.EncodeListener, written from its callers in this tree.
package iaik.asn1;

/**
 * Notified by {@link ConstructedType} right before it is encoded, so that components can be
 * computed and added at encoding time.
 */
public interface EncodeListener {

    /**
     * @param obj the object being encoded
     * @param id  the event id given when the listener was registered
     */
    void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
