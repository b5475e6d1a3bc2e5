/*
 * Tooltip UI that draws the tip text split at its line breaks. getPreferredSize reads the tip
 * text, splits it into lines, stores them in the lines field, and returns a size based on the
 * widest line and the line count. paint then draws the stored lines, so painting relies on
 * getPreferredSize having run first for the current text.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Niestandardowy artybut prezentacji okienka podpowiedzi wraz
 * z ustawionym kontenerem tekstu prezentującego komunikaty postaci
 * linii tekstu rozdzielonych znakiem końca linii
 */
public class MultilineToolTipUI extends BasicToolTipUI {

    /**
     * Linijki treści podpowiedzi
     */
    private String[] lines = null;

    /**
     * Prezenuje treść podpowiedzi
     *
     * @param g graphics
     * @param c kontrolka
     */
    public void paint(Graphics g, JComponent c) {
        // FontMetrics
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(g.getFont());
        // This height covers ascent, descent and leading, so consecutive lines do not overlap.
        int lineHeight = metrics.getHeight();

        // Rozmiar
        Dimension dimension = c.getSize();

        // Wypełnia tło
        g.setColor(c.getBackground());
        // Fills the whole area first, because this paint replaces the basic one and draws only
        // text.
        g.fillRect(0, 0, dimension.width, dimension.height);

        // Ustawia kolor tekstu
        g.setColor(c.getForeground());

        // Wyświetla linie treści
        if (lines != null) {

            for (int index = 0; index < lines.length; index++) {
                // Text starts 3 px in, half of the 6 px width padding. The baseline of line i is
                // lineHeight*(i+1), so with a height of 15 the baselines fall at 15, 30 and 45.
                g.drawString(lines[index], 3, (lineHeight * (index + 1)));
            }
        }
    }

    /**
     * Określa wymaganą w prezentacji kontrolki wielkość
     *
     * @param c kontrolka
     *
     * @return wymagana wielkość kontrolki
     */
    public Dimension getPreferredSize(JComponent c) {
        // Pobiera treść podpowiedzi
        String text = ((JToolTip) c).getTipText();
        // Null tip text is treated as empty, which yields no lines.
        if (text == null) {
            text = "";
        } // if

        // FontMetrics
        FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(c.getFont());

        // Czyta treść linia po linii
        BufferedReader reader = new BufferedReader(new StringReader(text));

        // Liczy szerokość najdłuższego wiersza
        int width = 0;
        String line;
        Vector lineVector = new Vector();
        try {
            // readLine splits on \n, \r or \r\n, so "a\nb\n" gives two lines, not three.
            while ((line = reader.readLine()) != null) {
                int _width = SwingUtilities.computeStringWidth(metrics, line);
                width = width < _width ? _width : width;

                lineVector.addElement(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Inicjalizuje linie tekstu
        int lineCount = lineVector.size();
        if (lineCount < 1) {
            lines = null;
            lineCount = 1;
        } else {
            lines = new String[lineCount];
            int index = 0;
            Enumeration lineEnumeration = lineVector.elements();
            while (lineEnumeration.hasMoreElements()) {
                lines[index] = (String) lineEnumeration.nextElement();
                ++index;
            }
        }

        // Liczy wysokość
        int height = (lineCount * metrics.getHeight());

        // Konstruuje wynik
        return new Dimension(width + 6, height + 4);
    }
}
