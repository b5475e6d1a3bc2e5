/*
 * Draws tree rows with the default look but uses the icon stored on each CertificateTreeNode,
 * falling back to a per-tree icon table looked up by short name.
 */
package pl.pelritec.procertum.dialogs.trees;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class IconTreeCellRenderer extends DefaultTreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        setFocusable(false);

        // Every node shown must be a CertificateTreeNode or this cast fails.
        Icon icon = ((CertificateTreeNode) value).getIcon();
        
        // With no node icon, looks up the short name in the Hashtable held in the tree's
        // "JTree.icons" client property; if that finds nothing, the superclass icon stays.
        if (icon == null) {
            Hashtable icons = (Hashtable) tree.getClientProperty("JTree.icons");
            String shortName = ((CertificateTreeNode) value).getShortName();
            if (icons != null && shortName != null) {
                icon = (Icon) icons.get(shortName);
                if (icon != null) {
                    setIcon(icon);
                    setDisabledIcon(icon);
                }
            }
        } else {
            // Setting the disabled icon as well keeps the same icon when the tree is disabled.
            setIcon(icon);
            setDisabledIcon(icon);
        }
        return this;
    }
}
