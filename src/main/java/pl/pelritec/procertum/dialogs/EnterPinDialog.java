/*
 * Modal dialog that shows an EnterPinPanel for entering a PIN for a certificate and token. The
 * constructor builds the panel, puts it in the content pane, makes its default button answer
 * Enter, and registers one listener that disposes the dialog on approve or cancel. It also binds
 * Escape to hide the window, packs and centres the dialog. Callers can add their own approve and
 * cancel listeners and read the entered PIN with getPin.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class EnterPinDialog extends JDialog {
   private static final Logger logger = LoggerFactory.getLogger(EnterPinDialog.class);
   private EnterPinPanel pinPanel = null;
   private JPanel contentPanel;
   
   private ActionListener approveCancelListener = new ActionListener(){
      public void actionPerformed(ActionEvent e) {
         logger.debug("approveCancelActionListener: " + e); //$NON-NLS-1$
         dispose();
      }
   };

   public EnterPinDialog(Frame owner, X509Certificate x509Certificate, TokenInfo tokenInfo) throws CertificateException, PKIException {
      // Delegates with timeoutSeconds 0; what that value means to the panel is decided by
      // EnterPinPanel.
      this(owner, x509Certificate, tokenInfo, 0);
   }  

   
   public EnterPinDialog(Frame owner, X509Certificate x509Certificate, TokenInfo tokenInfo, int timeoutSeconds) throws CertificateException, PKIException {
      // A modal dialog makes setVisible(true) block the caller until the dialog is disposed or
      // hidden.
      super(owner, true);
      // The panel has to exist before initialize runs, because initialize copies pinPanel into
      // contentPanel; in the other order, contentPanel would be null and the casts below would
      // fail.
      pinPanel = new EnterPinPanel(x509Certificate, tokenInfo, timeoutSeconds);
      initialize();
      getRootPane().setDefaultButton(((EnterPinPanel)contentPanel).getDefaultButton());
      ((EnterPinPanel)contentPanel).addApproveActionListener(approveCancelListener);//zeby wiedziec, ze uzytkownik kliknal OK i sie zamknal
      ((EnterPinPanel)contentPanel).addCancelActionListener(approveCancelListener);//zeby wiedziec, ze uzytkownik kliknal Anuluj i sie zamknal
      
      // zamykanie dialogu klawiszem ESC
      SwingUtilities.installHideWindowOnEscapeKeyAction(getRootPane(),this);
      
      // Packing again after the listeners and key binding are installed gives the final size,
      // which centerOnScreen needs in order to place the dialog correctly.
      pack();      
      JFCUtils.centerOnScreen(this);
   }

   
   private void initialize() {
      contentPanel = pinPanel;
      // Ustawia opcje okna
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      this.setTitle(ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages").getString("Wprowadzanie kodu PIN"));
      this.setResizable(false);
      getContentPane().add(contentPanel, BorderLayout.CENTER);

      this.pack();
   }
   

   public char[] getPin() {
      // Reads straight from the panel; the intended use is after setVisible(true) has returned.
      return ((EnterPinPanel)contentPanel).getPIN();
   }
   public void addApproveActionListener(ActionListener listener){
      ((EnterPinPanel)contentPanel).addApproveActionListener(listener);
   }
   public void addCancelActionListener(ActionListener listener){
      ((EnterPinPanel)contentPanel).addCancelActionListener(listener);
   }
}
