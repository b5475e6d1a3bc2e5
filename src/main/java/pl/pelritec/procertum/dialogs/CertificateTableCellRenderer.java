/*
 * Table cell renderer that gives every cell a 3-pixel empty border and, in column 0, shows the
 * row's mini certificate icon when the table's model is a CertificateStoreTableModel.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class CertificateTableCellRenderer extends DefaultTableCellRenderer{

   int borderTop = 3;
   int borderLeft = 3;
   int borderBottom = 3;
   int borderRight = 3;
   
   
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,  boolean isSelected, boolean hasFocus, int row, int column) {
      
      // The superclass sets the text, colours and selection state first; the border and icon set
      // after it then override its defaults.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      
      setBorder(BorderFactory.createEmptyBorder(borderTop, borderLeft, borderBottom, borderRight));
      
      if (column == 0){
         Object modelObject = null;

         TableModel model = table.getModel();
         if (model instanceof CertificateStoreTableModel) {
            CertificateStoreTableModel certificateStoreTableModel = (CertificateStoreTableModel) model;
            setIcon(certificateStoreTableModel.getCertificateMiniIconAt(row));
         }
      }else{
         // Renderer components are reused for every cell, so the icon has to be cleared here or it
         // would stay on cells in other columns.
         setIcon(null);  
      }

      return this;
   }
}
