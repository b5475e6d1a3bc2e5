package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Context used when unsigned properties are appended to an existing (signed or parsed) XAdES
 * signature. The time-stamp processor is looked up under the key
 * "iaik.xml.crypto.xades.timestamp.TimeStampProcessor".
 */
public interface XMLExtendContext extends XMLCryptoContext {
}
