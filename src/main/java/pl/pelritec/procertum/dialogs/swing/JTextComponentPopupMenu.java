/*
 * Context menu for text components offering cut, copy, paste, delete and select all, built once as
 * Action objects labelled from the bundle. Each time show is called, the menu enables the actions
 * from the invoker's enabled and editable flags and moves focus to the invoker before appearing.
 * Invokers that are not text components never see the menu.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * Menu kontekstowe ogólnego przeznaczenia
 */
public class JTextComponentPopupMenu extends JPopupMenu {

    /**
     * Pliki z komunikatami
     */
    private ResourceBundle messages;

    /**
     * Akcja "kopiuj"
     */
    private Action copyAction;

    /**
     * Akcja "wytnij"
     */
    private Action cutAction;

    /**
     * Akcja "wklej"
     */
    private Action pasteAction;

    /**
     * Akcja "usuń"
     */
    private Action deleteAction;

    /**
     * Akcja "zaznacz wszystko"
     */
    private Action selectAllAction;

    /**
     * Tworzy Menu kontekstowe z domyślną etykietą
     *
     * @see JPopupMenu#JPopupMenu()
     */
    public JTextComponentPopupMenu() {
        // Must be loaded before initActions, which reads every item label from it.
        messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/swing/Bundle");

        initActions();
    }

    /**
     * Tworzy Menu kontekstowe z daną etykietą
     *
     * @param label The string that a UI implementation will use to
     *    display as a heading for popup window
     *
     * @see JPopupMenu#JPopupMenu(String label)
     */
    public JTextComponentPopupMenu(String label) {
        // Same setup as the no-argument constructor, with the label handed to JPopupMenu.
        super(label);

        messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/swing/Bundle");

        initActions();
    }

    /**
     * Tworzy akcje pozycji menu
     */
    private void initActions() {
        // Tworzy akcję "kopiuj"
        copyAction = new DefaultEditorKit.CopyAction();
        // Replaces the action's built-in name with the localized label shown on the menu item; the
        // accelerator appears as the item's shortcut text.
        copyAction.putValue(Action.NAME, messages.getString("TextComponentPopupMenu.copy"));
        copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));

        // ... "wytnij"
        cutAction = new DefaultEditorKit.CutAction();
        cutAction.putValue(Action.NAME, messages.getString("TextComponentPopupMenu.cut"));
        cutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));

        // ... "wklej"
        pasteAction = new DefaultEditorKit.PasteAction();
        pasteAction.putValue(Action.NAME, messages.getString("TextComponentPopupMenu.paste"));
        pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));

        // ... "usuń"
        deleteAction = new EditorKit.DeleteAction();
        deleteAction.putValue(Action.NAME, messages.getString("TextComponentPopupMenu.delete"));
        // Zero modifiers means the plain Delete key.
        deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        // ... "zaznacz wszystko"
        selectAllAction = new EditorKit.SelectAllAction();
        selectAllAction.putValue(Action.NAME, messages.getString("TextComponentPopupMenu.selectAll"));
        selectAllAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));

        // Tworzy menu
        add(cutAction);
        add(copyAction);
        add(pasteAction);
        add(deleteAction);
        add(new JSeparator(JSeparator.HORIZONTAL));
        add(selectAllAction);
    }

    /**
     * Ustawia widoczność i jej położenie na ekranie
     *
     * @param invoker The parent component to use if the popup menu uses
     *    heavy weight components
     * @param x The x coordinate for the popup menu
     * @param y The y coordinate for the popup menu
     */
    @Override
    public void show(Component invoker, int x, int y) {
        // When triggered from a menu item, the event source is not a text component, so the
        // actions fall back to the focused text component. That is why focus is moved to the
        // invoker first. Any other invoker returns without showing anything.
        if (invoker instanceof JTextComponent) {
            JTextComponent textComponent = (JTextComponent) invoker;
            // Przenosi fokus na kontrolkę
            textComponent.requestFocusInWindow();
            // Kontrolka jest nieaktywna
            if (!textComponent.isEnabled()) {
                // Wszystkie akcje są wyłączone
                copyAction.setEnabled(false);
                // Enabling ignores the selection: copy stays enabled even when nothing is
                // selected.
                cutAction.setEnabled(false);
                pasteAction.setEnabled(false);
                deleteAction.setEnabled(false);
                selectAllAction.setEnabled(false);
            } else {
                // Kontrolka nie jest edytowalna
                if (!textComponent.isEditable()) {
                    // Aktywne jest wyłącznie kopiowanie oraz zaznaczanie wszystkiego
                    copyAction.setEnabled(true);
                    cutAction.setEnabled(false);
                    pasteAction.setEnabled(false);
                    deleteAction.setEnabled(false);
                    selectAllAction.setEnabled(true);
                } else {
                    // Aktywne jest wszystko
                    copyAction.setEnabled(true);
                    cutAction.setEnabled(true);
                    pasteAction.setEnabled(true);
                    deleteAction.setEnabled(true);
                    selectAllAction.setEnabled(true);
                }
            }

            // Reached only for text components, after all five actions have been set for this
            // invoker.
            super.show(invoker, x, y);
        }
    }
}
