/*
 * Displays read-only text in a scrolling editor pane above a close button, optionally with XML
 * syntax colouring. The editorKit field also acts as the colouring switch: setSyntaxColorEnabled
 * installs or drops it, and setText and setSourceFile check it when content arrives. While a kit
 * is held, they pass the content through formatAsXML to re-indent it. Changing the switch later
 * does not reformat text already on screen. The close button does nothing until listeners are
 * attached through addCloseButtonActionListener.
 */
package pl.pelritec.procertum.applet.ui;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bounce.text.xml.XMLEditorKit;

public class JListerPanel extends JPanel {

	private final Logger log = Logger.getLogger(JListerPanel.class.getName());
    /**
     * Creates new form JListerPanel
     */
	public JListerPanel() {
		initComponents();
	}

    private void initComponents() {

        closeButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jEditorPane1 = new javax.swing.JEditorPane();

        setLayout(new java.awt.GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/applet/ui/Bundle"); // NOI18N
        closeButton.setText(bundle.getString("JListerPanel.closeButton.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
        // The button sits in row 1 anchored to the east edge, so it stays at the bottom right
        // while the pane above takes all spare space through its weights of 1.0.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        add(closeButton, gridBagConstraints);

        jEditorPane1.setEditable(false);
        jScrollPane1.setViewportView(jEditorPane1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        add(jScrollPane1, gridBagConstraints);
    }

    public void addCloseButtonActionListener(java.awt.event.ActionListener l) {
	closeButton.addActionListener(l);
    }
    File previousFile = null;
    private XMLEditorKit editorKit = null;
    private javax.swing.JButton closeButton;
    private javax.swing.JEditorPane jEditorPane1;
    private javax.swing.JScrollPane jScrollPane1;

    /**
     * Builds the XML kit on the first call and caches it in editorKit, so later calls return the
     * same instance with the same styles. Calling this directly also leaves editorKit set, which
     * makes setText re-indent XML even if the kit was never installed in the pane.
     */
    public XMLEditorKit createEditorKit() {
	// kolorki
	if (null == editorKit) {
	    editorKit = new XMLEditorKit();
	    // Each style maps a token type to an RGB colour with font style 0, which is the plain
	    // style of java.awt.Font.
	    editorKit.setStyle("attribute-name", new Color(255, 170, 100), 0);
	    editorKit.setStyle("Comment", new Color(0, 160, 0), 0);
	    editorKit.setStyle("element-name", new Color(0, 0, 200), 0);
	    editorKit.setStyle("namespace-name", new Color(128, 128, 128), 0);
	    editorKit.setStyle("namespace-prefix", new Color(128, 128, 128), 0);
	    editorKit.setStyle("element-prefix", new Color(0, 0, 200), 0);
	    editorKit.setStyle("Entity", new Color(128, 128, 128), 0);
	}
	return editorKit;
    }

    /**
     * Wlacza (lub wylacza) podswietlanie skladni xml. Jezeli wartosc
     * argumentu "enabled" bedzie ustawiona na true to podswietlanie bedzie
     * wlaczone, a tekst zaczynajacy sie na '<' zostanie przed wyswietleniem
     * zindentowany.
     */
    public void setSyntaxColorEnabled(boolean enabled) {
	if (enabled) {
	    editorKit = createEditorKit();
	    jEditorPane1.setEditorKit(editorKit);
	} else {
	    editorKit = null;
	    jEditorPane1.setEditorKit(null);
	}
    }

    public void setText(String content) {
	// Null, empty or whitespace-only content is ignored, leaving the previous text on screen.
	if (StringUtils.isNotBlank(content)) {
	    if (null != editorKit) {
		jEditorPane1.setText(formatAsXML(content, 4));
	    } else {
		jEditorPane1.setText(content);
	    }
	    // Moving the caret to 0 scrolls the view back to the start of the new content.
	    jEditorPane1.setCaretPosition(0);
	}
    }

    public void setSourceFile(File source) throws FileNotFoundException, IOException {
	FileInputStream in = new FileInputStream(source);
	try {
	if (null != editorKit) {
	    // With colouring on, the file is decoded as UTF-8 whatever encoding its XML declaration
	    // names, then re-indented. The stream opened here is closed once it has been read.
	    jEditorPane1.setText(formatAsXML(IOUtils.toString(in, "UTF-8"), 4));
	} else {
	    // Without colouring, the pane reads the stream through its current kit and uses the file
	    // as the stream description.
	    jEditorPane1.read(in, source);
	}
	} finally {
	    IOUtils.closeQuietly(in);
	}
	// This line is reached only if reading succeeded; an exception propagates to the caller and
	// leaves the caret where it was.
	jEditorPane1.setCaretPosition(0);
    }

    public String formatAsXML(String s, int indendtChars) {
	// Only text whose very first character is '<' counts as XML, so leading whitespace, for
	// example, makes the text come back untouched.
	if (!s.startsWith("<")) {
	    log.warning("Do metody formatAsXML przekazany zosta\u0142 argument nie b\u0119d\u0105cy xml'em");
	    return s;
	}

	StringReader reader = new StringReader(s);
	StringWriter writer = new StringWriter();
	Source source = new StreamSource(reader);
	StreamResult result = new StreamResult(writer);
	try {
	    TransformerFactory factory = TransformerFactory.newInstance();
	    // blokada pobierania zewnetrznych DTD i arkuszy
	    try {
		// Empty access lists forbid the transformer from fetching external DTDs and stylesheets. A
		// factory that does not recognise these attributes throws IllegalArgumentException, which
		// is logged, and formatting goes on without them.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
	    } catch (IllegalArgumentException ex) {
		log.warning(ex.getMessage());
	    }
	    // A transformer with no stylesheet copies its input, so with INDENT on, its only effect is
	    // re-indentation. For indendtChars 4, the processor-specific indent-amount property
	    // receives the string "4".
	    Transformer trans = factory.newTransformer();
	    trans.setOutputProperty(OutputKeys.INDENT, "yes");
	    trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "" + indendtChars);
	    trans.transform(source, result);
	} catch (TransformerException ex) {
	    log.warning(ex.getMessage());
	    // Malformed XML makes transform throw, and the original string is returned so the caller
	    // still has text to show.
	    return s;
	}
	return writer.toString();
    }
}
