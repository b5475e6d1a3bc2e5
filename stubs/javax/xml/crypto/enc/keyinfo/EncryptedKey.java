// Replacement of the absent XML Encryption API (JSR 106) type javax.xml.crypto.enc.keyinfo.EncryptedKey, written from its callers in this tree.
package javax.xml.crypto.enc.keyinfo;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.enc.XMLEncryptionException;

/**
 * The xenc:EncryptedKey element of a KeyInfo.
 */
public interface EncryptedKey extends XMLStructure {

    /**
     * Decrypts the key.
     * 
     * @param context the decryption context (holds the key selector for the key encryption key)
     * @param algorithm the algorithm the decrypted key is for
     * @return the decrypted key
     */
    Key decryptKey(XMLCryptoContext context, AlgorithmMethod algorithm)
        throws XMLEncryptionException;
}
