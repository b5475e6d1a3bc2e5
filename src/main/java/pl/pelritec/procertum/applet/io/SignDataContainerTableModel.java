/*
 * Read-only Swing table listing signature results, one SignDataContainer per row in insertion
 * order. Its three fixed columns show the signature file name, the data file name and the data
 * description. Each add or clear fires a full data change so attached views reload.
 */
package pl.pelritec.procertum.applet.io;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class SignDataContainerTableModel extends AbstractTableModel {

  private final List<SignDataContainer> signDataContainers = new ArrayList<SignDataContainer>();

  private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");

  /**
   * Header order must match the column indices tested in getValueAt: 0 is the signature name, 1
   * the data name, 2 the description.
   */
  private final String[] columnNames = {
    bundle.getString("SignDataContainerTableModel.signFileName"),
    bundle.getString("SignDataContainerTableModel.dataFileName"),
    bundle.getString("SignDataContainerTableModel.dataDescription")};

  public void addSignDataContainer(SignDataContainer signDataContainer) {
    signDataContainers.add(signDataContainer);
    fireTableDataChanged();
  }

  /**
   * Removes all rows and notifies attached views.
   */
  public void clear() {
    signDataContainers.clear();
    fireTableDataChanged();
  }

  @Override
  public int getRowCount() {
    return signDataContainers.size();
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  /**
   * The row must exist, since the list lookup is unguarded; unknown column indices yield an empty
   * string.
   */
  @Override
  public Object getValueAt(int row, int column) {
    SignDataContainer signDataContainer = signDataContainers.get(row);
    if (column == 0) {
      return signDataContainer.getSignFileName();
    }
    else if (column == 1) {
      return signDataContainer.getDataFileName();
    }
    else if (column == 2) {
      return signDataContainer.getDataDescription();
    }
    else {
      return "";
    }
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return false;
  }

  /**
   * Returns a new array of the current rows, so later adds or clears do not change it.
   */
  public SignDataContainer[] toArray() {
    return signDataContainers.toArray(new SignDataContainer[0]);
  }

  public SignDataContainer getSignDataContainer(int row) {
    return signDataContainers.get(row);
  }

}
