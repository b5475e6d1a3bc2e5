/*
 * Shows the progress of a signing job run by a SwingWorker, with a message line, a table of signed
 * results, a progress bar and a row of buttons. Results are appended to a
 * SignDataContainerTableModel, and the selected row can be opened in a SignatureDialog or saved to
 * a file. refreshButtonsState ties the state together. It enables showing and saving only after
 * the worker has finished with a true result and a row is selected, and it enables the approve
 * button once the worker is done or cancelled. Nothing here listens to the worker, so the owner
 * must call refreshButtonsState after the worker ends.
 */
package pl.pelritec.procertum.applet.ui;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.applet.io.SignDataContainer;
import pl.pelritec.procertum.applet.io.SignDataContainerTableModel;
import pl.pelritec.procertum.dialogs.SignatureDialog;

public class SignProgressPanel extends javax.swing.JPanel {
    /**
     * Logs failures while refreshing buttons, previewing a signature or saving one.
     */
    private static Logger log = LoggerFactory.getLogger(SignProgressPanel.class);

	/**
	 * Null until setWorker is called; while it is null, every button stays disabled.
	 */
	private SwingWorker<Boolean, Object> worker;
	/**
	 * Backs signTable; rows are added with addSignDataContainer and read back by row index in the
	 * button handlers.
	 */
	private SignDataContainerTableModel signTableModel = new SignDataContainerTableModel();
	/**
	 * Supplies the error text shown when a signature preview fails.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/applet/ui/Bundle");

    /** Creates new form SignProgressPanel */
    public SignProgressPanel() {
        initComponents();
		// Runs after initComponents because it touches the buttons; with no worker yet, it
		// disables all three.
		refreshButtonsState();
    }
	public void setWorker(SwingWorker<Boolean, Object> worker) {
		this.worker = worker;
		refreshButtonsState();
	}
	public void setMessage(String msg) {
		messageTextField.setText(msg);
	}

	public void refreshButtonsState() {
		try {
			// get is reached only once isDone is true, so it returns at once instead of blocking
			// the event thread. A worker that threw or was cancelled makes get throw, and a null
			// result fails on unboxing.
			if (this.worker != null && this.worker.isDone() && worker.get()) {
				if (signTable.getSelectedRow() >= 0) {
					showSignButton.setEnabled(true);
					saveSignButton.setEnabled(true);
				} else {
					showSignButton.setEnabled(false);
					saveSignButton.setEnabled(false);
				}
			} else {
				showSignButton.setEnabled(false);
				saveSignButton.setEnabled(false);
			}
		} catch (Exception e) {
			// On such an exception the show and save buttons keep whatever state they had before,
			// and the approve check below still runs.
			log.error("", e);
		}
		// The approve button depends only on the worker having ended, whatever its result, so it
		// also becomes usable after a failure or cancellation.
		if (this.worker != null && (this.worker.isDone() || this.worker.isCancelled())) {
			approveButton.setEnabled(true);
		} else {
			approveButton.setEnabled(false);
		}
	}

	public void setIndeterminate(boolean state) {
		signingProgressBar.setIndeterminate(state);
	}

	public void addApproveButtonActionListener(ActionListener listener) {
		approveButton.addActionListener(listener);
	}

	public void setApproveButtonText(String text) {
		approveButton.setText(text);
	}

	public void setMinimun(int min) {
		signingProgressBar.setMinimum(min);
	}

	public void setMaximum(int max) {
		signingProgressBar.setMaximum(max);
	}

	public int getMinimun() {
		return signingProgressBar.getMinimum();
	}

	public int getMaximum() {
		return signingProgressBar.getMaximum();
	}

	public void setValue(int value) {
		signingProgressBar.setValue(value);
	}

	public int getValue() {
		return signingProgressBar.getValue();
	}

	public void addSignDataContainer(SignDataContainer signDataContainer) {
		signTableModel.addSignDataContainer(signDataContainer);
		// Adding a row does not change the selection, but the refresh keeps the button states in
		// step with the worker.
		refreshButtonsState();
	}

	public void clear() {
		signTableModel.clear();
		refreshButtonsState();
	}

	public SignDataContainer[] getSignDataContainer() {
		return signTableModel.toArray();
	}
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jSeparator1 = new javax.swing.JSeparator();
        jPanel1 = new javax.swing.JPanel();
        showSignButton = new javax.swing.JButton();
        approveButton = new javax.swing.JButton();
        saveSignButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        signTable = new javax.swing.JTable();
        signingProgressBar = new javax.swing.JProgressBar();
        messageTextField = new javax.swing.JTextField();

        setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        add(jSeparator1, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/applet/ui/Bundle"); // NOI18N
        showSignButton.setText(bundle.getString("SignProgressPanel.showSignButton.text")); // NOI18N
        showSignButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showSignButtonActionPerformed(evt);
            }
        });
        // Default constraints put the show button in the first column of the button bar, to the
        // left of save in column 1.
        java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
        gridBagConstraints_1.insets = new java.awt.Insets(10, 10, 10, 5);
        jPanel1.add(showSignButton, gridBagConstraints_1);

        approveButton.setText(bundle.getString("SignProgressPanel.approveButton.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
        gridBagConstraints_2.gridx = 3;
        gridBagConstraints_2.gridy = 0;
        gridBagConstraints_2.insets = new java.awt.Insets(10, 5, 10, 10);
        jPanel1.add(approveButton, gridBagConstraints_2);

        saveSignButton.setText(bundle.getString("SignProgressPanel.saveSignButton.text")); // NOI18N
        saveSignButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveSignButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
        gridBagConstraints_3.gridx = 1;
        gridBagConstraints_3.gridy = 0;
        gridBagConstraints_3.insets = new java.awt.Insets(10, 0, 10, 5);
        jPanel1.add(saveSignButton, gridBagConstraints_3);

        // jPanel2 is an empty spacer with a minimum size of 221 by 23 pixels and no upper bound.
        // With weightx 1.0 in column 2, it takes the spare width and pushes the approve button in
        // column 3 to the right edge.
        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 221, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 23, Short.MAX_VALUE)
        );
        java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
        gridBagConstraints_4.gridx = 2;
        gridBagConstraints_4.gridy = 0;
        gridBagConstraints_4.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_4.weightx = 1.0;
        gridBagConstraints_4.insets = new java.awt.Insets(10, 0, 10, 0);
        jPanel1.add(jPanel2, gridBagConstraints_4);

        java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
        gridBagConstraints_5.gridx = 0;
        gridBagConstraints_5.gridy = 2;
        gridBagConstraints_5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_5.weightx = 1.0;
        add(jPanel1, gridBagConstraints_5);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        signTable.setModel(signTableModel);
        signTable.setFillsViewportHeight(true);
        signTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        signTable.setShowHorizontalLines(false);
        signTable.setShowVerticalLines(false);
        // Single selection means getSelectedRow names the one row the show and save handlers act
        // on.
        signTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        signTable.setDefaultRenderer(Object.class, new pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer());
        // Only mouse presses on the table trigger a button refresh; selection changes made with
        // the keyboard do not pass through here.
        signTable.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                signTableMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(signTable);

        java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
        gridBagConstraints_6.gridx = 0;
        gridBagConstraints_6.gridy = 1;
        gridBagConstraints_6.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_6.weightx = 1.0;
        gridBagConstraints_6.weighty = 1.0;
        gridBagConstraints_6.insets = new java.awt.Insets(0, 10, 5, 10);
        jPanel3.add(jScrollPane1, gridBagConstraints_6);

        // With string painting on and an empty string, the bar draws no text instead of its
        // default percentage.
        signingProgressBar.setString("");
        signingProgressBar.setStringPainted(true);
        java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
        gridBagConstraints_7.gridx = 0;
        gridBagConstraints_7.gridy = 2;
        gridBagConstraints_7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_7.weightx = 1.0;
        gridBagConstraints_7.insets = new java.awt.Insets(0, 10, 10, 10);
        jPanel3.add(signingProgressBar, gridBagConstraints_7);

        // Giving the read-only field the panel's background makes it look like a label while its
        // text stays selectable.
        messageTextField.setBackground(jPanel3.getBackground());
        messageTextField.setEditable(false);
        java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
        gridBagConstraints_8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints_8.weightx = 1.0;
        gridBagConstraints_8.insets = new java.awt.Insets(10, 10, 5, 10);
        jPanel3.add(messageTextField, gridBagConstraints_8);

        java.awt.GridBagConstraints gridBagConstraints_9 = new java.awt.GridBagConstraints();
        gridBagConstraints_9.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_9.weightx = 1.0;
        gridBagConstraints_9.weighty = 1.0;
        add(jPanel3, gridBagConstraints_9);
    }

    private void showSignButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int row = signTable.getSelectedRow();
		// Without a selected row there is nothing to show, so the handler returns before the try
		// and skips the refresh.
		if (row < 0) {
			return;
		}
		SignDataContainer dataContainer = signTableModel.getSignDataContainer(row);
		try {
			// The preview has no owner frame and is centred on the screen. It reads the signature
			// from the container's stream and is labelled with the signed document's file name.
			SignatureDialog dialog = new SignatureDialog((Frame) null, dataContainer.getSignInputStream());
			dialog.setSignedDocumentFileName(dataContainer.getDataFileName());
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		} catch (Exception ex) {
			log.error("Wystapi\u0142 b\u0142\u0105d podczas podgl\u0105du podpisu", ex);
			FaultUtils.showFault(bundle.getString("SignerApplet.showPanel.SingProgresPanel.showSign.error"), ex);
			return;
		} finally {
			// Runs on every path, including the return inside the catch, so the buttons are
			// re-evaluated after each preview attempt.
			refreshButtonsState();
		}
    }

    private void saveSignButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int row = signTable.getSelectedRow();
		if (row < 0) {
			return;
		}
		SignDataContainer dataContainer = signTableModel.getSignDataContainer(row);
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		// An empty parent makes File resolve the signature's file name against a system-dependent
		// default directory, so the chooser opens with that name suggested.
		chooser.setSelectedFile(new File("", dataContainer.getSignFileName()));
		// The chooser is owned by this panel's root window; any answer other than APPROVE_OPTION,
		// such as cancelling, writes nothing.
		int ans = chooser.showSaveDialog(SwingUtilities.getRoot(this));
		if (ans == JFileChooser.APPROVE_OPTION) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(chooser.getSelectedFile());
				IOUtils.copy(dataContainer.getSignInputStream(), fos);
			} catch (IOException ex) {
				// Write failures are logged and shown to the user; a partially written file is
				// removed.
				log.error("", ex);
				// fos is null when the target file could not be opened, and then nothing is
				// deleted; only a file that was created and then failed during copying is removed.
				if (fos != null) {
					IOUtils.closeQuietly(fos);
					chooser.getSelectedFile().delete();
				}
				FaultUtils.showFault("Wystapi\u0142 b\u0142\u0105d podczas zapisu podpisu", ex);
			} finally {
				// closeQuietly tolerates null and a stream already closed in the catch, so this
				// call is harmless on every path.
				IOUtils.closeQuietly(fos);
			}
		}
		// Buttons are refreshed after a cancelled save as well as after a completed one.
		refreshButtonsState();
    }

    private void signTableMousePressed(java.awt.event.MouseEvent evt) {
        refreshButtonsState();
    }


    private javax.swing.JButton approveButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JTextField messageTextField;
    private javax.swing.JButton saveSignButton;
    private javax.swing.JButton showSignButton;
    private javax.swing.JTable signTable;
    private javax.swing.JProgressBar signingProgressBar;
}
