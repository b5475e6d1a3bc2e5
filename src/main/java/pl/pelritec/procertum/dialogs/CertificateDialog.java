package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import pl.pelritec.util.SwingUtilities;

/**
 * Dialog that shows one certificate in a CertificatePanel, with a Close button. It is not modal
 * unless the caller makes it so, and it disposes itself on close.
 */
@SuppressWarnings("serial")
public class CertificateDialog extends JDialog
{
    private JPanel contentPanel;
    private JButton closeButton;
    private CertificatePanel certificatePanel;


    public CertificateDialog(X509Certificate certificate) throws CertificateException
    {
        this((JFrame) null, certificate);
    }


    public CertificateDialog(JFrame parent, X509Certificate certificate) throws CertificateException
    {
        super(parent);
        init(certificate);
        // Escape disposes the dialog directly when the owner is a frame.
        SwingUtilities.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
        this.pack();
    }


    public CertificateDialog(JDialog parent, X509Certificate certificate) throws CertificateException
    {
        super(parent);
        init(certificate);
        // With a dialog owner, Escape goes through the window-closing event like the Close button.
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);
        this.pack();
    }


    /**
     * The panel is built first, so a certificate that cannot be read fails the constructor before
     * any component is added.
     */
    private void init(X509Certificate certificate) throws CertificateException
    {
        certificatePanel = new CertificatePanel(certificate);
        initComponents();
        contentPanel.add(certificatePanel, BorderLayout.CENTER);
    }


    private void initComponents()
    {
        contentPanel = new JPanel();
        closeButton = new JButton();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(bundle.getString("Informacje o certyfikacie"));

        getContentPane().setLayout(new GridBagLayout());

        contentPanel.setMinimumSize(new Dimension(400, 450));
        contentPanel.setPreferredSize(new Dimension(450, 500));
        contentPanel.setLayout(new BorderLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(contentPanel, c);

        closeButton.setText(bundle.getString("Zamknij"));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                SwingUtilities.fireWindowClosingEvent(CertificateDialog.this);
            }
        });

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 1;
        constraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(closeButton, constraints);

        getRootPane().setDefaultButton(closeButton);
    }
}
