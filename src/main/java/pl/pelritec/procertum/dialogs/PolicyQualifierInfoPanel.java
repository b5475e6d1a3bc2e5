/*
 * Panel that shows a certificate policy qualifier's text read-only, with a button that closes it
 * and a button that opens url in a browser. It is meant to be placed inside a JDialog passed as
 * owner, because closing casts owner to JDialog and hides it. The constructor stores the text
 * before building the components, which show it, and then swaps an empty text for the bundle's
 * noPQInfo message.
 */
package pl.pelritec.procertum.dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;

@SuppressWarnings("serial")
public class PolicyQualifierInfoPanel extends javax.swing.JPanel
{

    private javax.swing.JButton closeButton;
    private javax.swing.JButton moreInfoButton;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JTextArea textArea;

    /**
     * Must be a JDialog, otherwise the close button fails with a ClassCastException.
     */
    private java.awt.Component owner;
    private java.lang.String url;
    private String qualifierText;
    /**
     * Used only for the noPQInfo fallback; initComponents loads its own local bundle of the same
     * name for the button labels.
     */
    private java.util.ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
    private static final Logger logger = LoggerFactory.getLogger(PolicyQualifierInfoPanel.class);


    /**
     * qualifierText must be non-null, since its length is read. url can be anything; a bad value
     * only fails later, when the browser is opened.
     */
    public PolicyQualifierInfoPanel(java.awt.Component owner, String qualifierText, String url)
    {
        this.owner = owner;
        this.url = url;
        this.qualifierText = qualifierText;
        // initComponents copies qualifierText into the text area, so the fields have to be
        // assigned before this call.
        initComponents();

        if (this.qualifierText.length() == 0)
        {
            // The component is already built at this point, so the text area has to be updated
            // explicitly as well as the field.
            this.qualifierText = bundle.getString("noPQInfo");
            textArea.setText(this.qualifierText);
        }
    }

    private void initComponents()
    {
        scrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        closeButton = new javax.swing.JButton();
        moreInfoButton = new javax.swing.JButton();

        // Rows and columns only size the preferred area. Long lines wrap at word boundaries, and
        // the area is left out of keyboard focus traversal.
        textArea.setColumns(20);
        textArea.setEditable(false);
        textArea.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
        textArea.setLineWrap(true);
        textArea.setRows(5);
        textArea.setText(qualifierText);
        textArea.setWrapStyleWord(true);
        textArea.setFocusable(false);
        scrollPane.setViewportView(textArea);

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        closeButton.setText(bundle.getString("Zamknij"));
        closeButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                closeDialog(evt);
            }
        });

        moreInfoButton.setText(bundle.getString("Więcej informacji"));
        moreInfoButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                openMoreInfo(evt);
            }
        });

        // The scroll pane takes all spare space, starting at 380x272, and the two buttons sit in a
        // row below it on the right edge, at a fixed height of 23.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                .add(org.jdesktop.layout.GroupLayout.LEADING, scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                .add(layout.createSequentialGroup()
                .add(closeButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(moreInfoButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(scrollPane, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(moreInfoButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(closeButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }

    /**
     * Any failure, including a url that cannot be parsed, is only logged; the user gets no
     * message.
     */
    private void openMoreInfo(java.awt.event.ActionEvent evt)
    {
        try
        {
            SystemUtils.launchBrowser(new URL(url));
        }
        catch (Exception x)
        {
            logger.error("", x);
        }
    }

    /**
     * The owner dialog is hidden, not disposed, so it can be shown again.
     */
    private void closeDialog(java.awt.event.ActionEvent evt)
    {
        ((JDialog) owner).setVisible(false);
    }
}
