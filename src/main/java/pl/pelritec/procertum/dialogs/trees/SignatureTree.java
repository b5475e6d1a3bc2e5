/*
 * Shows a list of signatures as a tree with a hidden root. Each signature is a top-level node, and
 * its countersignatures are nested beneath it, recursively, with a counter icon. setSignatures
 * rebuilds the whole tree but reuses one selection model, so the selection mode survives rebuilds.
 * On each selection change, valueChanged refills the selected signature and certificate lists
 * under a lock and passes a copy to the callback.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.BorderLayout;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

public class SignatureTree extends JPanel implements TreeSelectionListener {

	private static final Logger		logger						= LoggerFactory.getLogger(SignatureTree.class);

	/**
	 * Last list passed to setSignatures; a null list yields a tree with only the hidden root.
	 */
	private List<SignatureInfo>		signatures;

	/**
	 * Its monitor also guards selectedCertificates; both are refilled on each selection change,
	 * and getSelectedSignatures copies them out.
	 */
	final private List<SignatureInfo> selectedSignatures = new ArrayList<SignatureInfo>();

	private List<X509Certificate>	selectedCertificates			= new ArrayList<X509Certificate>();

	private JTree					tree;
	private SignatureSelectionCallback	callback;
	private static Icon				certIcon					= null;
	private static Icon				qualifiedCertIcon			= null;
	private static Icon				counterIcon					= null;

	/**
	 * Kept for the panel's lifetime and reattached to each rebuilt tree.
	 */
	private TreeSelectionModel		selectionModel				= new DefaultTreeSelectionModel();

	static {
		loadIcons();
	}

	public SignatureTree(List<SignatureInfo> signatures,
			SignatureSelectionCallback callback) {
		super(new BorderLayout());
		this.callback = callback;
		// DefaultTreeSelectionModel starts in discontiguous mode, so this call switches it to
		// single selection before the first tree is built.
		setMultipleSelectionAllowed(false);
		setSignatures(signatures);
	}

	public SignatureTree() {
		this(null, null);
	}

	private static void loadIcons() {
		certIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini.png");
		qualifiedCertIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/cert_mini_q.png");
		counterIcon = JFCUtils.getInstance().getIconFromClassLoader("pl/pelritec/procertum/resources/images/counter.png");
	}

	public List<SignatureInfo> getSelectedSignatures() {
		synchronized (selectedSignatures) {
			return new ArrayList<SignatureInfo>(selectedSignatures);
		}
	}

	public X509Certificate getSelectedCertificate() {
		// Answers only in single-selection mode with exactly one selection; otherwise returns
		// null.
		if (!isMultipleSelectionAllowed() && selectedCertificates.size() == 1) {
			return selectedCertificates.get(0);
		}
		return null;
	}

	public void setSignatures(List<SignatureInfo> list) {
		this.signatures = list;

		// Unhooks the old tree from this listener and from the shared selectionModel before
		// dropping it, so only the new tree reports selection changes.
		if (tree != null) {
			tree.removeTreeSelectionListener(this);
			tree.setSelectionModel(null);
			this.removeAll();
		}

		CertificateTreeNode root = createTreeRoot(signatures);
		tree = new JTree(root);
		tree.setSelectionModel(selectionModel);
		tree.addTreeSelectionListener(this);

		tree.setRootVisible(false);
		tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Rows grow as nodes expand, so the loop also reaches countersignature rows.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}

		IconTreeCellRenderer r = new IconTreeCellRenderer();
		tree.setCellRenderer(r);
		JScrollPane scPane = new JScrollPane(tree);
		scPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		add(scPane, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public void selectFirstSignature() {
		if (null != signatures && signatures.size() > 0) {
			tree.clearSelection();
			// Row 0 is the first top-level signature because the root is hidden.
			tree.setSelectionRow(0);
		} else {
			logger.debug("Lista podpisów jest pusta.");
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Passes the state on to the tree; the renderer also sets the disabled icon, so icons stay
		// visible.
		tree.setEnabled(enabled);
	}

	/**
	 * A top-level signature gets the qualified icon only when both its certification path and
	 * CertificateUsage report qualified; a PKIException or CertificateException is logged and
	 * leaves the plain icon.
	 */
	private CertificateTreeNode createTreeRoot(List<SignatureInfo> items) {
		CertificateTreeNode root = new CertificateTreeNode("CounterSignatures");

		if (null != items) {
			for (SignatureInfo si : items) {
				CertificateTreeNode signNode = createSignatureNode(si);
				boolean qualified = false;

				Icon icon;

				UniCertificateStoreManager certMan = UniCertificateStoreManagerFactory.getInstance();
				try {
					qualified = certMan.getCertificationPath(si.getCertificate()).isQualified() && CertificateUsage.isQualified(si.getCertificate());
				} catch (PKIException e) {
					logger.error("", e);
				} catch (CertificateException e) {
					logger.error("", e);
				}
				if (qualified) {
					icon = qualifiedCertIcon;
				} else {
					icon = certIcon;
				}
				signNode.setIcon(icon);

				if (si.getCounterSignatures().size() > 0) {
					// Countersignatures are built recursively under a throwaway root, then moved.
					// add() detaches each child from csRoot, so getNextNode keeps returning the
					// new first child until csRoot is empty and returns null. Each moved node gets
					// the counter icon, which covers every level below the top.
					CertificateTreeNode csRoot = createTreeRoot(si.getCounterSignatures());
					CertificateTreeNode certNode;
					while ((certNode = (CertificateTreeNode) csRoot.getNextNode()) != null) {
						certNode.setIcon(counterIcon);
						signNode.add(certNode);
					}
				}

				root.add(signNode);
			}
		}

		return root;
	}

	private CertificateTreeNode createSignatureNode(SignatureInfo si) {
		String name = CertificateInfoUtil.getSubjectFriendlyName(si.getCertificate());

		// Stores the SignatureInfo on the node so valueChanged can read it back.
		CertificateTreeNode certTreeNode = new CertificateTreeNode(name, si);
		return certTreeNode;
	}

	public void valueChanged(TreeSelectionEvent event) {
		// Both lists are rebuilt from scratch, one entry per selected path. The callback gets a
		// copy and runs while the lock is held, which works because Java monitors are reentrant.
		synchronized (selectedSignatures) {
			selectedSignatures.clear();
			selectedCertificates.clear();

			if (tree.getLastSelectedPathComponent() != null) {
				TreePath[] paths = tree.getSelectionPaths();
				for (TreePath treePath : paths) {
					CertificateTreeNode node = (CertificateTreeNode) treePath.getLastPathComponent();
					selectedSignatures.add(node.getSignatureInfo());
					selectedCertificates.add(node.getSignatureInfo().getCertificate());
				}
			}

			if (null != callback) {
				callback.handle(getSelectedSignatures());
			}
		}
	}

	/**
	 * Returns early when the mode is unchanged; isMultipleSelectionAllowed treats any mode other
	 * than single as multiple.
	 */
	public void setMultipleSelectionAllowed(boolean selectionAllowed) {
		if (selectionAllowed == isMultipleSelectionAllowed()) {
			return;
		}

		if (selectionAllowed) {
			selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else {
			selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}

		if (null != tree) {
			tree.setSelectionModel(selectionModel);
		}
	}

	public boolean isMultipleSelectionAllowed() {
		return TreeSelectionModel.SINGLE_TREE_SELECTION != selectionModel.getSelectionMode();
	}

	public interface SignatureSelectionCallback {
		public void handle(List<SignatureInfo> selection);
	}
}
