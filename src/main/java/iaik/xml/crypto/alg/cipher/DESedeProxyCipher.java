/*
 * Supplies Triple-DES in CBC mode with ISO 10126 padding as the cipher name its superclass works
 * with, and reports a fixed key size.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class DESedeProxyCipher extends BlockCipherProxyCipher
{
    protected String getCipherName()
    {
        return "DESede/CBC/ISO10126Padding";
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // 168 bits is three 56-bit DES keys, for any key.
        return 168;
    }

    public DESedeProxyCipher ()
            throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException
    {}

}
