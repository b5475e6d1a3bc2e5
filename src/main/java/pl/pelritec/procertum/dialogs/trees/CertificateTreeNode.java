/*
 * Swing tree node whose user object is the display label, plus an optional icon, status
 * description and SignatureInfo that the trees and IconTreeCellRenderer read back.
 */
package pl.pelritec.procertum.dialogs.trees;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import pl.pelritec.procertum.SignatureInfo;

class CertificateTreeNode extends DefaultMutableTreeNode {

	protected Icon icon;

	protected String name;

	private SignatureInfo signatureInfo;

	private String description;
	
	public CertificateTreeNode(String name, SignatureInfo signatureInfo) {
		super(name);
		setSignatureInfo(signatureInfo);
	}

	
	public SignatureInfo getSignatureInfo() {
		return signatureInfo;
	}

	
	public void setSignatureInfo(SignatureInfo signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	/**
	 * Delegates to the user-object constructor: null label, children allowed, no icon.
	 */
	public CertificateTreeNode() {
		this(null);
	}

	public CertificateTreeNode(Object userObject) {
		this(userObject, true, null);
	}

	public CertificateTreeNode(Object userObject, boolean allowsChildren,
			Icon icon) {
		super(userObject, allowsChildren);
		this.icon = icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getIcon() {
		return icon;
	}

	/**
	 * Uses name when set; otherwise returns the text after the last dot of the user object's
	 * string. For example, "a.b.Leaf" gives "Leaf", and a label with no dot gives null.
	 */
	public String getShortName() {
		if (name != null) {
			return name;
		} else {
			String objectString = userObject.toString();
			int dotIndex = objectString.lastIndexOf(".");
			if (dotIndex != -1)
				return objectString.substring(dotIndex + 1);
			else
				return null;
		}
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public String getDescription() {
		return description;
	}
}
