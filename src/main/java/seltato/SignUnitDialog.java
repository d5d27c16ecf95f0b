package seltato;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The login dialog of the SecAuthenticator: the selection strip on the left
 * ({@link AuthSelectPanel}) beside the sign units of the session and their login
 * ({@link SettingsPanel}), and the information page ({@link InfoPanel}). Closing the window
 * cancels the login.
 */
public class SignUnitDialog extends AuthDialogBase {

   /** Name of the selection strip. */
   public static final String SELECT = "Select";

   /** Name of the page with the sign units and the login. */
   public static final String SETTINGS = "Settings";

   /** Name of the information page. */
   public static final String INFO = "Info";

   public SignUnitDialog(JFrame frame) {
      super(frame);
   }

   public SignUnitDialog(JDialog dialog) {
      super(dialog);
   }

   /**
    * Builds the dialog, shows the sign units and waits while the (modal) window is shown.
    */
   @Override
   public void initialize(AuthenticationSession secMgr) throws StatusException {
      super.initialize(secMgr);
      // The listener has to be added before showWindow, which blocks while the modal window is
      // open; added after it, closing the window would not cancel the login.
      getWindow().addWindowListener(new CloseListener());
      showPanel(SETTINGS);
      showWindow();
   }

   @Override
   public DialogPanelBase createPanel(String name) {
      switch (name) {
      case SELECT:
         AuthSelectPanel select = new AuthSelectPanel();
         select.setProcMgr(this);
         select.initLayout();
         return select;
      case INFO:
         InfoPanel info = new InfoPanel();
         info.setProcMgr(this);
         // The back target is the page current when the info page is created, so the info page
         // returns to whatever page was shown then.
         info.setBackTarget(getCurrentName());
         info.buildLayout();
         info.setParentPage(SELECT);
         info.setPageId(1);
         return info;
      case SETTINGS:
         SettingsPanel settings = new SettingsPanel();
         settings.setProcMgr(this);
         settings.buildLayout();
         settings.updateTitle("Anmeldung");
         settings.setParentPage(SELECT);
         settings.setPageId(0);
         return settings;
      default:
         // Only SELECT, INFO and SETTINGS have panels; any other name is refused.
         throw new IllegalArgumentException("No panel '" + name + "' in " + this);
      }
   }

   /**
    * Shows the sign units again.
    */
   @Override
   public void refresh() {
      showPanel(SETTINGS);
   }

   /**
    * Cancels the login when the user closes the window.
    */
   class CloseListener extends WindowAdapter {
      @Override
      public void windowClosing(WindowEvent e) {
         // The session is cancelled before the window is disposed.
         getSecMgr().onUserCancel();
         disposeWindow();
      }
   }
}
