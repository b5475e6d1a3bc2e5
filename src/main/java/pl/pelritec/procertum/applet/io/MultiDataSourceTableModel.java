/*
 * Presents a MultiDataSource as a Swing table. Each row is one of its data sources, and the
 * columns are a chosen subset of Column, always kept in the enum's declared order.
 * setColumnsToShow sets four show flags, and refreshColumnsToShow turns them into the columnsNames
 * list. Every column index in getColumnName, getValueAt, setValueAt and isCellEditable is mapped
 * through that list. Row access is guarded against a null source set and rows past its size, and
 * data changes reach views through refresh.
 */
package pl.pelritec.procertum.applet.io;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

import pl.pelritec.commons.io.FileUtils;

public class MultiDataSourceTableModel extends DefaultTableModel {

  /**
   * Starts as an empty set, but setData may replace it with null, which is why every row accessor
   * checks for null.
   */
  private MultiDataSource dataSources = new MultiDataSource();

  private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/Bundle");

  /**
   * Visible columns in display order, so table column index n is columnsNames.get(n). Only
   * refreshColumnsToShow rebuilds it.
   */
  private List<Column> columnsNames = new ArrayList<Column>();

  private boolean showFilenameColumn = true;
  private boolean showDescriptionColumn = true;
  private boolean showSizeColumn = true;
  private boolean showDownloadedColumn = true;

  public static enum Column {
    /**
     * Header texts are read from the bundle when the enum is first loaded, so a missing key fails
     * class initialisation rather than a later lookup.
     */
    FILENAME(bundle.getString("MultiDataSourceTableModel.fileName")),
    DESCRIPTION(bundle.getString("MultiDataSourceTableModel.fileDescription")),
    SIZE(bundle.getString("MultiDataSourceTableModel.fileSize")),
    DOWNLOADED(bundle.getString("MultiDataSourceTableModel.fileDownloaded"));

    Column(String name) {
      this.name = name;
    }

    String name = "";

    public String getName() {
      return name;
    }
  };

  public MultiDataSourceTableModel() {
    refreshColumnsToShow();
  }

  /**
   * Rebuilds the column list from the flags in fixed FILENAME, DESCRIPTION, SIZE, DOWNLOADED
   * order, then fires a structure change so views recreate their columns and headers.
   */
  private synchronized void refreshColumnsToShow() {
    columnsNames.clear();

    if (showFilenameColumn) {
      columnsNames.add(Column.FILENAME);
    }

    if (showDescriptionColumn) {
      columnsNames.add(Column.DESCRIPTION);
    }

    if (showSizeColumn) {
      columnsNames.add(Column.SIZE);
    }

    if (showDownloadedColumn) {
      columnsNames.add(Column.DOWNLOADED);
    }

    fireTableStructureChanged();
  }

  @Override
  public synchronized int getRowCount() {
    if (dataSources == null) {
      return 0;
    }

    return dataSources.getSize();
  }

  @Override
  public int getColumnCount() {
    return columnsNames.size();
  }

  @Override
  public String getColumnName(int column) {
    return columnsNames.get(column).getName();
  }

  @Override
  public synchronized Object getValueAt(int row, int column) {
    // Rows at or beyond the current size yield an empty string rather than an exception.
    if (dataSources == null || row >= dataSources.getSize()) {
      return "";
    }

    DataSource dataSource = dataSources.getDataSource(row);

    Column columnName = columnsNames.get(column);

    switch (columnName) {
      case FILENAME:
        return dataSource.getProposedOutputFileName();
      case DESCRIPTION:
        return dataSource.getDescription();
      case SIZE:
        // A negative total length means the size is not known. For example, -1 shows the bundle's
        // unknown-size text, while 0 or more is formatted by FileUtils.
        if (dataSource.getTotalDataLength() >= 0) {
          return FileUtils.byteCountToDisplaySize(dataSource.getTotalDataLength());
        }
        else {
          return bundle.getString("MultiDataSourceTableModel.fileSize.unknown");
        }
      case DOWNLOADED:
        if (dataSource.isRetrived()) {
          return bundle.getString("MultiDataSourceTableModel.yes");
        }
        else {
          return bundle.getString("MultiDataSourceTableModel.no");
        }
    }

    return "";
  }

  @Override
  public synchronized void setValueAt(Object aValue, int row, int column) {
    // Only filename and description are written back to the data source, and only for String
    // values on existing rows; other columns ignore the value. Through the table only description
    // cells are editable, so filename changes come from direct calls.
    Column columnName = columnsNames.get(column);
    switch (columnName) {
      case FILENAME:
        if (aValue instanceof String && dataSources != null && row < dataSources.getSize()) {
          dataSources.getDataSource(row).setProposedOutputFileName((String) aValue);
        }
        break;
      case DESCRIPTION:
        if (aValue instanceof String && dataSources != null && row < dataSources.getSize()) {
          dataSources.getDataSource(row).setDescription((String) aValue);
        }
        break;
      default:
    }
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    Column columnName = columnsNames.get(column);
    switch (columnName) {
      case DESCRIPTION:
        return true;
      default:
        return false;
    }
  }

  /**
   * Accepts null, which makes the table show no rows. Fires a full data change but keeps the
   * column layout.
   */
  public synchronized void setData(MultiDataSource dataSources) {
    this.dataSources = dataSources;
    refresh();
  }

  public synchronized void refresh() {
    fireTableDataChanged();
  }

  public synchronized DataSource getDataSource(int row) {
    if (dataSources != null && row < dataSources.getSize()) {
      return dataSources.getDataSource(row);
    }
    else {
      return null;
    }
  }

  /**
   * An out-of-range row leaves the data unchanged, yet views are still told to reload.
   */
  public synchronized void removeDataSource(int row) {
    if (dataSources != null && row < dataSources.getSize()) {
      dataSources.removeDataSource(row);
    }
    refresh();
  }

  /**
   * Order and duplicates in the array do not matter: {SIZE, FILENAME} yields column 0 FILENAME and
   * column 1 SIZE, and an empty array leaves no columns.
   */
  public synchronized void setColumnsToShow(Column[] columns) {

    showFilenameColumn = false;
    showDescriptionColumn = false;
    showSizeColumn = false;
    showDownloadedColumn = false;

    for (Column column : columns) {
      switch (column) {
        case FILENAME:
          showFilenameColumn = true;
          break;

        case DESCRIPTION:
          showDescriptionColumn = true;
          break;

        case SIZE:
          showSizeColumn = true;
          break;

        case DOWNLOADED:
          showDownloadedColumn = true;
          break;
      }
    }

    refreshColumnsToShow();
  }

}
