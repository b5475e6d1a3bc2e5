/*
 * Shows one X.509 certificate in a three-tab Swing panel: general facts with a usage text, a
 * details table with an area for the full value of the selected field, and the certification path
 * tree with a status area. The constructor converts the certificate, builds the path tree, lays
 * out the widgets and then fills them, and each step relies on the one before it. Selecting a node
 * in the tree enables the view button and shows that node's status. Selecting a table row copies
 * the row's extended value into the details area. The issuer-statement button opens either a
 * browser at the policy CPS URI or a modal dialog with the user notice.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.dialogs.trees.CertificateTree;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;

public class CertificatePanel extends JPanel {
	/**
	 * Certificate-parsing failures in this panel are logged here with an empty message and then
	 * ignored, so the related text or button just stays at its default.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CertificatePanel.class);
	/**
	 * Resource Bundle
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	/**
	 * Certificate
	 */
	private X509Certificate certificate;

	/**
	 * Format daty
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Built in initCertTree before initComponents runs, because initComponents already reads its
	 * build-path error and end-certificate status; it stays null until then.
	 */
	private CertificateTree certTree = null;

	/**
	 * Stays empty unless populate reads a user notice; when it is not blank, showIssuerStatement
	 * opens the dialog rather than a browser.
	 */
	private String policyQualifierNotice = "";

	private String policyQualifierCpsUri = "";


	/**
	 * Konstruktor
	 * 
	 * @param cert
	 *            certyfikat
	 */
	public CertificatePanel(java.security.cert.X509Certificate cert) throws CertificateException {
		// A null certificate is rejected before any conversion or widget creation happens.
		if (cert == null)
			throw new IllegalArgumentException("cert is null");

		// May throw CertificateException, which the constructor passes on to its caller.
		certificate = CertificateUtils.convert(cert);

		// The order is fixed: certTree must exist before initComponents asks it for status text,
		// and the widgets must exist before populate sets models, icons and listeners on them.
		initCertTree();
		initComponents();
		populate();
	}

	/**
	 * Inicjalizacja drzewa certyfikatów
	 */
	private void initCertTree() {
		// The callbacks write to viewCertificateButton and buildPathStatusArea, which
		// initComponents creates later, so the tree must not call them before the constructor has
		// finished initComponents.
		certTree = new CertificateTree(certificate, new CertificateTree.CertSelectionCallback() {
			@Override
			public void select() {
				// Enabling the button here is what makes showCertificateDialog reachable; populate
				// starts it disabled.
				viewCertificateButton.setEnabled(true);
				buildPathStatusArea.setText(certTree.getSelectedCertStatusString());
			}

			@Override
			public void deselect() {
				// The status area is left showing the status of the last selected node.
				viewCertificateButton.setEnabled(false);
			}
		});
	}

	/**
	 * Wypełnienie formularza
	 */
	private void populate() {
		// Replaces the fixed placeholder model set in initComponents with one built from the
		// certificate; the selection listener below casts the model to CertificateModel, so it
		// depends on this assignment.
		propertiesTable.setModel(new CertificateModel(certificate));

		// zmiana renderera komórek
		propertiesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
		
		propertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Stays disabled until the tree's select callback runs.
		viewCertificateButton.setEnabled(false);

		// The tree becomes component 0 of treePanel, which showCertificateDialog reads back with
		// getComponent(0).
		treePanel.add(certTree, BorderLayout.CENTER);
		// The label keeps the title text set in initComponents and shows this icon next to it.
		final Icon bigIcon = CertificateStoreTableModel.getCertificateBigIcon(certificate);
		iconLabel.setIcon(bigIcon);

		// wyznaczenie wartości reprezentującej znaczenie certyfikatu
		try {
			// If reading the notice fails, the field keeps its initial empty string.
			policyQualifierNotice = CertificateInfoUtil.getPolicyQualifierUserNotice(certificate);
		} catch (CertificateException e) {
			logger.error("", e);
		}

		try {
			// wyznaczenie wartości reprezentującej url on-line oświadczenia wystawcy
			// certyfikatu
			policyQualifierCpsUri = CertificateInfoUtil.getPolicyQualifierCPSURI(certificate);

			// A blank or null URI skips validation and is kept exactly as returned.
			if (StringUtils.isNotBlank(policyQualifierCpsUri)) {
				boolean cpsUriOk = false;
				try {
					// The URL object is built only to see whether the constructor throws; it is
					// not used afterwards.
					URL ok = new URL(policyQualifierCpsUri);
					cpsUriOk = true;
				} catch (MalformedURLException e) {
					// MalformedURLException - if the protocol is unknown
				}
				// Reached only when the raw value was rejected, typically because it names no
				// protocol that URL knows.
				if (!cpsUriOk) {
					// próbujemy dodać http:// i sprawdzić ponownie
					try {
						String wwwCPS = "http://" + policyQualifierCpsUri;
						URL ok = new URL(wwwCPS);
						cpsUriOk = true;
						policyQualifierCpsUri = wwwCPS;
					} catch (MalformedURLException e) {
						// MalformedURLException - if the protocol is unknown
					}
				}
				// Neither form parsed, so the URI is cleared to null and cannot reach the browser
				// launch.
				if (!cpsUriOk) {
					policyQualifierCpsUri = null;
				}
			}

		} catch (CertificateException e1) {
			// A failure while reading the CPS URI leaves the field at whatever value it held when
			// the exception was thrown.
			logger.error("", e1);
		}


		// bedzie dostepny przycisk do wyswietlenia oswiadczenia wystawcy
		if (StringUtils.isNotBlank(policyQualifierNotice) || StringUtils.isNotBlank(policyQualifierCpsUri))
			issuerStatementButton.setEnabled(true);
		else
			issuerStatementButton.setEnabled(false);

		/**
		 * Obsługa zaznaczenia w tabeli z danymi certyfikatu. Wyświetlenie rozszerzonej wartości
		 * zaznaczonego pola.
		 */
		class TableSelectionListener implements ListSelectionListener {
			/**
			 * The table and area are passed in rather than read from the outer fields, so the
			 * listener only touches what it was given.
			 */
			private JTable table;
			private JTextArea textArea;

			TableSelectionListener(JTable table, JTextArea textArea) {
				this.table = table;
				this.textArea = textArea;
			}

			/**
			 * Both row and column selection models call this, so it may run more than once for one
			 * click; each run just rewrites the same text.
			 */
			public void valueChanged(ListSelectionEvent e) {
				int row = table.getSelectedRow();
				// A row of -1 means the selection was cleared, and the details area then keeps its
				// previous text.
				if (row == -1)
					return;
				Property p = ((CertificateModel) table.getModel()).getPropertyAt(row);

				// Caret position 0 scrolls the area back to the top, otherwise a long value would
				// stay scrolled to where the caret had been.
				textArea.setText(p.getExtendedPropValue().toString());
				textArea.setCaretPosition(0);
			}
		}

		// One listener serves both models, so clicking a different column of the same row also
		// refreshes the details.
		TableSelectionListener tmpTableListener = new TableSelectionListener(propertiesTable, detailsArea);
		propertiesTable.getSelectionModel().addListSelectionListener(tmpTableListener);
		propertiesTable.getColumnModel().getSelectionModel().addListSelectionListener(tmpTableListener);
	}

	/**
	 * Metoda zwraca status budowania ścieżki certyfikacji aktualnego certyfikatu.
	 * 
	 * @return status
	 */
	protected String getBuildPathStatus() {
		// Gives the status of the end certificate, which initComponents puts in the status area
		// before any tree node is selected.
		return certTree.getEndCertStatusString();
	}

	/**
	 * Metoda generuje łańcuch znaków przekazywany do okna wyświetlającego opis przeznaczenie
	 * certyfikatu.
	 * 
	 * @return łańcuch opisujący przeznaczenie certyfikatu.
	 */
	protected String getCertificateUsageString() {
		// Checks are applied in order: a path-building error wins, then a date outside the
		// validity period, and only a certificate that passes both gets the list of usages.
		// Example: key usages {"A", "B"} and no extended key usages give a line break, "- A", a
		// break, "- B", a break, a break, then two more breaks (the extended list is empty), then
		// a break and the moreInfo text.
		String certUsageText = "";
		if (certTree.getBuildPathError() != null) {
			certUsageText = bundle.getString("certErr");
		} else if (!CertificateInfoHelpers.certDateValid(certificate)) {
			certUsageText = bundle.getString("certBad");
		} else {
			String keyUsageText = "";
			String eKeyUsageText = "";

			// Each usage list is read in its own try block, so a failure in one still lets the
			// other list be shown.
			try {
				String[] keyUsage = CertificateUsage.getKeyUsageStrings(certificate);
				for (int i = 0; i < keyUsage.length; i++) {
					keyUsageText += "- " + keyUsage[i] + SystemUtils.LINE_SEPARATOR;
				}
			} catch (CertificateException e) {
				logger.error("", e);
			}

			try {
				String[] eKeyUsage = CertificateUsage.getExtendedKeyUsageStrings(certificate);
				for (int i = 0; i < eKeyUsage.length; i++) {
					eKeyUsageText += "- " + eKeyUsage[i] + SystemUtils.LINE_SEPARATOR;
				}
			} catch (CertificateException e) {
				logger.error("", e);
			}

			// Both lists empty, either because the extensions give no entries or because both
			// reads failed, are shown as the allRules text instead of an empty list.
			if (StringUtils.isEmpty(keyUsageText) && StringUtils.isEmpty(eKeyUsageText)) {
				certUsageText += bundle.getString("allRules") + SystemUtils.LINE_SEPARATOR;
			} else {
				certUsageText += SystemUtils.LINE_SEPARATOR + keyUsageText + SystemUtils.LINE_SEPARATOR;
				certUsageText += eKeyUsageText + SystemUtils.LINE_SEPARATOR;
			}

			// Every certificate that reaches the usage branch ends with the moreInfo text after
			// one blank line.
			certUsageText += SystemUtils.LINE_SEPARATOR + bundle.getString("moreInfo");
		}

		return certUsageText;
	}

	/**
	 * Metoda generująca napis informujący o dacie ważności certyfikatu
	 * 
	 * @return zwraca datę w postaci łańcucha: yyyy-MM-dd
	 */
	protected String getDateValidFrom() {
		// Formats the start of the validity period with the yyyy-MM-dd pattern of dateFormat.
		return dateFormat.format(certificate.getNotBefore());
	}

	/**
	 * Metoda generująca napis informujący o dacie do kiedy ważność certyfikatu
	 * 
	 * @return zwraca datę w postaci łańcucha: yyyy-MM-dd
	 */
	protected String getDateValidTo() {
		// Formats the end of the validity period with the same pattern as getDateValidFrom.
		return dateFormat.format(certificate.getNotAfter());
	}

	/**
	 * The widget fields below are all created in initComponents and are null before it runs, which
	 * is why initCertTree's callbacks must not fire earlier.
	 */
	private JTextArea detailsArea;
	private JTextArea buildPathStatusArea;
	private JTable propertiesTable;
	private JPanel treePanel;
	private JLabel iconLabel;
	private JLabel validFromLabel;
	private JLabel validToLabel;
	private JTextArea usageArea;
	private JLabel purposeLabel;
	private JLabel issuerLabel;
	private JLabel statusLabel;
	private JLabel subjectLabel;
	private JLabel issuedByLabel;
	private JLabel validFromTitleLabel;
	private JLabel validToTitleLabel;
	private JPanel subjectPanel;
	private JPanel generalPanel;
	private JPanel detailsPanel;
	private JPanel pathPanel;
	private JPanel generalContentPanel;
	private JPanel issuerPanel;
	private JPanel detailsContentPanel;
	private JPanel pathCertPanel;
	private JPanel validityPanel;
	private JScrollPane propertiesScroll;
	private JScrollPane detailsScroll;
	private JScrollPane usageScroll;
	private JScrollPane buildPathScroll;
	private JSeparator separatorTop;
	private JSeparator separatorBottom;
	private JTabbedPane tabbedPane;
	private JButton issuerStatementButton;
	private JLabel subjectNameLabel;
	private JButton viewCertificateButton;

	/**
	 * Inicjalizacja komponentów
	 */
	private void initComponents() {
		// Every widget is created first and configured afterwards, so the later setup and layout
		// code can refer to any widget regardless of the order the tabs are built in.
		tabbedPane = new JTabbedPane();
		generalPanel = new JPanel();
		generalContentPanel = new JPanel();
		iconLabel = new JLabel();
		separatorTop = new JSeparator();
		purposeLabel = new JLabel();
		separatorBottom = new JSeparator();
		usageScroll = new JScrollPane();
		usageArea = new JTextArea();
		subjectPanel = new JPanel();
		subjectLabel = new JLabel();
		subjectNameLabel = new JLabel();
		issuerPanel = new JPanel();
		issuedByLabel = new JLabel();
		issuerLabel = new JLabel();
		validityPanel = new JPanel();
		validToLabel = new JLabel();
		validToTitleLabel = new JLabel();
		validFromLabel = new JLabel();
		validFromTitleLabel = new JLabel();
		issuerStatementButton = new JButton();
		detailsPanel = new JPanel();
		propertiesScroll = new JScrollPane();
		// Each rendered cell gets a tooltip with its full value, so text cut off by a narrow
		// column can still be read; null values clear any tooltip left over from an earlier cell.
		propertiesTable = new JTable() {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int dataRow, int dataColumn) {
				Component c = super.prepareRenderer(renderer, dataRow, dataColumn);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					Object o = this.getValueAt(dataRow, dataColumn);
					if (o != null) {
						jc.setToolTipText(o.toString());
					} else {
						jc.setToolTipText(null);
					}
				}
				return c;
			}
		};
		propertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		detailsContentPanel = new JPanel();
		detailsScroll = new JScrollPane();
		detailsArea = new JTextArea();
		pathPanel = new JPanel();
		pathCertPanel = new JPanel();
		treePanel = new JPanel();
		viewCertificateButton = new JButton();
		statusLabel = new JLabel();
		buildPathScroll = new JScrollPane();
		buildPathStatusArea = new JTextArea();

		// Only the width differs between the minimum and preferred size; the height is fixed at
		// 299 in both.
		setMinimumSize(new Dimension(250, 299));
		setPreferredSize(new Dimension(350, 299));
		setLayout(new BorderLayout());
		generalPanel.setFocusable(false);
		generalPanel.setLayout(new GridBagLayout());
		generalContentPanel.setBackground(new Color(255, 255, 255));
		generalContentPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		generalContentPanel.setAlignmentX(0.0F);
		generalContentPanel.setAlignmentY(0.0F);
		generalContentPanel.setLayout(new GridBagLayout());
		iconLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		// This local variable shadows the bundle field but loads the same base name, so both give
		// the same texts.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		iconLabel.setText(bundle.getString("Informacje o certyfikacie"));
		// With gridx and gridy left at their defaults, the title goes into the first cell of the
		// column; the rows are then 1 separator, 2 purpose label, 3 usage text, 4 separator, 5
		// subject, 6 issuer and 7 validity.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		generalContentPanel.add(iconLabel, gridBagConstraints);
		java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets(5, 10, 5, 10);
		generalContentPanel.add(separatorTop, gridBagConstraints1);
		purposeLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		purposeLabel.setText(bundle.getString("Ten certyfikat jest przeznaczony do:"));
		java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.insets = new Insets(5, 10, 5, 10);
		generalContentPanel.add(purposeLabel, gridBagConstraints2);
		// The separator is added before the usage scroll but sits at row 4, below it; grid
		// coordinates, not the order of add calls, decide the placement.
		java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 4;
		gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new Insets(5, 10, 5, 10);
		generalContentPanel.add(separatorBottom, gridBagConstraints3);
		usageScroll.setBackground(UIManager.getDefaults().getColor("window"));
		usageScroll.setBorder(null);
		usageArea.setBackground(Color.WHITE);
		usageArea.setColumns(20);
		usageArea.setEditable(false);
		usageArea.setFont(new Font("Arial", Font.PLAIN, 12));
		usageArea.setLineWrap(true);
		usageArea.setRows(5);
		// Computed once while building the layout, so this requires certTree to exist already; it
		// is not recomputed later.
		usageArea.setText(getCertificateUsageString());
		usageArea.setWrapStyleWord(true);
		usageArea.setBorder(null);
		usageArea.setDoubleBuffered(true);
		usageArea.setFocusable(false);
		usageArea.setName("destinationArea");
		usageScroll.setViewportView(usageArea);
		java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 3;
		gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints4.weightx = 1.0;
		// Only the usage row has vertical weight in this panel, so it takes all extra height when
		// the panel grows.
		gridBagConstraints4.weighty = 1.0;
		gridBagConstraints4.insets = new Insets(5, 10, 5, 10);
		generalContentPanel.add(usageScroll, gridBagConstraints4);
		subjectPanel.setOpaque(false);
		subjectPanel.setLayout(new GridBagLayout());
		subjectLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		subjectLabel.setText(bundle.getString("Wystawiony dla"));
		java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints5.insets = new Insets(0, 0, 0, 5);
		subjectPanel.add(subjectLabel, gridBagConstraints5);
		// Subject and issuer names are filled in directly here, not in populate.
		subjectNameLabel.setText(CertificateInfoUtil.getSubjectFriendlyName(certificate));
		java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.gridy = 0;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.insets = new Insets(0, 5, 0, 0);
		subjectPanel.add(subjectNameLabel, gridBagConstraints6);
		java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 5;
		gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.insets = new Insets(5, 10, 5, 10);
		generalContentPanel.add(subjectPanel, gridBagConstraints7);
		issuerPanel.setOpaque(false);
		issuerPanel.setLayout(new GridBagLayout());
		issuedByLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		issuedByLabel.setText(bundle.getString("Wystawiony przez"));
		java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 0;
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints8.insets = new Insets(0, 0, 0, 5);
		issuerPanel.add(issuedByLabel, gridBagConstraints8);
		issuerLabel.setText(CertificateInfoUtil.getIssuerFriendlyName(certificate));
		java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
		gridBagConstraints9.gridx = 1;
		gridBagConstraints9.gridy = 0;
		gridBagConstraints9.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints9.weightx = 1.0;
		gridBagConstraints9.insets = new Insets(0, 5, 0, 0);
		issuerPanel.add(issuerLabel, gridBagConstraints9);
		java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 6;
		gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.insets = new Insets(5, 10, 5, 10);
		generalContentPanel.add(issuerPanel, gridBagConstraints10);
		validityPanel.setOpaque(false);
		validityPanel.setLayout(new GridBagLayout());
		// The validity row uses columns 0 "Ważny od", 1 start date, 2 "do", 3 end date; the
		// widgets are added in a different order, but gridx places them.
		validToLabel.setText(getDateValidTo());
		java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
		gridBagConstraints11.gridx = 3;
		gridBagConstraints11.gridy = 0;
		gridBagConstraints11.anchor = java.awt.GridBagConstraints.WEST;
		// Only the end-date column has horizontal weight, which keeps the other three packed to
		// the left.
		gridBagConstraints11.weightx = 1.0;
		gridBagConstraints11.insets = new Insets(0, 5, 0, 0);
		validityPanel.add(validToLabel, gridBagConstraints11);
		validToTitleLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		validToTitleLabel.setText(bundle.getString("do"));
		java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 2;
		gridBagConstraints12.gridy = 0;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints12.insets = new Insets(0, 5, 0, 5);
		validityPanel.add(validToTitleLabel, gridBagConstraints12);
		validFromLabel.setText(getDateValidFrom());
		java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
		gridBagConstraints13.gridx = 1;
		gridBagConstraints13.gridy = 0;
		gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints13.insets = new Insets(0, 5, 0, 5);
		validityPanel.add(validFromLabel, gridBagConstraints13);
		validFromTitleLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
		validFromTitleLabel.setText(bundle.getString("Ważny od"));
		java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.gridy = 0;
		gridBagConstraints14.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints14.insets = new Insets(0, 0, 0, 5);
		validityPanel.add(validFromTitleLabel, gridBagConstraints14);
		java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
		gridBagConstraints15.gridx = 0;
		gridBagConstraints15.gridy = 7;
		gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.insets = new Insets(5, 10, 10, 10);
		generalContentPanel.add(validityPanel, gridBagConstraints15);
		java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
		gridBagConstraints16.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints16.weightx = 1.0;
		gridBagConstraints16.weighty = 1.0;
		gridBagConstraints16.insets = new Insets(10, 10, 5, 10);
		generalPanel.add(generalContentPanel, gridBagConstraints16);
		issuerStatementButton.setText(bundle.getString("Oświadczenie wystawcy"));
		// The button's enabled state is set later in populate from the notice and CPS URI it
		// reads.
		issuerStatementButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showIssuerStatement(evt);
			}
		});

		java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.gridy = 1;
		gridBagConstraints17.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints17.weightx = 1.0;
		gridBagConstraints17.insets = new Insets(5, 10, 10, 10);
		generalPanel.add(issuerStatementButton, gridBagConstraints17);
		tabbedPane.addTab(bundle.getString("Ogólne"), generalPanel);
		detailsPanel.setFocusable(false);
		detailsPanel.setLayout(new GridBagLayout());
		propertiesScroll.setFocusable(false);
		propertiesTable.setFont(propertiesTable.getFont());
		// This fixed 15-row model is only a placeholder; populate replaces it with a
		// CertificateModel built from the certificate.
		propertiesTable.setModel(new DefaultTableModel(
		        new Object[][] { { "Wersja", null }, { "Numer Seryjny", null }, { "Algorytm podpisu", "" },
		                { "Wystawca", null }, { "Ważny od", null }, { "Ważny do", null }, { "Podmiot", null },
		                { "Klucz publiczny", null }, { "Ty certyfikatu", null },
		                { "Punkt dystrybucji listyCRL", null }, { "Zasady certyfikatu", null },
		                { "Podstawowe warunki ograniczające", null }, { "Użycie klucza", null },
		                { "Algorytm odcisku palca", null }, { "Odcisk palca", null }, }, new String[] { "Pole",
		                        "Wartość" }) {
			// Neither column of the placeholder model can be edited; the array is indexed by
			// column, so it must have one entry per column name.
			boolean[] canEdit = new boolean[] { false, false };

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		propertiesTable.setDoubleBuffered(true);
		// A zero horizontal gap with a one-pixel vertical gap goes together with the hidden grid
		// lines below.
		propertiesTable.setIntercellSpacing(new Dimension(0, 1));
		propertiesTable.setShowHorizontalLines(false);
		propertiesTable.setShowVerticalLines(false);
		propertiesTable.setSurrendersFocusOnKeystroke(true);
		propertiesTable.getTableHeader().setReorderingAllowed(false);
		propertiesScroll.setViewportView(propertiesTable);
		java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
		gridBagConstraints18.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints18.weightx = 1.0;
		// Together with the weight 0.4 of the details area, extra height is split 60/40 between
		// the table and the details area.
		gridBagConstraints18.weighty = 0.6;
		gridBagConstraints18.insets = new Insets(10, 10, 5, 10);
		detailsPanel.add(propertiesScroll, gridBagConstraints18);
		detailsContentPanel.setBackground(UIManager.getDefaults().getColor("window"));
		detailsContentPanel.setLayout(new BorderLayout());
		detailsScroll.setBackground(UIManager.getDefaults().getColor("window"));
		detailsScroll.setBorder(null);
		detailsArea.setBackground(Color.WHITE);
		detailsArea.setColumns(20);
		detailsArea.setEditable(false);
		detailsArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
		detailsArea.setLineWrap(true);
		detailsArea.setRows(3);
		detailsArea.setWrapStyleWord(true);
		detailsArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		detailsScroll.setViewportView(detailsArea);
		detailsContentPanel.add(detailsScroll, BorderLayout.CENTER);
		java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
		gridBagConstraints19.gridx = 0;
		gridBagConstraints19.gridy = 1;
		gridBagConstraints19.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints19.weightx = 1.0;
		gridBagConstraints19.weighty = 0.4;
		gridBagConstraints19.insets = new Insets(5, 10, 10, 10);
		detailsPanel.add(detailsContentPanel, gridBagConstraints19);
		tabbedPane.addTab(bundle.getString("Szczegóły"), detailsPanel);
		pathPanel.setFocusable(false);
		pathPanel.setLayout(new GridBagLayout());
		pathCertPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("Ścieżka certyfikacji")));
		pathCertPanel.setLayout(new GridBagLayout());
		// The tree panel stays empty until populate adds the tree at its centre.
		treePanel.setBackground(SystemColor.window);
		treePanel.setFocusable(false);
		treePanel.setRequestFocusEnabled(false);
		treePanel.setLayout(new BorderLayout());

		java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
		gridBagConstraints20.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints20.weightx = 1.0;
		gridBagConstraints20.weighty = 1.0;
		gridBagConstraints20.insets = new Insets(5, 10, 5, 10);
		pathCertPanel.add(treePanel, gridBagConstraints20);
		viewCertificateButton.setText(bundle.getString("Wyświetl certfikat"));
		viewCertificateButton.setFocusPainted(false);
		viewCertificateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button starts disabled in populate, so this only runs after the tree has
				// reported a selection.
				showCertificateDialog(e);
			}
		});
		java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 1;
		gridBagConstraints21.anchor = GridBagConstraints.EAST;
		gridBagConstraints21.weightx = 1.0;
		gridBagConstraints21.insets = new Insets(5, 10, 10, 10);
		pathCertPanel.add(viewCertificateButton, gridBagConstraints21);
		java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
		gridBagConstraints22.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints22.weightx = 1.0;
		// Same 60/40 split of extra height as on the details tab, here between the path box and
		// the status area.
		gridBagConstraints22.weighty = 0.6;
		gridBagConstraints22.insets = new Insets(10, 10, 5, 10);
		pathPanel.add(pathCertPanel, gridBagConstraints22);

		pathCertPanel.getAccessibleContext().setAccessibleName(bundle.getString("certPath"));
		statusLabel.setBackground(new Color(255, 255, 255));
		statusLabel.setText(bundle.getString("Stan certyfikatu:"));
		java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
		gridBagConstraints23.gridx = 0;
		gridBagConstraints23.gridy = 1;
		gridBagConstraints23.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints23.weightx = 1.0;
		gridBagConstraints23.insets = new Insets(5, 10, 5, 10);
		pathPanel.add(statusLabel, gridBagConstraints23);
		buildPathScroll.setBackground(new Color(255, 255, 255));
		buildPathScroll.setBorder(null);
		buildPathStatusArea.setBackground(Color.WHITE);
		buildPathStatusArea.setColumns(20);
		buildPathStatusArea.setEditable(false);
		buildPathStatusArea.setFont(new Font("Arial", Font.PLAIN, 12));
		buildPathStatusArea.setLineWrap(true);
		buildPathStatusArea.setRows(3);
		// Shows the end certificate's status first; the tree's select callback later replaces it
		// with the selected node's status.
		buildPathStatusArea.setText(getBuildPathStatus());
		buildPathStatusArea.setWrapStyleWord(true);
		buildPathStatusArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		buildPathScroll.setViewportView(buildPathStatusArea);
		java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
		gridBagConstraints24.gridx = 0;
		gridBagConstraints24.gridy = 2;
		gridBagConstraints24.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints24.weightx = 1.0;
		gridBagConstraints24.weighty = 0.4;
		gridBagConstraints24.insets = new Insets(0, 10, 10, 10);
		pathPanel.add(buildPathScroll, gridBagConstraints24);
		tabbedPane.addTab(bundle.getString("Ścieżka certyfikacji"), pathPanel);
		add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.getAccessibleContext().setAccessibleName(bundle.getString("mainTab"));
		// Opens the panel on the general tab, the first one added.
		tabbedPane.setSelectedIndex(0);
	}

	/**
	 * Wyświetlenie oświadczenia wystawcy: w przeglądarce (gdy brak treści oświadczenia) albo w oknie
	 * dialogowym
	 */
	private void showIssuerStatement(ActionEvent evt) {
		// A blank notice means the button could only be enabled by a non-blank CPS URI, which
		// after populate's check is a string that parses as a URL; any failure to build it or to
		// launch the browser is only logged.
		if (StringUtils.isBlank(policyQualifierNotice)) {
			try {
				pl.pelritec.commons.lang.SystemUtils.launchBrowser(new URL(policyQualifierCpsUri));
			} catch (Exception e) {
				logger.error("", e);
			}
		} else {

			// The dialog's owner follows the window that holds this panel: a dialog, a frame, or
			// no owner when the root is neither.
			JDialog ancestor = null;
			Component componentRoot = SwingUtilities.getRoot(this);
			if (componentRoot instanceof JDialog) {
				ancestor = new JDialog((JDialog) componentRoot);
			} else if (componentRoot instanceof JFrame) {
				ancestor = new JDialog((JFrame) componentRoot);
			} else {
				ancestor = new JDialog((JDialog) null);
			}

			ancestor.setLayout(new BorderLayout());
			ancestor.setSize(new Dimension(500, 300));
			ancestor.setTitle(bundle.getString("pqInfo"));
			PolicyQualifierInfoPanel pqPanel = new PolicyQualifierInfoPanel(ancestor,
			        policyQualifierNotice, policyQualifierCpsUri);
			ancestor.add(pqPanel, BorderLayout.CENTER);
			// Being modal, setVisible below does not return until the user closes the statement
			// dialog.
			ancestor.setModal(true);
			// The dialog is placed at an offset of -25 and 50 relative to this panel, as computed
			// by getCascadeLocation.
			ancestor.setLocation(JFCUtils.getCascadeLocation(this, -25, 50));
			ancestor.setVisible(true);
		}
	}

	/**
	 * Otworzenie okna wyświetlającego zaznaczony na drzewie certyfikat
	 */
	private void showCertificateDialog(ActionEvent evt) {
		// Relies on populate having added the tree as the only child of treePanel; it is the same
		// object as certTree.
		CertificateTree tree = (CertificateTree) treePanel.getComponent(0);
		// With no node selected nothing happens; a failure to get the selected certificate or
		// build the dialog is only logged.
		if (tree.getSelectedNode() != null) {
			try {
				CertificateDialog d = null;

				// The owner is chosen the same way as in showIssuerStatement, so the nested dialog
				// stays above the window holding this panel.
				Component componentRoot = SwingUtilities.getRoot(this);
				if (componentRoot instanceof JDialog) {
					d = new CertificateDialog((JDialog) componentRoot, tree.getSelectedCertificate());
				} else if (componentRoot instanceof JFrame) {
					d = new CertificateDialog((JFrame) componentRoot, tree.getSelectedCertificate());
				} else {
					d = new CertificateDialog(tree.getSelectedCertificate());
				}
				// The dialog title is the text of the selected tree node, and it is offset 50 and
				// 50 from this panel so it does not cover the panel exactly.
				d.setTitle(tree.getSelectedNode());
				d.setModal(true);
				d.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
				d.setVisible(true);
			} catch (CertificateException ex) {
				logger.error("", ex);
			}
		}
	}

}
