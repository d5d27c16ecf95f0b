package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The sign units of a SecAuthenticator session ({@link SettingsPanel}): the card readers and soft
 * keys of the session's settings with the certificate each holds, the SecSign ID of the user and,
 * if allowed, the login at the SecRouter with the selected card.
 */
@SuppressWarnings("serial")
public class ListPanel extends JPanel {

   private final AuthDialogPanel page;

   private final AuthenticationSession session;

   private final CardSessionListener cardSession;

   private final DefaultListModel<String> units = new DefaultListModel<>();

   private final JTextField secSignIdField = new JTextField();

   private final JLabel statusLabel = new JLabel();

   /**
    * @param page        the page the list is shown on, whose window is closed after the login
    * @param session     the session whose sign units are listed and that logs in
    * @param cardSession the session told to go on with its card after the search
    * @param plainFont   font of the list
    * @param boldFont    font of the captions
    * @param allowLogin  whether the login button is shown
    */
   public ListPanel(AuthDialogPanel page, AuthenticationSession session, CardSessionListener cardSession,
         Font plainFont, Font boldFont, boolean allowLogin) {
      this.page = page;
      this.session = session;
      this.cardSession = cardSession;
      // With no layout manager, each child below is placed only by its setBounds call. A new
      // component needs bounds of its own or it will not show.
      setLayout(null);

      JLabel caption = new JLabel("Kartenleser und Software-Schl\u00fcssel");
      caption.setFont(boldFont);
      caption.setBounds(15, 40, 500, 20);
      add(caption);

      JList<String> list = new JList<>(units);
      list.setFont(plainFont);
      JScrollPane scrollPane = new JScrollPane(list);
      scrollPane.setBounds(15, 65, 500, 200);
      add(scrollPane);

      JLabel idCaption = new JLabel("SecSign ID");
      idCaption.setFont(boldFont);
      idCaption.setBounds(15, 280, 120, 20);
      add(idCaption);
      secSignIdField.setFont(plainFont);
      secSignIdField.setBounds(140, 280, 250, 22);
      // The field is filled before the search at the end of the constructor, because search reads
      // its text.
      secSignIdField.setText(session.loadPrevSecSignId());
      add(secSignIdField);

      ImageButton searchButton = session.getButtonFactory().createButton("Suchen", 96);
      searchButton.setBounds(15, 320, 96, 24);
      searchButton.addActionListener(this::onSearch);
      add(searchButton);

      ImageButton loginButton = session.getButtonFactory().createButton("Anmelden", 96);
      loginButton.setBounds(125, 320, 96, 24);
      loginButton.setVisible(allowLogin);
      loginButton.addActionListener(this::onLogin);
      add(loginButton);

      statusLabel.setFont(plainFont);
      statusLabel.setForeground(Color.darkGray);
      statusLabel.setBounds(15, 355, 500, 20);
      add(statusLabel);
      // Searching once here means the list is already filled when the panel first shows.
      search();
   }

   /**
    * Searches the sign units of the session and lists them with their certificates.
    */
   final void search() {
      // The list is cleared first, so a repeated search shows only its own result. After an
      // exception the list stays empty.
      units.clear();
      try {
         session.performLogin(false, secSignIdField.getText());
         if (session.isCardInserted()) {
            // Only the first certificate of the chain is listed. A null certificate is shown as
            // "-".
            X509CertImpl cert = session.getCertificateChain()[0];
            units.addElement(session.getCardReader() + ": "
                  + (null == cert ? "-" : cert.getSubject().getNameString()));
         }
         statusLabel.setText(units.isEmpty() ? "Keine Karte gefunden." : "Karte gefunden.");
         // This runs only when the search did not throw. On an exception the status shows the
         // exception's message instead.
         cardSession.resumeCardSession();
      } catch (Exception e) {
         Logger.logException(e);
         statusLabel.setText(e.getMessage());
      }
   }

   final void onSearch(ActionEvent e) {
      search();
   }

   /**
    * Logs in at the SecRouter; after the login the dialog is closed.
    */
   final void onLogin(ActionEvent e) {
      String secSignId = secSignIdField.getText().trim();
      // A blank or whitespace-only ID is passed as null.
      if (!session.loginWithErrorDialog(secSignId.isEmpty() ? null : secSignId)) {
         page.getProcMgr().disposeWindow();
      }
   }
}
