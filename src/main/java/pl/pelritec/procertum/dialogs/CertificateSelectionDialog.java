package pl.pelritec.procertum.dialogs;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.util.SwingUtilities;

/**
 * Dialog listing the certificates found on the tokens, for choosing the one to sign with. The
 * caller registers the OK and Cancel listeners; closing the window or pressing Escape acts as
 * Cancel. The list can be limited to qualified certificates, and the Refresh button reads it again
 * through the RefreshCertificatesListener.
 */
@SuppressWarnings("serial")
public class CertificateSelectionDialog extends JDialog
{
    private static final Logger logger = LoggerFactory.getLogger(CertificateSelectionDialog.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    private final CertificateStoreTableModel tableModel = new CertificateStoreTableModel();
    private final RefreshCertificatesListener refreshListener;

    private JLabel infoLabel;
    private JTable certificateTable;
    private JScrollPane tableScroll;
    private JCheckBox qualifiedCheckBox;
    private JButton viewCertificateButton;
    private JButton refreshButton;
    private JButton okButton;
    private JButton cancelButton;
    /** True while a refresh runs; the buttons that use the list stay disabled meanwhile. */
    private boolean refreshing = false;
    /** The filter state last given to the model. */
    private boolean tableModelShowsQualifiedOnly = true;


    public CertificateSelectionDialog(JFrame parent, boolean modal, List<CertificateEntry> certificates,
            RefreshCertificatesListener refreshListener)
    {
        super(parent, modal);
        this.refreshListener = refreshListener;
        initComponents();

        // The checkbox starts unselected, so the model (qualified-only by default) is set to match
        // before the first list is shown.
        applyQualifiedFilter();
        tableModel.setCertificates(certificates);

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                cancelButton.doClick();
            }
        });
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(getRootPane(), this);
        getRootPane().setDefaultButton(okButton);

        pack();
    }


    public void addOkButtonActionListener(ActionListener listener)
    {
        okButton.addActionListener(listener);
    }


    public void addCancelButtonActionListener(ActionListener listener)
    {
        cancelButton.addActionListener(listener);
    }


    /**
     * The certificate in the selected row, or null when no row is selected.
     */
    public X509Certificate getCertificate()
    {
        int row = certificateTable.getSelectedRow();
        if (row < 0 || row >= tableModel.getRowCount())
        {
            return null;
        }
        return tableModel.getCertificateAt(row);
    }


    /**
     * Selects or clears the qualified-only filter; the list is filtered again at once.
     */
    public void setFilterQualifiedCertificatesSelected(Boolean selected)
    {
        qualifiedCheckBox.setSelected(Boolean.TRUE.equals(selected));
        // setSelected fires the item listener only on a change; this keeps the model in step
        // either way.
        if (qualifiedCheckBox.isSelected() != tableModelShowsQualifiedOnly)
        {
            applyQualifiedFilter();
        }
    }


    /**
     * Whether the user may change the qualified-only filter.
     */
    public void setFilterQualifiedCertificatesChangable(Boolean changeable)
    {
        qualifiedCheckBox.setEnabled(Boolean.TRUE.equals(changeable));
    }


    /**
     * Whether the qualified-only checkbox is shown at all.
     */
    public void setShowFilterQualifiedCertificatesButton(Boolean show)
    {
        qualifiedCheckBox.setVisible(Boolean.TRUE.equals(show));
    }


    private void applyQualifiedFilter()
    {
        tableModelShowsQualifiedOnly = qualifiedCheckBox.isSelected();
        tableModel.setShowOnlyQualifiedCertificates(tableModelShowsQualifiedOnly);
    }


    /**
     * Enables OK and View only with a selected row; a filtered or reloaded list selects its first
     * row, so a single certificate can be confirmed at once.
     */
    private void refreshButtonsState()
    {
        boolean selected = !refreshing && certificateTable.getSelectedRow() >= 0;
        okButton.setEnabled(selected);
        viewCertificateButton.setEnabled(selected);
        refreshButton.setEnabled(!refreshing && refreshListener != null);
    }


    private void selectFirstRow()
    {
        if (tableModel.getRowCount() > 0)
        {
            certificateTable.getSelectionModel().setSelectionInterval(0, 0);
        }
        refreshButtonsState();
    }


    private void showSelectedCertificate()
    {
        X509Certificate certificate = getCertificate();
        if (certificate == null)
        {
            return;
        }
        try
        {
            CertificateDialog d = new CertificateDialog(this, certificate);
            d.setModal(true);
            d.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
            d.setVisible(true);
        }
        catch (CertificateException e)
        {
            logger.error("", e);
            FaultUtils.showFault(this, bundle.getString("certShowError"), e);
        }
    }


    /**
     * Reads the list again off the event dispatch thread and shows it when done. A failure keeps
     * the old list and reports the error.
     */
    private void refreshCertificates()
    {
        if (refreshListener == null || refreshing)
        {
            return;
        }
        refreshing = true;
        refreshButtonsState();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Collection<CertificateEntry>, Object>()
        {
            @Override
            protected Collection<CertificateEntry> doInBackground() throws Exception
            {
                return refreshListener.getCertificates();
            }

            @Override
            protected void done()
            {
                refreshing = false;
                setCursor(null);
                try
                {
                    tableModel.setCertificates(get());
                }
                catch (Exception e)
                {
                    logger.error("Błąd podczas odświeżania listy certyfikatów", e);
                    FaultUtils.showFault(CertificateSelectionDialog.this, bundle.getString("certRefreshError"), e);
                }
                selectFirstRow();
            }
        }.execute();
    }


    private void initComponents()
    {
        infoLabel = new JLabel();
        tableScroll = new JScrollPane();
        certificateTable = new JTable();
        qualifiedCheckBox = new JCheckBox();
        viewCertificateButton = new JButton();
        refreshButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        infoLabel.setText(bundle.getString("certSelectInfo"));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(infoLabel, c);

        // The model notifies the newest listener first. This listener is added before the table
        // registers itself, so it runs after the table has cleared its selection for the new
        // list, and the first row stays selected.
        tableModel.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                selectFirstRow();
            }
        });
        certificateTable.setModel(tableModel);
        // The renderer adds the certificate icon in the first column; the model's columns are all
        // of class String.
        certificateTable.setDefaultRenderer(String.class, new CertificateTableCellRenderer());
        certificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        certificateTable.setShowHorizontalLines(false);
        certificateTable.setShowVerticalLines(false);
        certificateTable.setIntercellSpacing(new Dimension(0, 0));
        certificateTable.setRowHeight(Math.max(certificateTable.getRowHeight(), 22));
        certificateTable.setFillsViewportHeight(true);
        certificateTable.getTableHeader().setReorderingAllowed(false);
        certificateTable.getColumnModel().getColumn(0).setPreferredWidth(200);
        certificateTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        certificateTable.getColumnModel().getColumn(2).setPreferredWidth(90);
        certificateTable.getColumnModel().getColumn(3).setPreferredWidth(130);
        certificateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                refreshButtonsState();
            }
        });
        certificateTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click confirms the certificate like OK.
                if (e.getClickCount() == 2 && certificateTable.rowAtPoint(e.getPoint()) >= 0 && okButton.isEnabled())
                {
                    okButton.doClick();
                }
            }
        });
        tableScroll.setViewportView(certificateTable);
        tableScroll.setPreferredSize(new Dimension(640, 220));
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0, 10, 5, 10);
        getContentPane().add(tableScroll, c);

        qualifiedCheckBox.setText(bundle.getString("certSelectQualifiedOnly"));
        qualifiedCheckBox.setSelected(false);
        qualifiedCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                applyQualifiedFilter();
            }
        });
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.insets = new Insets(0, 10, 5, 5);
        getContentPane().add(qualifiedCheckBox, c);

        viewCertificateButton.setText(bundle.getString("Wyświetl certfikat"));
        viewCertificateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showSelectedCertificate();
            }
        });
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 2;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 5, 5, 5);
        getContentPane().add(viewCertificateButton, c);

        refreshButton.setText(bundle.getString("certSelectRefresh"));
        refreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                refreshCertificates();
            }
        });
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 2;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 0, 5, 10);
        getContentPane().add(refreshButton, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 10);
        getContentPane().add(new JSeparator(), c);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        okButton.setText(bundle.getString("OK"));
        cancelButton.setText(bundle.getString("Anuluj"));
        Dimension buttonSize = new Dimension(Math.max(okButton.getPreferredSize().width, cancelButton.getPreferredSize().width),
                okButton.getPreferredSize().height);
        okButton.setPreferredSize(buttonSize);
        cancelButton.setPreferredSize(buttonSize);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 5);
        buttonPanel.add(okButton, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        buttonPanel.add(cancelButton, c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(buttonPanel, c);

        refreshButtonsState();
    }
}
