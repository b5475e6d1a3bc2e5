/*
 * Tooltip whose UI is replaced with MultilineToolTipUI, so tip text containing line breaks is
 * drawn as separate lines.
 */
package pl.pelritec.procertum.dialogs.swing;

import javax.swing.JToolTip;

/**
 * Okienko podpowiedzi z obsługą wielu wierszy
 */
public class MultilineToolTip extends JToolTip {

    /**
     * Tworzy okienko podpowiedzi
     */
    public MultilineToolTip() {
        super();
        setUI(new MultilineToolTipUI());
    }
}
