/*
 * Modal dialog that parses signed data from a DER stream into a SignaturePanel and shows it above
 * an OK button. If parsing fails with an IOException or a PKIException, the half-built dialog is
 * disposed and the cause is rethrown wrapped in an IllegalArgumentException, so every constructed
 * instance holds a panel. The Frame-parent and Dialog-parent constructors register different
 * Escape-key actions. The OK handler hands the close to SwingUtilities.fireWindowClosingEvent, and
 * DISPOSE_ON_CLOSE is set on the dialog.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

@SuppressWarnings("serial")
public class SignatureDialog extends JDialog
{
    private static final Logger logger = LoggerFactory.getLogger(SignatureDialog.class);
    private JButton okButton;
    private JPanel contentPanel;
    private SignaturePanel signaturePanel;


    /**
     * Runs once, when the class is loaded, and sets log4j.configuration only if nothing has set it
     * yet.
     */
    static
    {
        if (System.getProperty("log4j.configuration", null) == null)
        {
            System.setProperty("log4j.configuration", "log4j.properties");
        }
    }


    public SignatureDialog(final InputStream isDer)
    {
        // The cast picks the Frame overload, so the dialog is modal with no owner.
        this((Frame) null, isDer, -1);
    }


    public SignatureDialog(final Frame parent, final InputStream isDer)
    {
        this(parent, isDer, -1);
    }


    @Deprecated
    public SignatureDialog(final Frame parent, final InputStream isDer, final int language)
    {
        super(parent, true);
        // initComponents has to run first, because it creates contentPanel, which the signature
        // panel is added to.
        initComponents();

        // When parsing fails, the dialog is released and the error goes to the caller.
        try
        {
            signaturePanel = new SignaturePanel(isDer);
            contentPanel.add(signaturePanel);
        }
        catch (java.io.IOException e)
        {
            logger.error("", e);
            dispose();
            throw new IllegalArgumentException(e);
        }
        catch (PKIException e)
        {
            logger.error("", e);
            dispose();
            throw new IllegalArgumentException(e);
        }

        // This Frame-parent path installs installDisposeWindowOnEscapeKeyAction, while the
        // Dialog-parent constructor installs installFireWindowClosingEventOnEscapeKeyAction.
        SwingUtilities.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);

        // Packing again after the panel is added sizes the dialog around it.
        this.pack();
    }


    public SignatureDialog(final Dialog parent, final InputStream isDer)
    {
        this(parent, isDer, -1);
    }


    @Deprecated
    public SignatureDialog(final Dialog parent, final InputStream isDer, final int language)
    {
        super(parent, true);
        initComponents();

        try
        {
            signaturePanel = new SignaturePanel(isDer);
            contentPanel.add(signaturePanel);
        }
        catch (java.io.IOException e)
        {
            logger.error("", e);
            dispose();
            throw new IllegalArgumentException(e);
        }
        catch (PKIException e)
        {
            logger.error("", e);
            dispose();
            throw new IllegalArgumentException(e);
        }

        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this.rootPane, this);

        this.pack();
    }


    private void initComponents()
    {
        contentPanel = new JPanel();
        okButton = new JButton();

        // A window-closing request disposes the dialog instead of hiding it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        setTitle(bundle.getString("signedData"));

        getContentPane().setLayout(new GridBagLayout());

        // The content panel starts at 450x500; its fill and weights of 1.0 let it grow with the
        // dialog.
        contentPanel.setMinimumSize(new Dimension(450, 500));
        contentPanel.setPreferredSize(new Dimension(450, 500));
        contentPanel.setLayout(new BorderLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // These insets and the button's top inset of 5 together leave 10 pixels between the panel
        // and the OK button, and 10 pixels around the outer edges.
        c.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(contentPanel, c);

        okButton.setText(bundle.getString("OK"));
        okButton.setMaximumSize(new Dimension(100, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setPreferredSize(new Dimension(75, 23));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onOkClicked(evt);
            }
        });

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        // The OK button sits in row 1, pinned to the right; its weighty of 0 means it takes no
        // extra height.
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 1;
        constraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(okButton, constraints);

        // This first pack happens before the signature panel exists; the constructors pack again
        // once it has been added.
        pack();
    }


    private void onOkClicked(ActionEvent evt)
    {
        SwingUtilities.fireWindowClosingEvent(this);
    }



    /**
     * Safe to call on any constructed dialog, because a constructor that fails to create
     * signaturePanel throws instead of returning.
     */
    public void setSignedDocumentFileName(String fileName)
    {
        signaturePanel.setSignedDocumentFileName(fileName);
    }


    public void setSignedDocument(byte[] content)
    {
        signaturePanel.setSignedDocument(content);
    }
}
