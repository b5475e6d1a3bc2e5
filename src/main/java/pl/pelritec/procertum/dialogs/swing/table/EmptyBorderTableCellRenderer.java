/*
 * Renders table cells like the default renderer but pads each cell with an empty border of 3
 * pixels on every side, set by the field initializer and constructor.
 */
package pl.pelritec.procertum.dialogs.swing.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class EmptyBorderTableCellRenderer extends DefaultTableCellRenderer {

	int top;
	int left;
	int bottom;
	int right = 3;

	public EmptyBorderTableCellRenderer() {
		super();
		
		top = 3;
		left = 3;
		bottom = 3;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int vrow, int vcolumn) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, vrow, vcolumn);
		
		// Replaces the border the superclass just set, including its focused-cell border, so the
		// padding applies to every cell on every call.
		setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
		
		return this;
	}
}
