/*
 * Makes the standard signature factory return XAdESSignatureImpl instances. The full overload
 * checks si, casts it to SignedInfoImpl and copies the object list with Utils.copyList. It loads
 * the XMLObjectImpl class by name once and keeps it in a static field. The short overload
 * delegates to it with null objects and ids.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.XMLSignatureFactory;
import iaik.xml.crypto.utils.Utils;

import java.util.List;

import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

public class XAdESSignatureFactory extends XMLSignatureFactory {

  public XMLSignature newXMLSignature(SignedInfo si,
                                      KeyInfo ki,
                                      List objects,
                                      String id,
                                      String signatureValueId) {
    if (si == null) {
      throw new NullPointerException("Argument 'si' must not be null");
    }
    // The cast throws ClassCastException if si is a SignedInfo from another implementation.
    return new XAdESSignatureImpl(
      (SignedInfoImpl) si, ki,                         
      Utils.copyList(objects, 
                     (xmlObjectImplClass != null) ? xmlObjectImplClass :( 
                     xmlObjectImplClass = loadClass("iaik.xml.crypto.dsig.XMLObjectImpl"))
      ),
      id,
      signatureValueId
    );
  }

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
    return newXMLSignature(si, ki, null, null, null);
  }

  static Class xmlObjectImplClass;

  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class becomes an Error, which needs no throws clause on the callers.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
