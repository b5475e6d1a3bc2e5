/*
 * Reads a whole signature into memory, parses it with the XAdES or the CMS factory, and shows the
 * resulting SignatureInfo entries in a SignatureTree. The tree reports every selection change
 * through a callback, and showSigner fills the signer box from the selected certificate, or resets
 * it to dashes when the selection is not exactly one signature. updateDocumentLabel recomputes the
 * document line each time the file name or the content is set. The constructor resets the signer
 * box before asking the tree to select its first signature.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Panel that shows the signatures of a DER-encoded CMS or a XAdES signature: a tree of signatures
 * with their countersignatures, the signer of the selected one with a button that opens the
 * certificate, and the signed document.
 */
@SuppressWarnings("serial")
public class SignaturePanel extends JPanel
{
    private static final Logger logger = LoggerFactory.getLogger(SignaturePanel.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    /**
     * Day precision only: the validity is shown as a start and an end date, without times.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private SignatureTree signatureTree;
    private JLabel subjectValueLabel;
    private JLabel issuerValueLabel;
    private JLabel validityValueLabel;
    private JLabel documentValueLabel;
    private JButton viewCertificateButton;

    /**
     * Both may stay null; updateDocumentLabel prefers the file name over the content.
     */
    private String signedDocumentFileName = null;
    private byte[] signedDocument = null;


    /**
     * Reads the signatures from the stream, which the caller closes: XAdES when the data start with
     * '<', CMS otherwise. Parse errors come out of the constructor, so no panel is made for data
     * that is not a signature.
     */
    public SignaturePanel(InputStream isDer) throws IOException, PKIException
    {
        // The whole stream is buffered, so its first byte can be checked and the data then parsed
        // from the start.
        byte[] signature = IOUtils.toByteArray(isDer);
        // Example: data starting "<?xml" go to the XAdES factory; data starting with a DER byte
        // such as 0x30 go to the CMS factory, and so does empty input.
        List<SignatureInfo> signatures = signature.length > 0 && signature[0] == '<'
                ? UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(signature))
                : UniETSIFactory.getInstance().getSignatures(new ByteArrayInputStream(signature));
        initComponents(signatures);
        // Sets the dashes and disables the button up front, so the box is filled even if the tree
        // selects nothing.
        showSigner(null);
        // Without this the document label would start empty; it shows "-" until a name or content
        // is set.
        updateDocumentLabel();
        signatureTree.selectFirstSignature();
    }


    /**
     * Name of the signed document, shown under the signatures.
     */
    public void setSignedDocumentFileName(String fileName)
    {
        this.signedDocumentFileName = fileName;
        updateDocumentLabel();
    }


    /**
     * Content of the signed document; while no file name is set, its size is shown instead.
     */
    public void setSignedDocument(byte[] content)
    {
        this.signedDocument = content;
        updateDocumentLabel();
    }


    private void updateDocumentLabel()
    {
        // An empty name counts as absent, so the size or "-" is shown instead.
        if (signedDocumentFileName != null && signedDocumentFileName.length() > 0)
        {
            documentValueLabel.setText(signedDocumentFileName);
        }
        else if (signedDocument != null)
        {
            // signedDocumentSize is a format pattern that takes the content length in bytes.
            documentValueLabel.setText(String.format(bundle.getString("signedDocumentSize"), Integer.valueOf(signedDocument.length)));
        }
        else
        {
            documentValueLabel.setText("-");
        }
    }


    private X509Certificate getSelectedCertificate()
    {
        return signatureTree.getSelectedCertificate();
    }


    private void showSigner(X509Certificate certificate)
    {
        // Null covers both no selection and a multi-selection, since the tree callback passes null
        // unless exactly one signature is chosen.
        if (certificate == null)
        {
            subjectValueLabel.setText("-");
            issuerValueLabel.setText("-");
            validityValueLabel.setText("-");
            viewCertificateButton.setEnabled(false);
            return;
        }
        subjectValueLabel.setText(CertificateInfoUtil.getSubjectFriendlyName(certificate));
        issuerValueLabel.setText(CertificateInfoUtil.getIssuerFriendlyName(certificate));
        // Start and end share one line, joined by the bundle's "do" text; the colour is set again
        // for each certificate, taken from the subject label when valid, so red from an earlier
        // signer does not stay.
        validityValueLabel.setText(dateFormat.format(certificate.getNotBefore()) + " " + bundle.getString("do") + " "
                + dateFormat.format(certificate.getNotAfter()));
        // An expired or not yet valid certificate is shown in red.
        validityValueLabel.setForeground(CertificateInfoHelpers.certDateValid(certificate) ? subjectValueLabel.getForeground() : Color.RED);
        viewCertificateButton.setEnabled(true);
    }


    /**
     * Opens the selected signer's certificate, owned by the window that holds this panel.
     */
    private void showCertificateDialog()
    {
        X509Certificate certificate = getSelectedCertificate();
        if (certificate == null)
        {
            return;
        }
        try
        {
            CertificateDialog d;
            // The dialog is owned by the top-level window that holds the panel; a panel not inside
            // a JDialog or JFrame gets a dialog with no owner.
            Component componentRoot = SwingUtilities.getRoot(this);
            if (componentRoot instanceof JDialog)
            {
                d = new CertificateDialog((JDialog) componentRoot, certificate);
            }
            else if (componentRoot instanceof JFrame)
            {
                d = new CertificateDialog((JFrame) componentRoot, certificate);
            }
            else
            {
                d = new CertificateDialog(certificate);
            }
            d.setModal(true);
            d.setLocation(JFCUtils.getCascadeLocation(this, 50, 50));
            d.setVisible(true);
        }
        catch (CertificateException e)
        {
            // The failure is only logged; no message is shown to the user here.
            logger.error("", e);
        }
    }


    private void initComponents(List<SignatureInfo> signatures)
    {
        setLayout(new GridBagLayout());

        JLabel signaturesLabel = new JLabel(bundle.getString("signatures"));
        signaturesLabel.setFont(signaturesLabel.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 5, 0);
        add(signaturesLabel, c);

        // The callback gets the current selection; exactly one signature shows its signer, and any
        // other count clears the box.
        signatureTree = new SignatureTree(signatures, new SignatureTree.SignatureSelectionCallback()
        {
            public void handle(List<SignatureInfo> selection)
            {
                showSigner(selection.size() == 1 ? selection.get(0).getCertificate() : null);
            }
        });
        // The lowered bevel frames the tree, and BorderLayout.CENTER lets the tree fill it.
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        treePanel.add(signatureTree, BorderLayout.CENTER);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        // Only the tree row takes extra height, so the signer and document rows keep their
        // preferred height when the panel grows.
        c.weighty = 1.0;
        add(treePanel, c);

        JPanel signerPanel = new JPanel(new GridBagLayout());
        signerPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("signer")));
        subjectValueLabel = new JLabel();
        issuerValueLabel = new JLabel();
        validityValueLabel = new JLabel();
        addRow(signerPanel, 0, bundle.getString("issuedFor") + ":", subjectValueLabel);
        addRow(signerPanel, 1, bundle.getString("issuedBy") + ":", issuerValueLabel);
        addRow(signerPanel, 2, bundle.getString("Ważny od") + ":", validityValueLabel);

        viewCertificateButton = new JButton(bundle.getString("Wyświetl certfikat"));
        viewCertificateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCertificateDialog();
            }
        });
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        // Spans both columns and is anchored to the right, below the three signer rows.
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);
        signerPanel.add(viewCertificateButton, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(10, 0, 0, 0);
        add(signerPanel, c);

        JPanel documentPanel = new JPanel(new GridBagLayout());
        documentValueLabel = new JLabel();
        addRow(documentPanel, 0, bundle.getString("signedDocument"), documentValueLabel);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(10, 0, 0, 0);
        add(documentPanel, c);
    }


    /**
     * Creates a bold title label from the text in column 0 and puts the given value label in
     * column 1; only the value column takes extra width.
     */
    private static void addRow(JPanel panel, int row, String title, JLabel value)
    {
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 5, 2, 5);
        panel.add(titleLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.insets = new Insets(2, 0, 2, 5);
        panel.add(value, c);
    }
}
