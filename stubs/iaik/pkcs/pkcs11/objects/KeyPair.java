// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.KeyPair, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * A public key and its private key, as templates for key pair generation or as generated.
 */
public class KeyPair {

    protected PublicKey publicKey_;

    protected PrivateKey privateKey_;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        publicKey_ = publicKey;
        privateKey_ = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey_;
    }

    public void setPublicKey(PublicKey publicKey) {
        publicKey_ = publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey_;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        privateKey_ = privateKey;
    }

    public String toString() {
        return "Public key: " + publicKey_ + "\nPrivate key: " + privateKey_;
    }
}
