/*
 * Provides two Swing text actions for the popup menu. Each finds its target through
 * TextAction.getTextComponent, which uses the event source when it is a text component and
 * otherwise the focused one.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Klasa pomocnicza zawierająca akcje
 */
public abstract class EditorKit {

    /**
     * Akcja "zaznacz wszystko"
     */
    public static class SelectAllAction extends TextAction {
        /**
         * Tworzy akcję "zaznacz wszystko"
         */
        public SelectAllAction() {
            // This name becomes the action's NAME value; the popup menu later overwrites it with a
            // localized label.
            super("select-all");
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            // Select-all is allowed on read-only text but not on a disabled component.
            if (target != null && target.isEnabled()) {
                target.selectAll();
            }
        }
    }

    /**
     * Akcja "usuń" (bez kopiowania zawartości do schowka)
     */
    public static class DeleteAction extends TextAction {

        /**
         * Tworzy akcję "usuń" (bez kopiowania zawartości do schowka)
         */
        public DeleteAction() {
            super("delete-selected");
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if (target != null && (target.isEnabled()) && target.isEditable()) {
                // Replacing the selection with an empty string removes it without touching the
                // clipboard, unlike cut. With no selection nothing is removed, and read-only
                // components are skipped.
                target.replaceSelection("");
            }
        }
    }
}
