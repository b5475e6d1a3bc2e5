/*
 * Shows the certification path of one X.509 certificate as a Swing tree whose nodes cannot be
 * collapsed. setCert asks the certificate store manager for the path. On success it builds one
 * nested chain of nodes; if path building fails it builds a single node. Each node carries an icon
 * and a status text from the message bundle. The selection listener records the selected node and
 * certificate and notifies a callback. The status getters read node descriptions from the last row
 * or the selection, and a recorded build error suppresses the callback.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.CertificateInfoHelpers;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class CertificateTree extends JPanel implements TreeSelectionListener {

    private static final Logger logger = LoggerFactory.getLogger(CertificateTree.class);
    /**
     * Notified from valueChanged; may be null, in which case selection only updates the selected
     * fields.
     */
    private CertSelectionCallback selectionCallback;
    protected JTree tree;
    private CertificationPath certificationPath;
    /**
     * Exception from the last failed path build, or null; while set, status texts report it and
     * the selection callback is skipped.
     */
    private Exception buildPathError = null;
    /**
     * Icons are static and loaded once by the static initializer, so all instances share them.
     */
    private static Icon warningIcon = null;
    private static Icon errorIcon = null;
    private static Icon certIcon = null;
    private static Icon qualifiedCertIcon = null;
    private String selectedNode;
    private X509Certificate selectedCertificate;
    /**
     * Certificate last passed to setCert; valueChanged compares the selected certificate against
     * it.
     */
    private X509Certificate certificate;
    private ResourceBundle messages;

    static {
        loadIcons();
    }

    public CertificateTree(X509Certificate cert, CertSelectionCallback selectionCallback) {
        super(new BorderLayout());
        messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        this.selectionCallback = selectionCallback;
        setCert(cert);
    }

    private JTree createTree(CertificateTreeNode cti) {
        JTree tree = new JTree(cti);
        // A toggle count of -1 never equals a real click count, so double-clicks neither expand
        // nor collapse nodes.
        tree.setToggleClickCount(-1);
        DefaultTreeSelectionModel selModel = new DefaultTreeSelectionModel();
        selModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(selModel);
        // nodes can never be collapsed
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

            public void treeWillCollapse(TreeExpansionEvent ev) throws ExpandVetoException {
                throw new ExpandVetoException(ev);
            }

            public void treeWillExpand(TreeExpansionEvent ev) throws ExpandVetoException {
            }
        });
        tree.addTreeSelectionListener(this);
        tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        tree.setRootVisible(false);
        tree.setFocusable(false);
        // getRowCount grows as rows expand, so each pass reveals the next nested certificate; a
        // three-certificate chain ends with rows 0, 1 and 2 all expanded.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        // Draws the icon stored on each CertificateTreeNode.
        tree.setCellRenderer(new IconTreeCellRenderer());
        tree.setShowsRootHandles(false);
        return tree;
    }

    private static void loadIcons() {
        warningIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_warning_mini.png");
        errorIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_error_mini.png");
        certIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
        qualifiedCertIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
    }

    public void setCert(X509Certificate cert) {
        this.certificate = cert;
        Icon rootIcon;
        CertificateTreeNode rootNode = null;
        // Removes the previous scroll pane so the rebuilt tree replaces it instead of sitting
        // beside it.
        if (tree != null) {
            this.removeAll();
        }
        if (certificate != null) {
            try {
                // Both are reset first, so nothing from an earlier call carries over.
                certificationPath = null;
                this.buildPathError = null;
                UniCertificateStoreManager certMan = UniCertificateStoreManagerFactory.getInstance();
                certificationPath = certMan.getCertificationPath(certificate);
            } catch (Exception ex) {
                logger.error("Błąd podczas budowania ścieżki certyfikacji", ex);
                this.buildPathError = ex;
            }

            boolean valid = CertificateInfoHelpers.certDateValid(cert);

            // These icons are used only when no path was built: a certificate failing
            // certDateValid gets the error icon, otherwise the warning icon.
            if (!valid) {
                rootIcon = errorIcon;
            } else {
                rootIcon = warningIcon;
            }

            // Without a path the tree holds the certificate alone; issuerValid is passed as false,
            // so a date-valid certificate with no build error reads as issuerCertBad.
            if (certificationPath == null) {
                String status = getStatusText(valid, false, buildPathError);
                rootNode = createCertNode(certificate, rootIcon, status);
            } else {
                rootNode = createPathNode(certificationPath);
            }
        }

        // With a null certificate rootNode stays null and the tree is still built on it.
        tree = createTree(rootNode);
        JScrollPane scPane = new JScrollPane(tree);
        add(scPane, BorderLayout.CENTER);
        revalidate();
        repaint();

    }

    public Exception getBuildPathError() {
        return buildPathError;
    }

    public String getSelectedNode() {
        return selectedNode;
    }

    public X509Certificate getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * Builds a chain, not siblings: walking the path vector from its last element down to index 0,
     * each certificate's node is added under the previous one, so path.get(0) ends as the deepest
     * node under the hidden "Path" root.
     */
    private CertificateTreeNode createPathNode(CertificationPath cp) {
        CertificateTreeNode root = new CertificateTreeNode("Path");
        CertificateTreeNode parent = root;

        if (cp != null) {

            Vector path = cp.getPath();

            boolean first = true;

            int counter = 1;

            String nonEditableSpace = null;

            for (int index = path.size() - 1; index > -1; index--) {
                X509Certificate curr = (X509Certificate) path.get(index);
                boolean valid = CertificateInfoHelpers.certDateValid(curr);
                Icon icon;
                if (first == false) {
                    icon = warningIcon;
                } else {
                    if (!valid) {
                        icon = errorIcon;
                    } else {
                        boolean qualified = false;
                        UniCertificateStoreManager certMan = UniCertificateStoreManagerFactory.getInstance();
                        try {
                            // The flag comes from the path of the displayed certificate, not of
                            // curr, so each node reaching this branch gets the same result; a
                            // PKIException leaves it false.
                            qualified = certMan.getCertificationPath(certificate).isQualified();
                        } catch (PKIException e) {
                        }
                        if (qualified) {
                            icon = qualifiedCertIcon;
                        } else {
                            icon = certIcon;
                        }

                    }
                }
                // addCertNode returns the new node, which becomes the parent of the next
                // certificate.
                parent = addCertNode(curr, parent, icon, getStatusText(valid, first, buildPathError));
            }


        }
        return root;
    }

    /**
     * Returns the first match in a fixed order: build error with its message on a second line,
     * then bad date, then bad issuer, else success. For example, dateOk true and issuerValid false
     * with no build error gives issuerCertBad.
     */
    private String getStatusText(boolean dateOk, boolean issuerValid, Exception buildError) {
        if (getBuildPathError() != null) {
            return messages.getString("buildPathError") + "\n" + getBuildPathError().getMessage();
        } else if (dateOk == false) {
            return messages.getString("certBad");
        } else if (issuerValid == false) {
            return messages.getString("issuerCertBad");
        } else {
            return messages.getString("buildPathSuccess");
        }
    }

    /**
     * Labels the node with the subject's friendly name, attaches it under parent and returns it so
     * the caller can nest further nodes.
     */
    private CertificateTreeNode addCertNode(X509Certificate cert, CertificateTreeNode parent, Icon icon, String description) {
        String name = CertificateInfoUtil.getSubjectFriendlyName(cert);

        CertificateTreeNode cti = new CertificateTreeNode(name);
        cti.setIcon(icon);
        cti.setDescription(description);
        parent.add(cti);
        return cti;
    }

    /**
     * Wraps a lone certificate in a hidden "Path" root, the same shape createPathNode returns.
     */
    private CertificateTreeNode createCertNode(X509Certificate cert, Icon icon, String description) {
        CertificateTreeNode root = new CertificateTreeNode("Path");
        String certName = CertificateInfoUtil.getSubjectFriendlyName(cert);
        CertificateTreeNode cti = new CertificateTreeNode(certName);
        cti.setIcon(icon);
        cti.setDescription(description);
        root.add(cti);
        return root;
    }

    /**
     * select() fires on each selection while no build error is recorded, and deselect() follows
     * when the selected certificate is the displayed one.
     */
    public void valueChanged(TreeSelectionEvent event) {
        if (tree.getLastSelectedPathComponent() != null) {
            if (selectionCallback != null && buildPathError == null) {
                selectionCallback.select();
            }
            selectedNode = tree.getLastSelectedPathComponent().toString();


            // getDepth is the height of the subtree below the node, not its level; in a single
            // chain that equals its index in the path vector. With three certificates the top node
            // has depth 2 and maps to get(2), and the deepest node has depth 0 and maps to get(0).
            int depth = ((CertificateTreeNode) tree.getLastSelectedPathComponent()).getDepth();
            // Without a path, selectedCertificate keeps its previous value.
            if (certificationPath != null) {
                selectedCertificate = certificationPath.getPath().get(depth);
            }
            if (selectionCallback != null && buildPathError == null && selectedCertificate.equals(certificate)) {
                selectionCallback.deselect();
            }

        }
    }

    public String getEndCertStatusString() {
        String description = null;
        // Returns null when the tree shows no rows.
        if (tree.getRowCount() == 0) {
            return description;
        }
        // With every row expanded, the last row is the deepest node: the lone certificate's node,
        // or the node for path.get(0) in the chain case.
        CertificateTreeNode node = (CertificateTreeNode) tree.getPathForRow(tree.getRowCount() - 1).getLastPathComponent();
        description = node.getDescription();
        return description;
    }

    public String getSelectedCertStatusString() {
        String description = null;

        if (tree.getRowCount() == 0) {
            return description;
        }

        // Returns null if rows exist but nothing is selected, since getSelectionPath then returns null.
        if (tree.getSelectionPath() == null) {
            return description;
        }
        CertificateTreeNode node = (CertificateTreeNode) tree.getSelectionPath().getLastPathComponent();
        description = node.getDescription();
        return description;
    }

    /**
     * Receives notifications from valueChanged; within one event select() always comes before
     * deselect().
     */
    public interface CertSelectionCallback {

        public void select();

        public void deselect();
    }
}
