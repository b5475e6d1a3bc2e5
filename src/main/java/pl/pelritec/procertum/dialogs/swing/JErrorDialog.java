/*
 * Shows a modal error window with an icon, a wrapped message, Close and Details buttons, and a
 * collapsible panel holding the exception's stack trace. The static show method picks a
 * constructor from the parent's type, then sets the title, message and throwable, positions and
 * packs the dialog, and makes it visible, which blocks the caller until the dialog is disposed.
 * setStackTrace fills the trace text and sizes it to at most 15 rows, or hides the Details button
 * when there is no throwable. Toggling Details shows or hides the trace panel and repacks, so the
 * window grows and shrinks with it.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.UIManager;

/**
 * Okno dialogowe prezentujące błędy wykonania
 */
public class JErrorDialog extends javax.swing.JDialog {

    /**
     * Stos wywołań
     */
    private Throwable stackTrace;

    /**
     * Panel przycisków
     */
    private javax.swing.JPanel buttonPanel;

    /**
     * Przycisk "Zamknij"
     */
    private javax.swing.JButton closeButton;

    /**
     * Przycisk sterujący widocznością wykazu błędów
     */
    private javax.swing.JToggleButton detailsToggleButton;

    /**
     * Kontrolka ikony błędu
     */
    private javax.swing.JLabel errorIconLabel;

    /**
     * Menu kontekstowe
     */
    private pl.pelritec.procertum.dialogs.swing.JTextComponentPopupMenu popupMenu;

    /**
     * Panel zawierający kontrolkę z ikoną oraz treść komunikatu błędu
     */
    private javax.swing.JPanel messagePanel;

    /**
     * Kontrolka wyświetlająca komunikat błędu
     */
    private javax.swing.JTextArea messageTextArea;

    /**
     * Panel zawierający wykaz błędów
     */
    private javax.swing.JPanel stackTracePanel;

    /**
     * Widok przewijalny
     */
    private javax.swing.JScrollPane stackTraceScrollPane;

    /**
     * Obszar tekstowy wyświetlający wykaz błędów
     */
    private javax.swing.JTextArea stackTraceTextArea;

    /**
     * Tworzy okno dialogowe prezentujące błędy wykonania
     *
     * @param parent okno rodzica
     * @param modal czy okno dialogowe jest modalne
     */
    public JErrorDialog(java.awt.Frame parent, boolean modal) {
        // The owner and modality are fixed by the super call before any component is built.
        super(parent, modal);
        initComponents();
    }

    /**
     * Tworzy okno dialogowe prezentujące błędy wykonania
     *
     * @param parent okno rodzica
     * @param modal czy okno dialogowe jest modalne
     */
    public JErrorDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Inicjalizuje kontrolki składowe
     */
    private void initComponents() {

        // All components are created first and configured afterwards, so the popup menu already
        // exists when the trace area is given it.
        popupMenu = new JTextComponentPopupMenu();
        messagePanel = new javax.swing.JPanel();
        errorIconLabel = new javax.swing.JLabel();
        messageTextArea = new javax.swing.JTextArea();
        buttonPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();
        // Makes Enter in the dialog fire the Close button.
        getRootPane().setDefaultButton(closeButton);
        detailsToggleButton = new javax.swing.JToggleButton();
        stackTracePanel = new javax.swing.JPanel();
        stackTraceScrollPane = new javax.swing.JScrollPane();
        stackTraceTextArea = new javax.swing.JTextArea();

        popupMenu.setName("jTextComponentPopupMenu1"); // NOI18N

        // The window's own close button disposes the dialog, just as the Close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        getContentPane().setLayout(new java.awt.GridBagLayout());

        messagePanel.setName("messagePanel"); // NOI18N
        messagePanel.setLayout(new java.awt.GridBagLayout());

        // The icon comes from the current look and feel, so it matches the standard option pane
        // error icon.
        errorIconLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        errorIconLabel.setName("errorIconLabel"); // NOI18N
        errorIconLabel.setOpaque(true);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The icon cell stretches vertically, with a 5 px gap to the message on its right.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        messagePanel.add(errorIconLabel, gridBagConstraints);

        // Forty columns set the preferred width; with word wrap, a long message grows downward
        // instead of widening the dialog. Being non-editable and non-opaque, the area reads like a
        // label.
        messageTextArea.setColumns(40);
        messageTextArea.setEditable(false);
        messageTextArea.setFont(UIManager.getFont("TextField.font"));
        messageTextArea.setLineWrap(true);
        messageTextArea.setWrapStyleWord(true);
        messageTextArea.setName("messageTextArea"); // NOI18N
        messageTextArea.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        messagePanel.add(messageTextArea, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // Against the trace panel's weight of 1.0, this row takes about 0.1% of any extra height:
        // of 100 px gained by resizing, roughly 0.1 px goes here and the rest goes to the trace.
        // While the trace panel is hidden, GridBagLayout skips it and this row receives the extra
        // height.
        gridBagConstraints.weighty = 0.001;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        getContentPane().add(messagePanel, gridBagConstraints);

        buttonPanel.setName("buttonPanel"); // NOI18N
        buttonPanel.setLayout(new java.awt.GridBagLayout());

        // The same bundle supplies both button texts and the trace border title.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/swing/Bundle");
        closeButton.setText(bundle.getString("JErrorDialog.closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCloseClicked(e);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // Equal weights split the row into two halves; with opposite anchors, Details sits at the
        // left edge and Close at the right.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        buttonPanel.add(closeButton, gridBagConstraints);

        // ArrowIcon reads the button's selected state at paint time, so the arrow flips when
        // toggled without extra code. LEADING places the text before the icon.
        detailsToggleButton.setIcon(new ArrowIcon());
        detailsToggleButton.setText(bundle.getString("JErrorDialog.detailsToggleButton.text")); // NOI18N
        detailsToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        detailsToggleButton.setName("detailsToggleButton"); // NOI18N
        detailsToggleButton.addItemListener(new java.awt.event.ItemListener() {
            // An item listener fires on every selection change, including programmatic setSelected
            // calls, so the panel's visibility follows the button state.
            public void itemStateChanged(ItemEvent e) {
                onDetailsToggled(e);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        buttonPanel.add(detailsToggleButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(buttonPanel, gridBagConstraints);

        stackTracePanel.setName("stackTracePanel"); // NOI18N
        stackTracePanel.setLayout(new java.awt.BorderLayout());

        stackTraceScrollPane.setBorder(BorderFactory.createTitledBorder(bundle.getString("JErrorDialog.stackTraceScrollPane.border.title"))); // NOI18N
        stackTraceScrollPane.setName("stackTraceScrollPane"); // NOI18N

        stackTraceTextArea.setColumns(20);
        stackTraceTextArea.setEditable(false);
        stackTraceTextArea.setFont(UIManager.getFont("TextField.font"));
        stackTraceTextArea.setRows(5);
        // The area is read-only, so the shared popup menu enables only copy and select all here.
        stackTraceTextArea.setComponentPopupMenu(popupMenu);
        stackTraceTextArea.setName("stackTraceTextArea"); // NOI18N
        // Non-opaque, so the area shows its parent's background.
        stackTraceTextArea.setOpaque(false);
        stackTraceScrollPane.setViewportView(stackTraceTextArea);

        stackTracePanel.add(stackTraceScrollPane, java.awt.BorderLayout.CENTER);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        getContentPane().add(stackTracePanel, gridBagConstraints);
        // Hidden before the first pack, so the initial size leaves room only for the message and
        // buttons.
        stackTracePanel.setVisible(false);

        pack();
    }

    /**
     * Zdarzenie kliknięcia na przycisk "Zamknij"
     *
     * @param event zdarzenie Actionevent
     */
    private void onCloseClicked(ActionEvent event) {
        // Zamyka okno dialogowe
        dispose();
    }

    /**
     * Zdarzenie przełączenia przycisku sterującego widocznością wykazu błędów
     * ("Szczegóły")
     *
     * @param event zdarzenie ItemEvent
     */
    private void onDetailsToggled(ItemEvent event) {
        // Showing or hiding alone would not change the window size; the pack below resizes it to
        // fit, using the row count set by setStackTrace.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            stackTracePanel.setVisible(true);
        } else {
            stackTracePanel.setVisible(false);
        }
        pack();
    }

    /**
     * Ustawia treść komunikatu błędu
     *
     * @param errorMessage treść komunikatu błędu
     */
    public void setErrorMessage(String errorMessage) {
        messageTextArea.setText(errorMessage);
    }

    /**
     * Ustawia wykaz błędów
     *
     * @param stackTrace wykaz błędów
     */
    public void setStackTrace(Throwable stackTrace) {
        // Call this before packing, because the row count chosen here decides how tall the trace
        // panel packs. The text shows only this throwable's own frames, not its cause chain.
        this.stackTrace = stackTrace;

        // Ustawia zawartość obszaru tekstowego
        if (stackTrace != null) {
            // The first line uses Class.toString, so it reads like "class
            // java.lang.IllegalStateException: message". A null localized message is concatenated
            // as the text "null".
            StackTraceElement[] elements = stackTrace.getStackTrace();
            // 1-sza linijka - klasa oraz wiadomość podsumowująca
            String trace = (stackTrace.getClass() + ": " + stackTrace.getLocalizedMessage());
            // Pozostałe linijki - elementy stosu wywołań
            for (int index = 0; index < elements.length; index++) {
                // Each frame goes on its own line, indented four spaces, built by repeated string
                // concatenation.
                trace += "\n    " + elements[index].toString();
            }
            stackTraceTextArea.setText(trace);
            // After setText the caret sits at the end; moving it to 0 makes the scroll pane open
            // at the top of the trace.
            stackTraceTextArea.setCaretPosition(0);

            // Ustawia liczbę widocznych wierszy
            int lineCount = stackTraceTextArea.getLineCount();
            // Rows are capped at 15 and the rest scrolls. A throwable with 40 frames gives 41
            // lines and 15 rows; one with 5 frames gives 6 rows. Without line wrap, the line count
            // is the number of newlines plus one.
            if (lineCount > 15) {
                stackTraceTextArea.setRows(15);
            } else {
                stackTraceTextArea.setRows(lineCount);
            }

            // Przycisk przełączający prezentację błędów zawsze widoczny
            detailsToggleButton.setVisible(true);
        } else {
            // Brak stosu wywołań, ukrywa przycisk prezentacji błędów
            detailsToggleButton.setVisible(false);
        }
    }

    /**
     * Wyświetla okno dialogowe
     *
     * @param frame okno rodzica
     * @param title tytuł okna
     * @param errorMessage komunikat błędu
     */
    public static void show(Component frame, String title, String errorMessage) {
        // A null throwable leaves the Details button hidden.
        show(frame, title, errorMessage, null);
    }

    /**
     * Wyświetla okno dialogowe
     *
     * @param frame okno rodzica
     * @param title tytuł okna
     * @param errorMessage komunikat błędu
     * @param stackTrace stos błędów wykoniania
     */
    public static void show(Component frame, String title, String errorMessage, Throwable stackTrace) {
        JDialog dialog = null;
        // A Frame or Dialog becomes the owner. Any other component, or null, gives a dialog with
        // no owner that is still positioned relative to the given component.
        if(frame instanceof java.awt.Frame)
        {
            dialog = new JErrorDialog((java.awt.Frame)frame, true);
        }else{
            if(frame instanceof java.awt.Dialog)
            {
                dialog = new JErrorDialog((java.awt.Dialog)frame, true);
            }else{
                // The cast selects the Frame constructor, since a bare null would match both
                // constructors.
                dialog = new JErrorDialog((java.awt.Frame)null, true);
            }
        }

        dialog.setTitle(title);
        ((JErrorDialog) dialog).setErrorMessage(errorMessage);
        ((JErrorDialog) dialog).setStackTrace(stackTrace);
        // With null this centers the dialog on the screen; otherwise it centers it over the given
        // component.
        dialog.setLocationRelativeTo(frame);
        // Repacks because the message and trace have changed the preferred size since
        // construction.
        dialog.pack();
        // The dialog is modal, so this call returns only after the dialog is disposed.
        dialog.setVisible(true);
    }

    /**
     * Ikona ze strzałką wskazującą aktualny stan okna
     */
    private class ArrowIcon implements Serializable, Icon {

        /**
         * Szerokość ikony
         */
        private final int iconWidth = 16;

        /**
         * Wysokość ikony
         */
        private final int iconHeight = 16;

        /**
         * Rysuje ikonę
         *
         * @param c kontrolka
         * @param graphics kontekst graficzny
         * @param x x
         * @param y y
         */
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // Any component other than a button gets an IllegalArgumentException, because the
            // arrow direction depends on isSelected.
            if (c instanceof AbstractButton) {
                AbstractButton button = ((AbstractButton) c);
                Graphics2D g = (Graphics2D) graphics;

                // The arrow is painted in the button's foreground color, so it follows the text
                // color.
                g.setColor(c.getForeground());

                // The hints are saved here and restored at the end, so antialiasing applies only
                // to the arrow.
                RenderingHints hints = g.getRenderingHints();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // Trójkąt
                int padding = 4;
                Polygon triangle = new Polygon();
                if (button.isSelected()) {
                    triangle.addPoint(x + padding, y + iconHeight - padding);
                    triangle.addPoint(x + iconWidth / 2, y + padding);
                    triangle.addPoint(x + iconWidth / 2, y + padding);
                    triangle.addPoint(x + iconWidth - padding, y + iconHeight - padding);
                    triangle.addPoint(x + iconWidth - 3, y + iconHeight - 3);
                    triangle.addPoint(x + iconWidth - 4, y + iconHeight - 3);
                    triangle.addPoint(x + iconWidth - 6, y + iconHeight - 4);
                    triangle.addPoint(x + 6, y + iconHeight - 4);
                    triangle.addPoint(x + 4, y + iconHeight - 3);
                    triangle.addPoint(x + 3, y + iconHeight - 3);
                } else {
                    triangle.addPoint(x + padding, y + padding);
                    triangle.addPoint(x + iconWidth / 2, y + iconHeight - padding);
                    triangle.addPoint(x + iconWidth / 2, y + iconHeight - padding);
                    triangle.addPoint(x + iconWidth - padding, y + padding);
                    triangle.addPoint(x + iconWidth - 3, y + 3);
                    triangle.addPoint(x + iconWidth - 4, y + 3);
                    triangle.addPoint(x + iconWidth - 6, y + 4);
                    triangle.addPoint(x + 6, y + 4);
                    triangle.addPoint(x + 4, y + 3);
                    triangle.addPoint(x + 3, y + 3);
                }
                g.fillPolygon(triangle);

                g.setRenderingHints(hints);
            } else {
                throw new IllegalArgumentException("Icon could be used only with AbstractButtons");
            }
        }

        /**
         * Pobiera szerokość ikony
         *
         * @return szerokość ikony
         */
        public int getIconWidth() {
            return iconWidth;
        }

        /**
         * Pobiera wysokość ikony
         *
         * @return wysokość ikony
         */
        public int getIconHeight() {
            return iconHeight;
        }
    }
}
