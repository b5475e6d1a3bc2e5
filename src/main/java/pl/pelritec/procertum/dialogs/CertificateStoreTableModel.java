/*
 * Swing table model that keeps every certificate entry it is given and shows a filtered, sorted
 * subset of them as rows. setCertificates and each of the three filter setters rebuild the visible
 * list with filterCertificates and then tell table listeners that the whole table changed; the
 * setters also fire a property change. Cells are read-only strings taken from the visible entry's
 * X509 certificate, chosen by column. Static helpers choose a certificate icon from whether the
 * certification path is defined, a date check and whether the certificate is qualified.
 */
package pl.pelritec.procertum.dialogs;

import java.beans.PropertyChangeSupport;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.util.Comparators;

public class CertificateStoreTableModel implements TableModel {

   /**
    * Column headers are read from resourceBundle when the enum is first initialised, so they
    * follow that bundle's locale.
    */
   public enum Column {
      SUBJECT(resourceBundle.getString("issuedFor")),
      ISSUER(resourceBundle.getString("issuedBy")),
      VALID_NOT_AFTER(resourceBundle.getString("certPropNotAfter")),
      SERIAL(resourceBundle.getString("certPropSerial"));
      
      private String columnName;
      
      private Column(String columnName){
         this.columnName = columnName;
      }

      public String getColumnName() {
         return columnName;
      }
      
   }
   
   private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("pl.pelritec.procertum.dialogs.Messages");
   private final Logger logger = LoggerFactory.getLogger(CertificateStoreTableModel.class);
   private final Comparator certificateComparator = Comparators.getCertificateSubjectFriendlyNameComparator(); 
   private final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");
   /**
    * The order of this list fixes the column indices: getValueAt and getColumnName turn an index
    * into a Column through it, so index 0 is SUBJECT, the column where
    * CertificateTableCellRenderer draws the icon.
    */
   private final ArrayList<Column> columns = new ArrayList<>(Arrays.asList(Column.values()));   
   private final EventListenerList listenerList = new EventListenerList();
   private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
   
   /**
    * Holds the full input list and is never filtered itself; visibleCertificateEntries is rebuilt
    * from it each time filterCertificates runs.
    */
   private final CopyOnWriteArrayList<CertificateEntry> certificateEntries = new CopyOnWriteArrayList<CertificateEntry>();
   private final ArrayList<CertificateEntry> visibleCertificateEntries = new ArrayList<CertificateEntry>();
   
   private boolean showExpiredCertificates = false;
   private boolean showOnlyQualifiedCertificates = true;
   /**
    * Null turns the text filter off; an empty string keeps every certificate, because contains("")
    * is always true.
    */
   private String subjectTextFilter = null;
   

   public void setCertificates(Collection<CertificateEntry> certificateEntries){
      
      // Clearing first means a null argument leaves the model empty instead of keeping the
      // previous entries.
      this.certificateEntries.clear();
      if (certificateEntries != null){
         this.certificateEntries.addAll(certificateEntries);
      }
      
      logger.debug("Ustawiono nową listę certyfikatów: " + this.certificateEntries.size());
      
      // Filtering runs before the event is fired, so listeners that call getRowCount or getValueAt
      // already see the new visible rows.
      filterCertificates();
      
      fireTableDataChanged();
   }
   
   public CertificateStoreTableModel(){
      
   }

   public int getRowCount() {
      return visibleCertificateEntries.size();
   }

   public int getColumnCount() {
      return columns.size();
   }

   public String getColumnName(int columnIndex) {
      return columns.get(columnIndex).getColumnName();
   }

   public Class<String> getColumnClass(int columnIndex) {
      return String.class;
   }

   public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
   }

   public Object getValueAt(int rowIndex, int columnIndex) {

      // Both indices are model indices: the row selects from the filtered, sorted visible list,
      // and the column is mapped through columns.
      X509Certificate cert = getCertificateAt(rowIndex);
      Column column = columns.get(columnIndex);
      String columnValue = "";
      switch (column) {
         case SUBJECT:
            columnValue = CertificateInfoUtil.getSubjectFriendlyName(cert);
            break;
         case ISSUER:
            columnValue = CertificateInfoUtil.getIssuerFriendlyName(cert);
            break;
         case VALID_NOT_AFTER:
            columnValue = dateFormat.format(cert.getNotAfter());
            break;
         case SERIAL:
            columnValue = CertificateInfoUtil.getSerialNumberString(cert);
            break;
      }
            
      return columnValue;
   }
   
   /*
    * tabela tylko do odczytu
    * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
    */
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) {      
   }

   /**
    * The index refers to the visible list, not to the order passed to setCertificates; an index
    * out of range throws IndexOutOfBoundsException from ArrayList.get.
    */
   public X509Certificate getCertificateAt(int rowIndex) {
      return visibleCertificateEntries.get(rowIndex).getCertificate();
   }
   
   public CertificateEntry getCertificateEntryAt(int rowIndex) {
      return visibleCertificateEntries.get(rowIndex);
   }

   public void setShowExpiredCertificates(boolean show){
      // The rows are filtered again and the table event is fired even when the value does not
      // change, but PropertyChangeSupport sends no property event when the old and new values are
      // equal.
      boolean oldValue = showExpiredCertificates;
      this.showExpiredCertificates = show;
      filterCertificates();
      fireTableDataChanged();      
      propertyChangeSupport.firePropertyChange("showExpiredCertificates", oldValue, show);
   }

   public void setShowOnlyQualifiedCertificates(boolean show){
      boolean oldValue = showOnlyQualifiedCertificates;
      this.showOnlyQualifiedCertificates = show;
      filterCertificates();
      fireTableDataChanged();
      propertyChangeSupport.firePropertyChange("showOnlyQualifiedCertificates", oldValue, show);
   }   

   
   public void setFilterCertificatesByTextInSubjectData(String text){
      String oldValue = subjectTextFilter;
      // Matching is a case-insensitive substring test on the subject's RDN values; null turns the
      // filter off.
      subjectTextFilter = text;
      filterCertificates();
      fireTableDataChanged();
      propertyChangeSupport.firePropertyChange("filterBySubjectNameText", oldValue, text);
   } 
   
   /**
    * Przegladnij liste wszystkich certyfikatow i wybierz tylko te na
    * ktore request uzytkownika
    *
    */
   protected void filterCertificates(){
      
      logger.debug("Filtrowanie listy certyfikatów");
      
      // Each entry goes through up to three checks in order (validity, qualified flag, subject
      // text), and a later check is skipped once an earlier one has rejected the entry.
      visibleCertificateEntries.clear();
      
      for (CertificateEntry certificate : certificateEntries) {
         
         X509Certificate x509Certificate = certificate.getCertificate();
         
         boolean isCertificateOK = true;
         
         if (!showExpiredCertificates){                 
            //sprawdzaj certyfikaty
            try {
               // checkValidity compares against the current time, so both expired and
               // not-yet-valid certificates are hidden while showExpiredCertificates is false.
               x509Certificate.checkValidity();
            } catch (CertificateExpiredException e) {
               isCertificateOK = false;
            } catch (CertificateNotYetValidException e) {
               isCertificateOK = false;
            }
         }
         
         if (isCertificateOK && showOnlyQualifiedCertificates){
            if (!certificate.isCertificateQualified()){
               isCertificateOK = false;
            }
         }
         
         if (isCertificateOK && (subjectTextFilter != null)){
            //sprawdzamy wartosci z nazwy wyrozniajacej podmiotu
            try {
               // Only attribute values are searched, not attribute names: for a subject
               // CN=Alpha,O=Beta the searched text is " Beta Alpha", so the filter "ALP" matches
               // but "cn=" does not.
               if (!principalToString(x509Certificate.getSubjectX500Principal()).toLowerCase().contains(subjectTextFilter.toLowerCase())){
                  isCertificateOK = false;
               }
            } catch (InvalidNameException e) {
               //nieprawidlowa nazwa - certyfikat zostaje na liscie
            }
         }
         
         if (isCertificateOK){
            visibleCertificateEntries.add(certificate);
         }
         
         
      }
      
      // Sorting happens after filtering, so row order follows certificateComparator, not the input
      // order.
      sortCertificatesBySubjectFrendlyName(visibleCertificateEntries);
      
      logger.debug("Filtrowanie listy certyfikatów zakończone");
      
   }
   
   /**
    * Zwraca tekstowe wartosci RDN podmiotu, kazda poprzedzona spacja
    * 
    * @param x500Principal
    * @return
    * @throws InvalidNameException
    */
   protected String principalToString(X500Principal x500Principal) throws InvalidNameException{
      String subject="";
      
      // The RFC 2253 form is parsed back into an LdapName so that each RDN value can be read on
      // its own.
      String name = x500Principal.getName(X500Principal.RFC2253);
      LdapName ldapName = new LdapName(name);
           
      // LdapName.getRdns lists the rightmost RDN first, so values come out in reverse of the RFC
      // 2253 string order.
      for (Rdn rdn : ldapName.getRdns()) {
         Object rdnValue = rdn.getValue();
         // Values that do not parse to a String, such as values written in hex-encoded form, are
         // skipped, so they can never match the text filter.
         if (rdnValue instanceof String){
            subject += " " + rdnValue;   
         } 
      }
      
      return subject;

   }   
   
   protected void sortCertificatesBySubjectFrendlyName(List<CertificateEntry> certificates){
      // A null or empty list is returned unchanged, and the comparator is never called.
      if (certificates == null || certificates.isEmpty()){
         return;
      }
      Collections.sort(certificates, certificateComparator);
   }
   

   protected void fireTableChanged(TableModelEvent location) {
      // getListeners returns a new array, so listeners added or removed during dispatch do not
      // change the current loop.
      Object[] changeListeners = listenerList.getListeners(TableModelListener.class);
      for (Object object : changeListeners) {
         TableModelListener tableModelListener = (TableModelListener) object;
         tableModelListener.tableChanged(location);
      }

   }
   
   protected void fireTableDataChanged() {
      // An event built from only the source means that every row may have changed, so a JTable
      // rereads all rows and the row count.
      fireTableChanged(new TableModelEvent(this));
   }

   public void addTableModelListener(TableModelListener listener) {
      listenerList.add(TableModelListener.class, listener);
   }

   public void removeTableModelListener(TableModelListener listener) {
      listenerList.remove(TableModelListener.class, listener);                
   }
   

   public Icon getCertificateMiniIconAt(int rowIndex){
      // The entry's stored certification path is passed on, so the certificate store is queried
      // only when that path is null.
      CertificateEntry certificateEntry = getCertificateEntryAt(rowIndex);
      return getCertificateMiniIcon(
            certificateEntry.getCertificate(), 
            certificateEntry.getCertificationPath());
   }

   
   /*
    * Dobiera ikone certyfikatu: ostrzezenie gdy sciezka certyfikacji jest niekompletna,
    * blad gdy certyfikat jest poza okresem waznosci, w pozostalych przypadkach
    * ikona zwykla albo kwalifikowana.
    */   
   public static Icon getCertificateIcon(X509Certificate x509Certificate, boolean mini, CertificationPath certificationPath){
      // Later checks override earlier ones: the warning icon is set first, the error icon from the
      // date check replaces it, and the plain or qualified icon is used only when neither was set.
      // For example, a certificate whose path is incomplete and that fails the date check gets the
      // error icon.
      Icon icon = null;

      boolean isQualified = false;

      boolean certificationPathDefined = false;
      
      // With no path given, the store manager is asked for one; if a PKIException is thrown, the
      // path counts as undefined and not qualified, which gives the warning icon. If the lookup
      // succeeds, the path counts as defined whether or not it is complete, unlike the else
      // branch, which uses isComplete.
      if (certificationPath == null){
         UniCertificateStoreManager keystoreManager = UniCertificateStoreManagerFactory.getInstance();
         
         try{
            isQualified = keystoreManager.getCertificationPath(x509Certificate).isQualified();
            certificationPathDefined = true;
         }catch(PKIException pkie){
            //tu nie interesuje nas blad
         }
         
      }else{
         certificationPathDefined = certificationPath.isComplete();
         isQualified = certificationPath.isQualified();
      }
      
      if (!certificationPathDefined){
         if (mini){
            icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_mini.png");
         }else{
            icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_big.png");
         }
      }

      
      if (!CertificateInfoHelpers.certDateValid(x509Certificate)){
         if (mini){
            icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_mini.png");
         }else{
            icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_big.png");
         }         
      }
      
      // Reached with icon still null only when the path is defined and the date check passes.
      if (icon == null){ //tj. jesli jeszcze nie znaleziona
         if (isQualified){
            if (mini){
               icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
            }else{
               icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_big_q.png");
            }
         }else{
            if (mini){
               icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
            }else{
               icon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_big.png");
            }         
         }
      }
      
      return icon;
   }   
   
   
   public static Icon getCertificateBigIcon(X509Certificate x509Certificate){
      // Passing a null path means the big icon always causes a certificate store lookup.
      return getCertificateIcon(x509Certificate, false, null);
   }
   
   public static Icon getCertificateMiniIcon(X509Certificate x509Certificate, CertificationPath certificationPath){
      return getCertificateIcon(x509Certificate, true, certificationPath);
   }
   
}
