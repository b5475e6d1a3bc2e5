package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.Utils;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the ASN.1 type MLExpansionHistory.
 *
 *
 *  MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history) OF MLData
 *
 *
 * A ability to handle overflow logic is ensured.
 *
 * @see MLData
 */
public class MLExpansionHistory extends ESSAttributeValue {

  /**
   * The list of contained MLData
   */
  private Vector entries = new Vector();
  
  /**
   * Static class variable used to encapsulate the class MLData
   */
  static Class mlDataClass;

  /**
   * Static class variable used to encapsulate the class MLExpansionHistory
   */
  static Class selfClass;

  /**
   * The default upper bound for MLExpandHistory values.
   */
  public static final int UB_ML_EXPANSION_HISTORY = 64;

  /**
   * The ObjectID of this attribute: MLExpandHistory
   */
  public static final ObjectID oid;

  /**
   * Reads its own field while it is still initializing, so this is always false; debug output
   * stays off whatever the global mode.
   */
  private static boolean debug = DebugCMS.getDebugMode() && MLExpansionHistory.debug;

  static {
    // Registering the class for this object identifier lets generic attribute parsing produce
    // MLExpansionHistory instances; it runs once at class load.
    Attribute.register(ObjectID.mlExpandHistory,
                       selfClass != null?
                                  selfClass :
                                 (selfClass = classForName("iaik.smime.ess.MLExpansionHistory")));
    oid = ObjectID.mlExpandHistory;
  }

  /**
   * A missing class is turned into an Error, since the looked-up names are this package's own
   * classes and should always load.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

   /**
     * Returns a printable representation of the value of this attribute.
     * If verbose is true, the detailed value is included; else only the type of
     * value.
     *
     * @param verbose selects if detailed or only basic information is included
     * @return a printable representation of this attribute
     */
   public String toString(boolean verbose) {
     StringBuffer sb = new StringBuffer();
     // Picks "entry" or "entries" by count, e.g. 1 gives "1 MLData entry", 3 gives "3 MLData
     // entries".
     int size = entries.size();
     sb.append("This MLExpansionHistory contains ");
     sb.append(size);
     sb.append(" MLData entr");
     sb.append(size == 1 ? "y" : "ies");
     sb.append(verbose?":" : ".");
     if(verbose) {
       int count = 1;
       Enumeration en = entries.elements();
       while(en.hasMoreElements()) {
         sb.append("\nMLData No " + count++ + ":\n");
         Utils.printIndented(((MLData)en.nextElement()).toString(),
                             true,
                             "  ",
                             sb);
       }
     }
     return sb.toString();
   }

   /**
    * Returns a string representation of this MLExpansionHistory.
    * Only basic information about the object is returned.
    *
    * @return a string representation of this MLExpansionHistory
    */
   public String toString() {
     return toString(false);
   }

  /**
   * Returns the ASN.1 encoding of the value of this MLExpandHistory.
   *
   * @return the ASN.1 encoding of the value
   * @exception CodingException if the encoding of this MLExpandHistory failed
   */
  public ASN1Object toASN1Object() throws CodingException {
    // An empty history still encodes, as an empty SEQUENCE, even though the ASN.1 size lower bound
    // is 1.
    return ASN.createSequenceOf(entries);
  }

  /**
   * Sets the list of MLData. To add MLData to this
   * MLExpansionHistory, use {@link #addMLData}.
   *
   * @param mlData the new MLData
   * @exception MLExpansionHistoryOverflowException if the list of MLData would be
   * too long
   * @see #addMLData
   */
  public void setMLDataList(MLData[] mlData) throws MLExpansionHistoryOverflowException {
    // The bound is checked before the list is cleared, so on overflow the existing entries stay
    // untouched. A null array throws NullPointerException.
    int entries = mlData.length;
    if(entries > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException(
                  "MLExpansion overflow: " + entries, mlData);
    }
    this.entries.removeAllElements();
    for(int i=0; i < mlData.length; i++) {
      this.entries.addElement(mlData[i]);
    }
  }

  /**
   * Returns a hashcode for this MLExpansionHistory.
   *
   * @return a hashcode for this MLExpansionHistory
   */
  public int hashCode() {
    // Uses the first entry's hash; equal histories have equal first entries, so this agrees with
    // equals.
    if(entries.size() == 0) {
      return super.hashCode();
    }
    // Assumes the first entry is non-null.
    return entries.firstElement().hashCode();
  }

  /**
   * Returns the list of MLData.
   *
   * @return the list of MLData
   */
  public MLData[] getMLDataList() {
    // The cached Class is filled lazily on first use and reused afterwards.
    return (MLData[])Util.toArray(entries, mlDataClass != null?
                                               mlDataClass :
                                              (mlDataClass = classForName("iaik.smime.ess.MLData")));
  }

  /**
   * Returns the MLData for the specified mail list.
   *
   * @param mailListIdentifier the EntityIdentifier of a mail list
   * @return the MLData
   */
  public MLData getMLData(EntityIdentifier mailListIdentifier) {
    // Returns the first match in list order; later entries for the same mail list are never
    // returned here.
    Enumeration en = entries.elements();
    while(en.hasMoreElements()) {
      MLData mlData = (MLData)en.nextElement();
      if(mlData.belongsTo(mailListIdentifier)) {
        return mlData;
      }
    }
    return null;
  }

  /**
   * Returns the latest MLData entry of this MLExpandHistory,
   * i.e. the last MLData element in this MLExpandHistory.
   *
   * @return the latest MLData entry of this MLExpandHistory
   */
  public MLData getLastMLData() {
    if(entries.isEmpty()) {
      return null;
    }
    return (MLData)entries.lastElement();
  }

  /**
   * Returns the object identifier of this attribute, i.e.
   * ObjectID.mlExpandHistory.
   *
   * @return the object identifier of this attribute
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Compares the specified object with this MLExpansionHistory for equality.
   *
   * @param o the object to compare with
   * @return true if the specified object is an other MLExpansionHistory with
   * the same values, false otherwise
   */
  public boolean equals(Object o) {
    if(this == o) return true;
    if(!(o instanceof MLExpansionHistory)) return false;
    MLExpansionHistory other = (MLExpansionHistory)o;

    // The size check is a cheap early exit before both sides are DER-encoded and compared byte for
    // byte.
    if(entries.size() != other.entries.size()) {
      return false;
    }
    // An encoding failure on either side is reported as unequal rather than thrown.
    try {
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
                                     DerCoder.encode(other.toASN1Object()));
    } catch (CodingException ex) {
    }
    return false;
  }

  /**
   * Decodes the MLExpandHistory from the ASN.1 encoding.
   *
   * @param data the ASN.1 encoding
   * @exception MLExpansionHistoryOverflowException if the number of MLData
   * entries in this MLExpandHistory object exceeds UB_ML_EXPANSION_HISTORY
   * @exception CodingException if a problem occured
   */
  public void decode(ASN1Object data) throws MLExpansionHistoryOverflowException,
                                             CodingException {
    // All entries are parsed before the bound is checked, e.g. a 65-entry encoding is fully
    // decoded, then rejected with all 65 passed to the exception.
    MLData[] mlData = (MLData[])ASN.parseSequenceOf(data, mlDataClass != null?
                                                           mlDataClass :
                                         (mlDataClass = classForName("iaik.smime.ess.MLData")));
    int entries = mlData.length;
    if(entries > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException(
                  "MLExpansion overflow: " + entries, mlData);
    }
    // Appends rather than replaces, so decoding into an instance with entries adds to them.
    for(int i=0; i < mlData.length; i++) {
      this.entries.addElement(mlData[i]);
    }
  }
  
  /**
   * Returns the number of MLData entries in this MLExpandHistory.
   * 
   * @return the number of MLData entries in this MLExpandHistory
   */
  public int countMLDataEntries() {
    return entries.size();
  }
  
  /**
   * Adds the MLData to the list of MLData in this
   * MLExpansionHistory object. MLData are
   * added at the end of the list.
   *
   * @param mlData MLData to add
   * @exception MLExpansionHistoryOverflowException if the list of MLDatas would be
   * too long
   */
  public void addMLData(MLData mlData)
  throws MLExpansionHistoryOverflowException{
    // The entry is added before the bound check and stays added on overflow; the 65th add leaves
    // 65 entries and reports them all in the exception.
    entries.addElement(mlData);
    int size = entries.size();
    if(size > UB_ML_EXPANSION_HISTORY) {
      throw new MLExpansionHistoryOverflowException(
        "MLExpansion overflow: " + size,
        (MLData[])Util.toArray(entries,
          mlDataClass != null?
          mlDataClass :
          (mlDataClass =
           classForName("iaik.smime.ess.MLData"))));
    }
  }
  
   /**
    * Creates a new MLExpandHistory object with the specified list
    * of MLData.
    *
    * @param  mlData the list of MLData
    * @exception MLExpansionHistoryOverflowException if the list of MLDatas is
    * too long
    */
  public MLExpansionHistory(MLData[] mlData)
  throws MLExpansionHistoryOverflowException{
    this();
    setMLDataList(mlData);
  }
  
  /**
   * Creates a new MLExpandHistory object with the specified
   * MLData object.
   *
   * @param  mlData the initial MLData of this MLExpansionHistory
   */
  public MLExpansionHistory(MLData mlData) {
    this();
    // This constructor adds no bound check and accepts a null entry.
    entries.addElement(mlData);
  }
  
  /**
   * Creates a new MLExpandHistory object with the specified ASN.1 encoding.
   *
   * @param  mlExpandHistory the ASN.1 encoding
   * @exception MLExpansionHistoryOverflowException if the list of MLDatas is
   * too long
   * @exception CodingException if a problem occured
   */
   public MLExpansionHistory(ASN1Object mlExpandHistory)
     throws MLExpansionHistoryOverflowException, CodingException {
     this();
     decode(mlExpandHistory);
   }
   
   /**
    * Creates a new MLExpandHistory object.
    */
    public MLExpansionHistory() { }

}
