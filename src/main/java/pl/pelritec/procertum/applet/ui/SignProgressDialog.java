/*
 * Wraps a SignProgressPanel in a dialog and forwards every call to it: the progress bar range and
 * value, the status message, the background worker, the approve button and the list of signed
 * results. The caller drives the panel through these methods. For example, it sets the worker,
 * updates the value as signing proceeds, and calls refreshButtonsState once the worker has
 * finished. Closing the window disposes the dialog.
 */
package pl.pelritec.procertum.applet.ui;

import java.awt.event.ActionListener;

import org.jdesktop.swingworker.SwingWorker;

import pl.pelritec.procertum.applet.io.SignDataContainer;

public class SignProgressDialog extends javax.swing.JDialog {

    /**
     * Creates new form SignProgressDialog
     */
	public SignProgressDialog(java.awt.Frame parent) {
		// The one-argument form always produces a modal dialog.
		this(parent, true);
	}
    public SignProgressDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        signProgressPanel1 = new pl.pelritec.procertum.applet.ui.SignProgressPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().add(signProgressPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }

	/**
	 * The panel does not watch the worker itself, so this call is what enables its buttons after
	 * the worker completes.
	 */
	public void refreshButtonsState(){
		signProgressPanel1.refreshButtonsState();
	}

	public void setWorker(SwingWorker<Boolean, Object> worker) {
		signProgressPanel1.setWorker(worker);
	}

	public void setMessage(String msg) {
		signProgressPanel1.setMessage(msg);
	}

	public void setIndeterminate(boolean state) {
		signProgressPanel1.setIndeterminate(state);
	}

	public void addApproveButtonActionListener(ActionListener listener) {
		this.signProgressPanel1.addApproveButtonActionListener(listener);
	}

	public void setApproveButtonText(String text) {
		this.signProgressPanel1.setApproveButtonText(text);
	}

	public void setMinimun(int min) {
		this.signProgressPanel1.setMinimun(min);
	}

	public void setMaximum(int max) {
		this.signProgressPanel1.setMaximum(max);
	}

	public int getMinimun() {
		return this.signProgressPanel1.getMinimun();
	}

	public int getMaximum() {
		return this.signProgressPanel1.getMaximum();
	}

	public void setValue(int value) {
		this.signProgressPanel1.setValue(value);
	}

	public int getValue() {
		return this.signProgressPanel1.getValue();
	}

	public void addSignDataContainer(SignDataContainer signDataContainer) {
		this.signProgressPanel1.addSignDataContainer(signDataContainer);
	}
	public void clear(){
		this.signProgressPanel1.clear();
	}

	/**
	 * Returns whatever the panel's table model yields for its current rows.
	 */
	public SignDataContainer[] getSignDataContainer() {
		return this.signProgressPanel1.getSignDataContainer();
	}
    private pl.pelritec.procertum.applet.ui.SignProgressPanel signProgressPanel1;
}
