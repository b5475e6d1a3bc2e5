// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.CAST128SecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * A CAST128 key; PKCS#11 gives CAST128 and CAST5 the same key type (CKK_CAST128 = CKK_CAST5).
 */
public class CAST128SecretKey extends CAST5SecretKey {

    public CAST128SecretKey() {
        super();
    }
}
