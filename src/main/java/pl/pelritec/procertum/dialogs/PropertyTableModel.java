/*
 * Read-only two-column table model over the properties list: column 0 holds the names, column 1
 * the values, and both headers come from the bundle. The list is protected, so code in this
 * package or a subclass fills it.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings({"serial", "unchecked"})
class PropertyTableModel extends DefaultTableModel
{
    // A raw ArrayList, which is why "unchecked" is suppressed on the class.
    protected java.util.List<Property> properties = new ArrayList();
    protected ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");


    public String getColumnName(int col)
    {
        return (col == 0) ? (bundle.getString("propKey")) : (bundle.getString("propValue"));
    }


    public int getRowCount()
    {
        // A null list counts as zero rows.
        return (properties == null) ? (0) : (properties.size());
    }


    public Object getValueAt(int row, int col)
    {
        switch (col)
        {
            case 0:
                return properties.get(row).getPropName();

            case 1:
                // Shows the plain value, not the extended value that Property.toString uses.
                return properties.get(row).getPropValue();
        }

        // Any column other than 0 or 1 reads as null.
        return null;
    }


    public Property getPropertyAt(int row)
    {
        return properties.get(row);
    }


    public boolean isCellEditable(int row, int col)
    {
        return false;
    }


    public int getColumnCount()
    {
        return 2;
    }
}
