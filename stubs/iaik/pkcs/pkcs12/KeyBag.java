// Replacement of the absent toolkit class iaik.pkcs.pkcs12.KeyBag, written from its callers in this tree.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

/**
 * A private key taken from a PKCS#12 keyBag or pkcs8ShroudedKeyBag, with its friendlyName and
 * localKeyId attributes.
 */
public class KeyBag {

    private final PrivateKey privateKey;
    private final String friendlyName;
    private final byte[] localKeyID;

    KeyBag(PrivateKey privateKey, String friendlyName, byte[] localKeyID) {
        this.privateKey = privateKey;
        this.friendlyName = friendlyName;
        this.localKeyID = localKeyID;
    }

    /** Returns the private key. */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** Returns the friendlyName attribute, or null. */
    public String getFriendlyName() {
        return friendlyName;
    }

    /** Returns the localKeyId attribute, or null. */
    public byte[] getLocalKeyID() {
        return (localKeyID == null) ? null : localKeyID.clone();
    }

    public String toString() {
        return "KeyBag: " + privateKey.getAlgorithm() + " key" + (friendlyName != null ? " \"" + friendlyName + "\"" : "");
    }
}
