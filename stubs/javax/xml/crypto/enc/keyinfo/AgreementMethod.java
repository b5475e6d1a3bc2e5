// Replacement of the absent XML Encryption API (JSR 106) type javax.xml.crypto.enc.keyinfo.AgreementMethod, written from its callers in this tree.
package javax.xml.crypto.enc.keyinfo;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

/**
 * The xenc:AgreementMethod element of a KeyInfo.
 */
public interface AgreementMethod extends XMLStructure, AlgorithmMethod {
}
