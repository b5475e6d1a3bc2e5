/*
 * Builds a PIN entry form from a certificate and optional PKCS#11 token information, and reports
 * the outcome through the OK and Cancel buttons, whose listeners the caller registers. The
 * constructor lays out the components, sets OK's first state from the empty field, and then starts
 * the countdown. Each change to the PIN field checks the length again. The approved flag, set
 * whenever either button fires, decides whether getPIN returns anything. The tick, both buttons
 * and removeNotify all stop the countdown, so the timer can press Cancel at most once.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Panel for entering the PIN of the token that holds the certificate's key. It shows the token and
 * the certificate, and enables OK only while the PIN length fits the token's limits. With a
 * timeout above 0 the panel counts down and presses Cancel when the time is up; 0 or less means no
 * time limit.
 */
@SuppressWarnings("serial")
public class EnterPinPanel extends JPanel {

    /**
     * Supplies every label text and the pinTimeout format; a missing key makes getString throw a
     * MissingResourceException during initComponents.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

    private final X509Certificate certificate;
    private final TokenInfo tokenInfo;
    /**
     * Countdown length fixed at construction; remainingSeconds starts from it and drops by one on
     * each tick.
     */
    private final int timeoutSeconds;

    /**
     * Seconds left, as shown in timeoutLabel; only meaningful while timeoutSeconds is above 0.
     */
    private int remainingSeconds;
    /**
     * Null whenever no countdown runs: with no timeout, or after stopTimer, which relies on this
     * to be called safely more than once.
     */
    private Timer timer;
    /** Set by the OK button; getPIN answers only after an approval. */
    private boolean approved = false;

    private JLabel titleLabel;
    private JLabel tokenTitleLabel;
    private JLabel tokenLabel;
    private JLabel subjectTitleLabel;
    private JLabel subjectLabel;
    private JLabel issuerTitleLabel;
    private JLabel issuerLabel;
    private JLabel pinTitleLabel;
    private JPasswordField pinField;
    private JLabel warningLabel;
    private JLabel timeoutLabel;
    private JButton okButton;
    private JButton cancelButton;


    public EnterPinPanel(X509Certificate certificate, TokenInfo tokenInfo, int timeoutSeconds) {
        this.certificate = certificate;
        this.tokenInfo = tokenInfo;
        this.timeoutSeconds = timeoutSeconds;
        initComponents();
        // Runs after initComponents because it reads pinField and OK; the field is empty here, so
        // OK starts disabled unless the length rules accept zero, which they never do.
        refreshOkButton();
        startTimer();
    }


    /**
     * Returned so the host window can make OK its default button, for example through
     * JRootPane.setDefaultButton.
     */
    public JButton getDefaultButton() {
        return okButton;
    }


    /**
     * These listeners run inside the overridden fireActionPerformed after approved has been set to
     * true, so they can read the PIN through getPIN.
     */
    public void addApproveActionListener(ActionListener listener) {
        okButton.addActionListener(listener);
    }


    /**
     * Fires both on a user click and on timeout, when the timer presses Cancel through doClick;
     * approved is already false when these listeners run.
     */
    public void addCancelActionListener(ActionListener listener) {
        cancelButton.addActionListener(listener);
    }


    /**
     * The entered PIN, or null when the user has not approved it (cancelled, timed out or still
     * typing). Each call returns a new array, which the caller may clear after use.
     */
    public char[] getPIN() {
        if (!approved) {
            return null;
        }
        // The field keeps its text after approval, so repeated calls return the same PIN.
        return pinField.getPassword();
    }


    /**
     * The token's limits are used only when it reports them; a limit of 0 or less is ignored, and
     * the PIN must never be empty.
     */
    private boolean isPinLengthValid(int length) {
        long min = 1;
        long max = -1;
        if (tokenInfo != null) {
            // Math.max keeps the lower bound at 1 even when the token reports 0 for the minimum.
            min = Math.max(1, tokenInfo.getMinPinLen());
            max = tokenInfo.getMaxPinLen();
        }
        // Example: a token reporting min 4 and max 8 accepts lengths 4 to 8; one reporting min 0
        // and max 0 gives min 1 and no upper bound, so any non-empty PIN passes.
        return length >= min && (max <= 0 || length <= max);
    }


    private void refreshOkButton() {
        char[] pin = pinField.getPassword();
        okButton.setEnabled(isPinLengthValid(pin.length));
        // getPassword returns a copy, and only its length is needed, so the copy is zeroed at once
        // rather than left holding the PIN.
        Arrays.fill(pin, '\0');
    }


    private void startTimer() {
        // With no time limit the label is hidden and timer stays null, so later stopTimer calls do
        // nothing.
        if (timeoutSeconds <= 0) {
            timeoutLabel.setVisible(false);
            return;
        }
        remainingSeconds = timeoutSeconds;
        updateTimeoutLabel();
        // A Swing Timer fires on the event dispatch thread, so the label and the button are
        // updated on the right thread. Example: with 3 seconds the label shows 3, then 2, 1 and 0,
        // and the tick that reaches 0 presses Cancel about 3 seconds after start.
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                remainingSeconds--;
                updateTimeoutLabel();
                if (remainingSeconds <= 0) {
                    // Stopped before Cancel is pressed so no later tick can press it again;
                    // Cancel's own stopTimer then finds timer null.
                    stopTimer();
                    cancelButton.doClick();
                }
            }
        });
        timer.start();
    }


    private void stopTimer() {
        if (timer != null) {
            timer.stop();
            // Clearing the reference lets the tick, both buttons and removeNotify call stopTimer
            // in any order.
            timer = null;
        }
    }


    private void updateTimeoutLabel() {
        // pinTimeout is a String.format pattern that takes the remaining seconds as its one
        // argument.
        timeoutLabel.setText(String.format(bundle.getString("pinTimeout"), Integer.valueOf(remainingSeconds)));
    }


    @Override
    public void removeNotify() {
        // A panel taken off screen must not press Cancel later.
        stopTimer();
        super.removeNotify();
    }


    /**
     * Example: label "Card" with serial " 1234 " gives "Card (1234)"; a blank or null serial gives
     * just the label, which is not trimmed.
     */
    private String tokenDescription() {
        if (tokenInfo == null) {
            return "";
        }
        String label = tokenInfo.getLabel();
        String serial = tokenInfo.getSerialNumber();
        if (StringUtils.isNotBlank(serial)) {
            return label + " (" + serial.trim() + ")";
        }
        return label;
    }


    /**
     * A warning about the retry counter, or null when the token reports nothing.
     */
    private String pinWarning() {
        if (tokenInfo == null) {
            return null;
        }
        // The final-try flag is checked first, so a token that sets both flags shows only the
        // final-try text.
        if (tokenInfo.isUserPinFinalTry()) {
            return bundle.getString("pinFinalTry");
        }
        if (tokenInfo.isUserPinCountLow()) {
            return bundle.getString("pinCountLow");
        }
        return null;
    }


    private void initComponents() {
        titleLabel = new JLabel();
        tokenTitleLabel = new JLabel();
        tokenLabel = new JLabel();
        subjectTitleLabel = new JLabel();
        subjectLabel = new JLabel();
        issuerTitleLabel = new JLabel();
        issuerLabel = new JLabel();
        pinTitleLabel = new JLabel();
        pinField = new JPasswordField();
        warningLabel = new JLabel();
        timeoutLabel = new JLabel();
        // Swing calls action listeners newest first, so the state is set here, before any
        // listener runs; the caller's listeners then read getPIN after approval.
        okButton = new JButton() {
            @Override
            protected void fireActionPerformed(ActionEvent event) {
                approved = true;
                stopTimer();
                super.fireActionPerformed(event);
            }
        };
        cancelButton = new JButton() {
            @Override
            protected void fireActionPerformed(ActionEvent event) {
                // Cleared on Cancel, so a PIN approved earlier is no longer returned once the user
                // cancels or the timer runs out.
                approved = false;
                stopTimer();
                super.fireActionPerformed(event);
            }
        };

        setLayout(new GridBagLayout());

        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setText(bundle.getString("pinInfo"));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 0);
        infoPanel.add(titleLabel, c);

        tokenTitleLabel.setText(bundle.getString("pinToken"));
        tokenLabel.setText(tokenDescription());
        addRow(infoPanel, 1, tokenTitleLabel, tokenLabel);
        // Without token information there is nothing to show in this row.
        tokenTitleLabel.setVisible(tokenInfo != null);
        tokenLabel.setVisible(tokenInfo != null);

        subjectTitleLabel.setText(bundle.getString("issuedFor") + ":");
        // A null certificate leaves the subject and issuer rows blank instead of failing.
        subjectLabel.setText(certificate != null ? CertificateInfoUtil.getSubjectFriendlyName(certificate) : "");
        addRow(infoPanel, 2, subjectTitleLabel, subjectLabel);

        issuerTitleLabel.setText(bundle.getString("issuedBy") + ":");
        issuerLabel.setText(certificate != null ? CertificateInfoUtil.getIssuerFriendlyName(certificate) : "");
        addRow(infoPanel, 3, issuerTitleLabel, issuerLabel);

        pinTitleLabel.setText(bundle.getString("pinLabel"));
        pinTitleLabel.setLabelFor(pinField);
        pinField.setColumns(16);
        // All three document events check the length again, so typing, deleting or pasting keeps
        // OK's state current.
        pinField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                refreshOkButton();
            }

            public void removeUpdate(DocumentEvent e) {
                refreshOkButton();
            }

            public void changedUpdate(DocumentEvent e) {
                refreshOkButton();
            }
        });
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(10, 0, 0, 10);
        infoPanel.add(pinTitleLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(10, 0, 0, 0);
        infoPanel.add(pinField, c);

        String warning = pinWarning();
        warningLabel.setForeground(Color.RED);
        warningLabel.setText(warning);
        // A hidden label is skipped by GridBagLayout, so with no warning its row takes no space.
        warningLabel.setVisible(warning != null);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 0, 0);
        infoPanel.add(warningLabel, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 0, 0, 0);
        // The timeout label gets its own row; startTimer hides it when there is no time limit.
        infoPanel.add(timeoutLabel, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(infoPanel, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 10, 0, 10);
        add(new JSeparator(), c);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        okButton.setText(bundle.getString("OK"));
        cancelButton.setText(bundle.getString("Anuluj"));
        // Both buttons take the wider preferred width, so OK and Cancel match in size whatever
        // texts the bundle supplies.
        Dimension buttonSize = new Dimension(Math.max(okButton.getPreferredSize().width, cancelButton.getPreferredSize().width),
                okButton.getPreferredSize().height);
        okButton.setPreferredSize(buttonSize);
        cancelButton.setPreferredSize(buttonSize);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        // Extra width goes to the OK cell, and with the EAST anchor this pushes the OK and Cancel
        // pair to the right edge of the full-width button panel.
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 5);
        buttonPanel.add(okButton, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        buttonPanel.add(cancelButton, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(10, 10, 10, 10);
        add(buttonPanel, c);
    }


    /**
     * Puts a title in column 0 and a value in column 1 of the given row; only the value column
     * takes extra width.
     */
    private static void addRow(JPanel panel, int row, JLabel title, JLabel value) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 10);
        panel.add(title, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.insets = new Insets(2, 0, 2, 0);
        panel.add(value, c);
    }
}
