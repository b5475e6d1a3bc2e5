/*
 * Converts an ECDSA public key and its elliptic-curve domain parameters to and from a DOM
 * ECDSAKeyValue element in the xmldsig-more namespace. Reading goes through unmarshalStructures.
 * It resolves DomainParameters either from a NamedCurve URN, looked up by OID, or from
 * ExplicitParams (field, curve and base point values). It then places the PublicKey X and Y
 * coordinates on a curve built from those parameters and stores the result in publicKey_. Writing
 * in marshal walks the same structure from publicKey_ and picks a named curve whenever the
 * parameters carry an OID. Prime-field values travel as decimal strings and binary-field values as
 * even-length hex octet strings, with private helpers converting those strings to the int or byte
 * arrays the ECC classes take.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the <code>XMLStructure</code> representing a <code>&lt;ECDSAKeyValue&gt;</code> element.
 * Domain parameters are supported either as a named curve or as explicit parameters.
 */
public class ECDSAKeyValueImpl extends KeyValueType {
  
  /**
   * The xsi namespace.
   */
  public final static String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
  
  /**
   * An integer specifying the prime field.
   */
  public final static int PRIMEFIELD_TYPE = 1;
  
  /**
   * An integer specifying the binary field.
   */
  public final static int BINARYFIELD_TYPE = 2;
  
  
  /**
   * Creates a new <code>ECDSAKeyValueImpl</code> from the <code>Node
   * </code> containing the <code>&lt;ECDSAKeyValue&gt;</code> and using the given 
   * <code>DOMCryptoContext</code>.
   * 
   * @param context the context
   * @param ecdsaKeyValueNode the <code>Node</code>
   * @throws MarshalException if an error occurs while unmarshaling
   */
  public ECDSAKeyValueImpl(DOMCryptoContext context, Node ecdsaKeyValueNode)
  throws MarshalException
  {
    // The node is handed to the superclass first. The null check on the context then runs before
    // unmarshal(context), so parsing is never started without a context.
    super(ecdsaKeyValueNode);
    if (null == context)
      throw new NullPointerException("Argument 'context' must not be null");
    
    unmarshal(context);
  }
  
  /**
   * Creates a new <code>ECDSAKeyValueImpl</code> with the given public key.
   * 
   * @param ecdsaPublicKey the public key
   * @throws IllegalArgumentException if <code>ecdsaPublicKey</code> is not an <code>ECDSAPublicKey</code>
   */
  public ECDSAKeyValueImpl(PublicKey ecdsaPublicKey) {
    // Java requires the super call first, so the key is passed up before the type check. A key
    // that is not an ECDSAPublicKey then fails with IllegalArgumentException, which keeps the
    // casts to ECDSAPublicKey and ECDSAKey in marshal valid.
    super(ecdsaPublicKey);
    if (!(ecdsaPublicKey instanceof ECDSAPublicKey)) {
      throw new IllegalArgumentException("Argument 'ecdsaPublicKey' must be of type '" + ECDSAPublicKey.class.getName() +
                                         "'.");
    }
  }
  
  /**
   * Returns without reading anything when children is null. Otherwise every lookup starts from
   * getNode() rather than from children. Implicit domain parameters are rejected, and an
   * ECCException while building the parameters, curve or point becomes a MarshalException.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    
    // nothing to unmarshal
    if (null == children)
      return;
    
    String dsigNS = getNamespace();
    ECCParameterSpec eccParameterSpec = null;
    
    // getChildElement matches descendants at any depth, so this takes the first DomainParameters
    // element anywhere below the key value node.
    Element domainParametersElement = getChildElement((Element) getNode(), dsigNS, "DomainParameters", 1);
    
    if (domainParametersElement == null) {
      throw new MarshalException("Domain parameters must not be implicit.");
    }
    
    // A NamedCurve element selects the OID lookup. Without one, the ExplicitParams branch reads
    // the field, curve and base point values itself.
    Element namedCurveElement = getChildElement(domainParametersElement, dsigNS, "NamedCurve", 1);
    
    if (namedCurveElement == null) {
      
      Element explicitParametersElement = getChildElement(domainParametersElement, dsigNS, "ExplicitParams", 1);
      Element fieldParamsElement = getChildElement(explicitParametersElement, dsigNS, "FieldParams", 1);
      Element curveParamsElement = getChildElement(explicitParametersElement, dsigNS, "CurveParams", 1);
      Element basePointParamsElement = getChildElement(explicitParametersElement, dsigNS, "BasePointParams", 1);
      
      String dsigPrefix = context.getNamespacePrefix(dsigNS, null);
      
      // evaluate FieldParams
      Node fieldParamsElementChild;
      String fieldParamsElementLocalName;
      BigInteger p = null;
      int m = -1;
      int k = -1;
      int k1 = -1;
      int k2 = -1;
      int k3 = -1;
      
      // state records which field elements have been seen, allowing P alone, or M followed by K,
      // or M followed by K1 and then K2 and K3. K2 and K3 are accepted only while state is K1. An
      // element out of this order throws, and unknown element names are ignored.
      int state = 0;
      int P = 1;
      int M = 2;
      int K = 3;
      int K1 = K + 1;
      
      // Each non-element child is skipped. The value is then read through getChildElementText with
      // n = 1, that is from the first matching element, which need not be the current child.
      for (int i = 0; i < fieldParamsElement.getChildNodes().getLength(); i++) {
        fieldParamsElementChild = fieldParamsElement.getChildNodes().item(i);
        if (fieldParamsElementChild.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        fieldParamsElementLocalName = fieldParamsElementChild.getLocalName();
        if (fieldParamsElementLocalName.equals("P")) {
          if (state != 0) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          state = P;
          // P is the field prime, parsed as a decimal integer.
          p = new BigInteger(getChildElementText(fieldParamsElement, dsigNS, "P", 1), 10);
        } else if (fieldParamsElementLocalName.equals("M")) {
          if (state != 0) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          state = M;
          // M, K and K1 to K3 are decimal ints; non-numeric text makes Integer.parseInt throw
          // NumberFormatException.
          m = Integer.parseInt(getChildElementText(fieldParamsElement, dsigNS, "M", 1));
        } else if (fieldParamsElementLocalName.equals("K")) {
          if (state != M) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          state = K;
          k = Integer.parseInt(getChildElementText(fieldParamsElement, dsigNS, "K", 1));
        } else if (fieldParamsElementLocalName.equals("K1")) {
          if (state != M) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          state = K1;
          k1 = Integer.parseInt(getChildElementText(fieldParamsElement, dsigNS, "K1", 1));
        } else if (fieldParamsElementLocalName.equals("K2")) {
          if (state != K1) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          state = K1;
          k2 = Integer.parseInt(getChildElementText(fieldParamsElement, dsigNS, "K2", 1));
        } else if (fieldParamsElementLocalName.equals("K3")) {
          if (state != K1) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
          state = K1;
          k3 = Integer.parseInt(getChildElementText(fieldParamsElement, dsigNS, "K3", 1));
        }
      }
      
      // State 0 here means neither P nor M was present. A lone M leaves state M, which falls into
      // the pentanomial checks below and fails there because k1 is still -1.
      if (state == 0) {
        throw new MarshalException("No valid FieldParams found!");
      }
      
      // A and B come from their Value attributes and stay strings until the field type is known:
      // decimal for a prime field, hex octet strings for a binary field.
      String aValueString = getChildElement(curveParamsElement, dsigNS, "A", 1).getAttributeNS(null, "Value");
      String bValueString = getChildElement(curveParamsElement, dsigNS, "B", 1).getAttributeNS(null, "Value");
      
      // Seed and Cofactor are optional and stay null when absent. Seed is parsed as hex, while
      // Order and Cofactor are parsed as decimal.
      String seedString = getChildElementText(curveParamsElement, dsigNS, "Seed", 1);
      BigInteger seed = null;
      if (seedString != null) {
        seed = new BigInteger(seedString, 16);
      }
      
      Element basePointElement = getChildElement(basePointParamsElement, dsigNS, "BasePoint", 1);
      String xValueString = getChildElement(basePointElement, dsigNS, "X", 1).getAttributeNS(null, "Value");
      String yValueString = getChildElement(basePointElement, dsigNS, "Y", 1).getAttributeNS(null, "Value");
      
      String orderString = getChildElementText(basePointParamsElement, dsigNS, "Order", 1);
      BigInteger order = new BigInteger(orderString, 10);
      
      String cofactorString = getChildElementText(basePointParamsElement, dsigNS, "Cofactor", 1);
      BigInteger cofactor = null;
      if (cofactorString != null) {
        cofactor = new BigInteger(cofactorString, 10);
      }
      
      // Prime field: the coefficients and base point coordinates are decimal integers passed to
      // the spec together with p.
      if (state == P) {
        BigInteger a = new BigInteger(aValueString, 10);
        BigInteger b = new BigInteger(bValueString, 10);
        BigInteger x = new BigInteger(xValueString, 10);
        BigInteger y = new BigInteger(yValueString, 10);
        
        eccParameterSpec = new ECCParameterSpec(p, cofactor, order, seed, null, a, b, x, y, null);
      } else {
        // build the reduction polynomial from either a trinomial (m, k) or a pentanomial (m, k1, k2, k3)
        if (m < 1) {
          throw new MarshalException("Illegal FieldParameters supplied");
        }
        // A trinomial needs 1 <= k < m, and a pentanomial needs 1 <= k1 < k2 < k3 < m, which also
        // rejects values still at -1. For example m=163 with K1=3, K2=6, K3=7 passes, while K1
        // without K2 fails because k2 is -1.
        if (state == K) {
          if (k < 1 || k >= m) {
            throw new MarshalException("Illegal FieldParameters supplied");
          }
        } else if (k1 < 1 || k1 >= k2 || k2 >= k3 || k3 >= m) {
          throw new MarshalException("Illegal FieldParameters supplied");
        }
        // The reduction polynomial is a bit set over int words, with bit i in poly[i / 32] at
        // position i % 32, so m / 32 + 1 words are needed to hold bit m. For m=163, K1=3, K2=6,
        // K3=7 there are 6 words: poly[5] = 1 << 3 for x^163, and poly[0] gets bits 7, 6 and 3 and
        // then 1 for the constant term, giving 201.
        int[] poly = new int[m / 32 + 1];
        
        // The checks above keep every exponent distinct and at least 1, so += only sets fresh bits
        // and the final ++ sets bit 0 without carrying. Trinomial example: m=233, k=74 sets
        // poly[7] = 1 << 9, poly[2] = 1 << 10 and poly[0] = 1.
        if (state == K) {
          poly[m / 32] = 1 << (m % 32);
          poly[k / 32] += 1 << (k % 32);
          poly[0]++;
        } else {
          poly[m / 32] = 1 << (m % 32);
          poly[k3 / 32] += 1 << (k3 % 32);
          poly[k2 / 32] += 1 << (k2 % 32);
          poly[k1 / 32] += 1 << (k1 % 32);
          poly[0]++;
        }

        // Binary field: A, B and the base point coordinates are hex octet strings converted to int
        // word arrays, least significant word first.
        eccParameterSpec = new ECCParameterSpec(poly, cofactor, order,
                                                octetString2IntArray(aValueString),
                                                octetString2IntArray(bValueString),
                                                octetString2IntArray(xValueString),
                                                octetString2IntArray(yValueString),
                                                null);
      }
    } else { // named curve
      try {
        // marshal writes this attribute as urn:oid: followed by the OID. Here the first four
        // characters of the parsed URI path are dropped, and the remainder is looked up as an OID
        // in the parameter factory.
        URI uri = new URI(namedCurveElement.getAttributeNS(null, "URN"));
        String oid = uri.getPath().substring(4);
        eccParameterSpec = ECCParameterFactory.getInstance().getParameterByOID(oid);
      } catch (URIException e) {
        throw new MarshalException("Error when producing a URI from OID: ", e);
      }
    }    

    // public key
    Element publicKeyElement = getChildElement((Element) getNode(), dsigNS, "PublicKey", 1);
    // The public key coordinates are read as strings and interpreted only after the field type has
    // been determined below.
    String xValueString = getChildElement(publicKeyElement, dsigNS, "X", 1).getAttributeNS(null, "Value");
    String yValueString = getChildElement(publicKeyElement, dsigNS, "Y", 1).getAttributeNS(null, "Value");
    
    try {
      ECDSAParameter ecdsaParameterSpec = new ECDSAParameter(eccParameterSpec);
      // The curve is rebuilt from A, B and the order R of the parameter spec, in projective form.
      // Its field then supplies the elements for the key point.
      EllipticCurve ecc = ECGroupFactory.getInstance()
                                        .getCurve(eccParameterSpec.getA(),
                                                  eccParameterSpec.getB(),
                                                  eccParameterSpec.getR(),
                                                  ECGroupFactory.PROJECTIVE);
      Field field = ecc.getField();
      // Only field id 1 counts as prime; every other id is handled as a binary field.
      int fieldType = eccParameterSpec.getGx().getField().getFieldId() == PRIMEFIELD_TYPE ? PRIMEFIELD_TYPE : BINARYFIELD_TYPE;
      
      FieldElement x = null, y = null;
      if (fieldType == PRIMEFIELD_TYPE) {
        // Prime-field coordinates are decimal integers made into elements of the curve's prime
        // field.
        x = ((PrimeField) field).newElement(new BigInteger(xValueString, 10));
        y = ((PrimeField) field).newElement(new BigInteger(yValueString, 10));
      } else {
        // Binary-field coordinates are hex octet strings turned into big-endian byte arrays first.
        x = field.newElement(octetString2ByteArray(xValueString));
        y = field.newElement(octetString2ByteArray(yValueString));
      }
      
      // The affine coordinates become a point on the rebuilt curve, which together with the ECDSA
      // parameters forms the stored public key.
      ECPoint w = ecc.newPoint(new AffineCoordinate(x, y));
      
      this.publicKey_ = new ECPublicKey(ecdsaParameterSpec, w);
    } catch (ECCException e) {
      // The message reports the failure as a MarshalException, the only checked exception this
      // method declares.
      throw new MarshalException("An error occured during Marshaling the ECDSAKeyValue");
    }
  }
  
  /**
   * Reads pairs of hex digits from the right end and puts the i-th byte from the end into word i /
   * 4 at bit 8 * (i % 4), so the least significant word comes first. The word count is the byte
   * count divided by 4, rounded up. For example "0A0B0C0D0E" has 5 bytes and gives 2 words:
   * {0x0B0C0D0E, 0x0A}. It expects an even number of digits, as evenStringLength supplies on the
   * writing side.
   */
  private static int[] octetString2IntArray(String longNum) {
    int[] array = new int[longNum.length() / 2 / 4 + ((((longNum.length() / 2) % 4) != 0) ? 1 : 0)];
    
    for (int i = 0; i < longNum.length() / 2; i++) {
      int shift = longNum.length() - (i + 1) * 2;
      int helpI = Integer.parseInt(longNum.substring(shift, shift + 2), 16);
      array[i / 4] += (helpI & 0xFF) << ((i % 4) * 8);
    }
    
    return array;
  }
  
  /**
   * Builds a big-endian byte array, one byte per hex digit pair, filling from the last byte
   * backwards. For example "01FF" gives {0x01, (byte) 0xFF}, where the cast turns values above
   * 0x7F into negative bytes.
   */
  private static byte[] octetString2ByteArray(String longNum) {
    byte[] array = new byte[longNum.length() / 2];
    for (int i = 0; i < longNum.length() / 2; i++) {
      int numLength = longNum.length();
      int currentPos = 2 * (i + 1);
      int shift = numLength - currentPos;
      array[array.length - i - 1] = (byte) Integer.parseInt(longNum.substring(shift, shift + 2), 16);
    }
    
    return array;
  }

  /**
   * Adds no attributes beyond those the superclass writes.
   */
  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);
  }
  
  /**
   * Writes DomainParameters and then PublicKey into the element the superclass creates. The xsi
   * prefix is registered in the context at the start and cleared again before returning.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // let the superclass create the key value element
    Node keyValueElement = super.marshal(context, parent, nextSibling);
    context.putNamespacePrefix(xsiNS, "xsi");
    
    Document ownerDocument = DOMUtils.getOwnerDocument(parent);
    // The dsig prefix falls back to the context's default prefix. It qualifies every element
    // created here and the xsi:type values of the coordinates.
    String dsigPrefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
    String dsigNS = getNamespace();
    Element element = null;
    Element childElement = null;
    
    ECDSAPublicKey ecdsaPublicKey = (ECDSAPublicKey) publicKey_;
    ECDSAParams eccParams = ((ECDSAKey) ecdsaPublicKey).getParameter();
    EllipticCurve ecc = eccParams.getG().getCurve();
    Field field = ecc.getField();
    // fieldType selects decimal output for prime fields and even-length hex for binary fields
    // throughout the rest of the method.
    int fieldType = field.getFieldId();
    
    if (eccParams != null) {
      Element domainParametersElement = ownerDocument.createElementNS(dsigNS,
        DOMStructure.getQualifiedName(dsigPrefix, "DomainParameters"));

      if (eccParams.getOID() != null) {
        Element namedCurveElement = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "NamedCurve"));
        
        // The OID is written as urn:oid: followed by the OID, the form unmarshalStructures reads
        // back.
        Attr attribute = ownerDocument.createAttributeNS("", "URN");
        attribute.setValue(new StringBuffer("urn:oid:").append(eccParams.getOID()).toString());
        namedCurveElement.setAttributeNodeNS(attribute);
        domainParametersElement.appendChild(namedCurveElement);
        keyValueElement.appendChild(domainParametersElement);
      } else {
        Element explicitParametersElement = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "ExplicitParams"));
        
        // add FieldParams
        Element fieldParamsElement = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "FieldParams"));
                
        // Prime fields write P as the field size. Binary fields write M together with K, or with
        // K1 to K3. Any other field id aborts with a MarshalException.
        switch (fieldType) {
          case PRIMEFIELD_TYPE:
            element = ownerDocument.createElementNS(dsigNS,
              DOMStructure.getQualifiedName(dsigPrefix, "P"));
            DOMUtils.addBigIntegerToElement(element, field.getSize());
            fieldParamsElement.appendChild(element);
            
            // add xsi-type
            fieldParamsElement.setAttributeNS(xsiNS, "xsi:type", "PrimeFieldParamsType");
            DOMUtils.createNSDeclAttribute(context, fieldParamsElement, xsiNS);
            break;
          case BINARYFIELD_TYPE:
            // The irreducible polynomial is turned into a field element so that its individual
            // bits can be tested.
            BinaryField binaryField = (BinaryField) field;
            FieldElement polynomialElement = binaryField.newElement(binaryField.getIrreduciblePolynomial());
            int fieldOrder = binaryField.getOrder();
            
            // collect the positions of the non-zero middle terms of the reduction polynomial
            int[] kArray = new int[3];
            // nonZeroPos is the number of middle terms found plus 2. One term ends at 3
            // (trinomial); the third term ends the scan at 5 (pentanomial). Any other count
            // matches neither case below, so FieldParams then gets no M, no K and no xsi:type.
            int nonZeroPos = 2; // offset by 2, so kArray index is nonZeroPos - 2
            
            // Scans bits 1 to fieldOrder - 2 upwards, so kArray holds exponents in ascending
            // order, as K1 < K2 < K3 requires on reading. For example x^163 + x^7 + x^6 + x^3 + 1
            // gives {3, 6, 7}.
            for (int i = 1; i < fieldOrder - 1; i++) {
              if (polynomialElement.testBit(i)) {
                kArray[nonZeroPos - 2] = i;
                nonZeroPos++;
                if (nonZeroPos == 5) {
                  break;
                }
              }
            }

            switch (nonZeroPos) {
              case 3: // exactly one non zero middle term (trinomial)
                element = ownerDocument.createElementNS(dsigNS,
                  DOMStructure.getQualifiedName(dsigPrefix, "M"));
                // M carries binaryField.getOrder(), the value unmarshalStructures uses as the top
                // exponent m of the polynomial.
                DOMUtils.addTextToElement(element, Integer.toString(binaryField.getOrder(), 10));
                fieldParamsElement.appendChild(element);
                
                element = ownerDocument.createElementNS(dsigNS,
                  DOMStructure.getQualifiedName(dsigPrefix, "K"));
                DOMUtils.addTextToElement(element, Integer.toString(kArray[0], 10));
                fieldParamsElement.appendChild(element);
                
                // add xsi-type and record required namespaces
                fieldParamsElement.setAttributeNS(xsiNS, "xsi:type", "TnBFieldParamsType");
                DOMUtils.createNSDeclAttribute(context, fieldParamsElement, xsiNS);
                break;
              case 5: // three non zero middle terms (pentanomial)
                element = ownerDocument.createElementNS(dsigNS,
                    DOMStructure.getQualifiedName(dsigPrefix, "M"));
                DOMUtils.addTextToElement(element, Integer.toString(binaryField.getOrder(), 10));
                fieldParamsElement.appendChild(element);
                
                element = ownerDocument.createElementNS(dsigNS,
                  DOMStructure.getQualifiedName(dsigPrefix, "K1"));
                DOMUtils.addTextToElement(element, Integer.toString(kArray[0], 10));
                fieldParamsElement.appendChild(element);
                
                element = ownerDocument.createElementNS(dsigNS,
                  DOMStructure.getQualifiedName(dsigPrefix, "K2"));
                DOMUtils.addTextToElement(element, Integer.toString(kArray[1], 10));
                fieldParamsElement.appendChild(element);
                
                element = ownerDocument.createElementNS(dsigNS,
                  DOMStructure.getQualifiedName(dsigPrefix, "K3"));
                DOMUtils.addTextToElement(element, Integer.toString(kArray[2], 10));
                fieldParamsElement.appendChild(element);
                
                // add xsi-type and record required namespaces
                fieldParamsElement.setAttributeNS(xsiNS, "xsi:type", "PnBFieldParamsType");
                DOMUtils.createNSDeclAttribute(context, fieldParamsElement, xsiNS);
                break;
            }
            break;
          default:
            throw new MarshalException("Field type not supported!");
        }
        
        explicitParametersElement.appendChild(fieldParamsElement);
        
        // add CurveParams
        Element curveParamsElement = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "CurveParams"));
        
        element = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "A"));
        // Coefficients are decimal for prime fields. For binary fields they are hex padded to an
        // even digit count, so octetString2IntArray can split them into whole byte pairs.
        element.setAttributeNS("", "Value", fieldType == PRIMEFIELD_TYPE ? ecc.getA().toBigInt().toString(10) : evenStringLength(ecc.getA().toBigInt().toString(16)));
        curveParamsElement.appendChild(element);
        
        element = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "B"));
        element.setAttributeNS("", "Value", fieldType == PRIMEFIELD_TYPE ? ecc.getB().toBigInt().toString(10) : evenStringLength(ecc.getB().toBigInt().toString(16)));
        curveParamsElement.appendChild(element);
            
        // Seed is written only when present, and always as even-length hex to match the hex parse
        // on reading.
        if (eccParams.getS() != null) {
          // add seed to curve params
          element = ownerDocument.createElementNS(dsigNS,
            DOMStructure.getQualifiedName(dsigPrefix, "Seed"));
          element.appendChild(ownerDocument.createTextNode(evenStringLength(eccParams.getS().toString(16))));
          curveParamsElement.appendChild(element);
        }
        
        explicitParametersElement.appendChild(curveParamsElement);
        
        // add BasePointParams
        Element basePointParamsElement = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "BasePointParams"));
        
        ECPoint basePoint = eccParams.getG();
        // The base point is converted to affine coordinates before writing. A point at infinity
        // gets an empty BasePoint element with no X or Y.
        AffineCoordinate basePointAffineCoord = (AffineCoordinate) basePoint.getCoordinates().toAffine();
        
        Element basePointElement = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "BasePoint"));
        basePointParamsElement.appendChild(basePointElement);
        
        if (!basePoint.isInfinity()) {
          childElement = ownerDocument.createElementNS(dsigNS,
            DOMStructure.getQualifiedName(dsigPrefix, "X"));
          Element yElem = ownerDocument.createElementNS(dsigNS,
            DOMStructure.getQualifiedName(dsigPrefix, "Y"));
          basePointElement.appendChild(childElement);
          basePointElement.appendChild(yElem);
          
          childElement.setAttributeNS("", "Value", fieldType == PRIMEFIELD_TYPE ? basePointAffineCoord.getX().toBigInt().toString(10) : evenStringLength(basePointAffineCoord.getX().toBigInt().toString(16)));
          // X and Y carry an xsi:type qualified with the dsig prefix, naming the prime or
          // characteristic-two element type.
          childElement.setAttributeNS(xsiNS, "xsi:type",
            fieldType == PRIMEFIELD_TYPE ? 
                DOMStructure.getQualifiedName(dsigPrefix, "PrimeFieldElemType") :
                DOMStructure.getQualifiedName(dsigPrefix, "CharTwoFieldElemType"));
          DOMUtils.createNSDeclAttribute(context, childElement, xsiNS);
          
          yElem.setAttributeNS("", "Value", fieldType == PRIMEFIELD_TYPE ? basePointAffineCoord.getY().toBigInt().toString(10) : evenStringLength(basePointAffineCoord.getY().toBigInt().toString(16)));
          yElem.setAttributeNS(xsiNS, "xsi:type",
            fieldType == PRIMEFIELD_TYPE ?
                DOMStructure.getQualifiedName(dsigPrefix, "PrimeFieldElemType") : 
                DOMStructure.getQualifiedName(dsigPrefix, "CharTwoFieldElemType"));
          DOMUtils.createNSDeclAttribute(context, yElem, xsiNS);
        }
        
        // Order is written unconditionally, and Cofactor only when the parameters have one,
        // matching the optional Cofactor read.
        element = ownerDocument.createElementNS(dsigNS,
          DOMStructure.getQualifiedName(dsigPrefix, "Order"));
        basePointParamsElement.appendChild(element);
        DOMUtils.addBigIntegerToElement(element, eccParams.getR());
        
        if (eccParams.getK() != null) {
          element = ownerDocument.createElementNS(dsigNS,
            DOMStructure.getQualifiedName(dsigPrefix, "Cofactor"));
          basePointParamsElement.appendChild(element);
          DOMUtils.addBigIntegerToElement(element, eccParams.getK());
        }
        explicitParametersElement.appendChild(basePointParamsElement);
        
        // fill the parent element
        domainParametersElement.appendChild(explicitParametersElement);
        keyValueElement.appendChild(domainParametersElement);
      }
    }    
    // The public key point is written the same way as the base point; at infinity PublicKey stays
    // empty.
    ECPoint publicKeyW = ecdsaPublicKey.getW();
    AffineCoordinate publicKeyAffineCoord = (AffineCoordinate) publicKeyW.getCoordinates().toAffine();

    // now add public key element
    Element publicKeyElement = ownerDocument.createElementNS(dsigNS,
      DOMStructure.getQualifiedName(dsigPrefix, "PublicKey"));
    
    if (!publicKeyW.isInfinity()) {
      childElement = ownerDocument.createElementNS(dsigNS,
        DOMStructure.getQualifiedName(dsigPrefix, "X"));
      Element yElem = ownerDocument.createElementNS(dsigNS,
        DOMStructure.getQualifiedName(dsigPrefix, "Y"));

      childElement.setAttributeNS("", "Value", fieldType == PRIMEFIELD_TYPE ? publicKeyAffineCoord.getX().toBigInt().toString(10) : evenStringLength(publicKeyAffineCoord.getX().toBigInt().toString(16)));
      childElement.setAttributeNS(xsiNS, "xsi:type",
        fieldType == PRIMEFIELD_TYPE ? 
            DOMStructure.getQualifiedName(dsigPrefix, "PrimeFieldElemType") :
            DOMStructure.getQualifiedName(dsigPrefix, "CharTwoFieldElemType"));
      DOMUtils.createNSDeclAttribute(context, childElement, xsiNS);

      yElem.setAttributeNS("", "Value", fieldType == PRIMEFIELD_TYPE ? publicKeyAffineCoord.getY().toBigInt().toString(10) : evenStringLength(publicKeyAffineCoord.getY().toBigInt().toString(16)));
      yElem.setAttributeNS(xsiNS, "xsi:type",
        fieldType == PRIMEFIELD_TYPE ?
            DOMStructure.getQualifiedName(dsigPrefix, "PrimeFieldElemType") :
            DOMStructure.getQualifiedName(dsigPrefix, "CharTwoFieldElemType"));
      DOMUtils.createNSDeclAttribute(context, yElem, xsiNS);
      
      publicKeyElement.appendChild(childElement);
      publicKeyElement.appendChild(yElem);
    }    
    keyValueElement.appendChild(publicKeyElement);
    
    // Clears the xsi prefix mapping registered at the start of the method.
    context.putNamespacePrefix(xsiNS, null);
    return keyValueElement;
  }  
  
  /**
   * Every element this class reads or writes, including the children of ECDSAKeyValue, lives in
   * this namespace.
   */
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmldsig-more#";
  }

  public String getLocalName() {
    return "ECDSAKeyValue";
  }

  /**
   * @return the value of the first text node of the n-th matching child element, or <code>null</code> if there is none
   */
  private static String getChildElementText(Element element, String namespace, String localName, int n) {
    // The element is found through getChildElement, so it may be a matching descendant at any
    // depth. Only TEXT_NODE children are considered, and the first one wins.
    Node childElement = getChildElement(element, namespace, localName, n);
    if (childElement == null) {
      return null;
    }
    for (int i = 0; i < childElement.getChildNodes().getLength(); i++) {
      Node textNode = childElement.getChildNodes().item(i);
      if (textNode.getNodeType() == Node.TEXT_NODE) {
        return textNode.getNodeValue();
      }
    }

    return null;
  }

  
  /**
   * @param parentElement the element to search in
   * @param namespace the namespace of the child element
   * @param localName the local name of the child element
   * @param n the 1-based position of the child element
   * @return the n-th child element with the specified namespace and local name or <code>null</code> if no such child
   *         exists.
   */
  private static Element getChildElement(Element parentElement, String namespace, String localName, int n) {
    // getElementsByTagNameNS returns all matching descendants in document order, not only direct
    // children, so n counts matches at every depth. Fewer than n matches gives null.
    NodeList childElements = parentElement.getElementsByTagNameNS(namespace, localName);
    if (childElements.getLength() < n) {
      return null;
    }
    return (Element) childElements.item(n - 1);
  }
  
  /**
   * Prepends a zero to an odd-length hex string so the digits split into whole octets. For example
   * "abc" becomes "0abc", and "0abc" is returned unchanged.
   */
  private static String evenStringLength(String value) {
    if (value.length() % 2 != 0) {
      value = new StringBuffer("0").append(value).toString();
    }
    return value;
  }
  
}
