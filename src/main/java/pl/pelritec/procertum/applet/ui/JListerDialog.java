/*
 * Shows text or a file's contents read-only in a dialog by hosting one JListerPanel and passing
 * the colouring, text and file calls straight to it. The dialog is disposed both when the window
 * is closed and when the panel's close button is pressed.
 */
package pl.pelritec.procertum.applet.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JDialog;

public class JListerDialog extends JDialog {

    /**
     * Creates new form JListerDialog
     */
    public JListerDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
	initComponents();
    }

    private void initComponents() {

	jListerPanel = new pl.pelritec.procertum.applet.ui.JListerPanel();

	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	jListerPanel.addCloseButtonActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		closeDialog(evt);
	    }
	});

	getContentPane().add(jListerPanel, java.awt.BorderLayout.CENTER);

	pack();
    }

    private void closeDialog(java.awt.event.ActionEvent evt) {
	dispose();
    }

    private pl.pelritec.procertum.applet.ui.JListerPanel jListerPanel;

    /**
     * Call this before setText or setSourceFile, because the panel decides whether to re-indent
     * content as XML only at the moment the content is loaded.
     */
    public void setSyntaxColorEnabled(boolean enabled) {
	jListerPanel.setSyntaxColorEnabled(enabled);
    }

    public void setText(String content) {
	jListerPanel.setText(content);
    }

    public void setSourceFile(File source) throws FileNotFoundException, IOException {
	jListerPanel.setSourceFile(source);
    }
}
