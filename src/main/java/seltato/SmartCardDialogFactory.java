package seltato;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The DialogFactory that give functionality to call dialog for hardware init and PIN check/unlock.
 */
public final class SmartCardDialogFactory extends BaseDialogController {

  /**
   * Replaced on every showInit or showWithMode call. createInitPanel dereferences it, so dialogs
   * can only be built after one of those calls.
   */
  private SmartCardPinHandler smartCardHandler;

  /**
   * Constructs a new SmartCardDialogFactory that is bound to a JFrame as owner.
   *
   * @param owner the parent JFrame of the dialog, or null
   */
  public SmartCardDialogFactory(JFrame owner) {
    super(owner);
  }

  /**
   * Constructs a new SmartCardDialogFactory that is bound to a JDialog as owner.
   *
   * @param owner the parent JDialog of the dialog, or null
   */
  public SmartCardDialogFactory(JDialog owner) {
    super(owner);
  }

  /**
   * Constructs a new SmartCardDialogFactory for a given component.
   *
   * @param comp the component to draw this dialog for
   * @param parent the parent panel of the dialog, or null if root panel
   */
  public SmartCardDialogFactory(Window comp, JPanel parent) {
    super(comp, parent);
  }

  /**
   * Creates a new instance of the Dialog2-object in form of the subclass with a given dialogID.
   *
   * @param dialogId the identifier of the dialog
   * @return a new instance of the dialog
   */
  @Override
  public Dialog2 createDialog(String dialogId) {
    Dialog2 dlg = null;
    if (null != dialogId) {
      boolean saveDialogId = true;
      switch (dialogId) {
        case "DlgInitSmartcard":
          dlg = createInitSmartcardDialog();
          break;
        // The statuses 0, 2 and 1 match the modes used by showWithMode for these ids.
        case "ChangePin":
          dlg = createChangePinDialog(0);
          break;
        case "ChangeTransPin":
          dlg = createChangePinDialog(2);
          break;
        case "UnblockWithPuk":
          dlg = createChangePinDialog(1);
          break;
        case "TransPinEntry":
          dlg = createTransPinEntryDialog();
          break;
        case "TransportPINBlocked":
          dlg = createTransPinBlockedDialog();
          break;
        case "PukEntry":
          dlg = createPinEntryDialog(true);
          break;
        case "PinEntry":
          dlg = createPinEntryDialog(false);
          break;
        case "Info":
          // "Info" is shown without becoming the current dialogId, so the previous id stays
          // recorded.
          saveDialogId = false;
          dlg = createInfoDialog();
          break;
        case "DlgConnectorConfig":
          dlg = createConnectorConfigDialog();
          break;
        default:
          throw new NullPointerException(
              "Dialog-ID '" + dialogId + "' not defined in " + toString());
      }
      if (saveDialogId) {
        this.currentDialogId = dialogId;
      }
    }
    return dlg;
  }

  /**
   * Creates the init panel with or without select panel.
   *
   * @param showSelect true if panel are with select button
   * @return the created panel
   */
  private final BasePanel2 createInitPanel(boolean showSelect, boolean showConnectorConfig) {
    // Stays 0 when the handler reports no signatures (null array).
    int numberSigs = 0;
    SecSignerApp handler = smartCardHandler.getHandler();
    SignUnit2[] sigs = handler.getSignatures();
    if (null != sigs) {
      numberSigs = sigs.length;
    }
    InitSelectPanel panel = new InitSelectPanel(numberSigs, showSelect, showConnectorConfig);
    panel.setController(this);
    panel.setSmartCardHandler(smartCardHandler);
    panel.layoutComponents();
    panel.setSettings(getDialogSettings());
    return panel;
  }

  /**
   * Creates the confirmation dialog for init hardware.
   *
   * @return the created smartcard init dialog.
   */
  private final Dialog2 createInitSmartcardDialog() {
    ConfirmDialog dlg = new ConfirmDialog();
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    boolean showSelect = true;
    boolean showConnectorConfig = true;
    dlg.setTitle(getMessage(91000042));
    dlg.setPanel(createInitPanel(showSelect, showConnectorConfig));
    dlg.setMessage("");
    dlg.setHelpId(null);
    // Only the init dialog uses button mode 1; the PIN dialogs use 0 and the info dialog -1.
    dlg.setButtonMode(1);
    return dlg;
  }

  /**
   * Creates the dialog for pin change.
   *
   * @return the created dialog.
   */
  private final Dialog2 createChangePinDialog(int statusCode) {
    ChangePinDialog dlg = new ChangePinDialog(statusCode);
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    boolean showSelect = false;
    boolean showConnectorConfig = false;
    dlg.setTitle(getMessage(91000042));
    dlg.setPanel(createInitPanel(showSelect, showConnectorConfig));
    dlg.setHelpId(null);
    dlg.setButtonMode(0);
    return dlg;
  }

  /**
   * Creates the transport PIN entry dialog.
   *
   * @return the created dialog.
   */
  private final Dialog2 createTransPinEntryDialog() {
    TransPinEntryDialog dlg = new TransPinEntryDialog();
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    boolean showSelect = false;
    boolean showConnectorConfig = false;
    dlg.setTitle(getMessage(92000109));
    dlg.setPanel(createInitPanel(showSelect, showConnectorConfig));
    dlg.setMessage("");
    dlg.setHelpId(null);
    dlg.setButtonMode(0);
    return dlg;
  }

  /**
   * Creates the dialog for a blocked transport PIN.
   *
   * @return the created dialog.
   */
  private final Dialog2 createTransPinBlockedDialog() {
    TransPinBlockedDialog dlg = new TransPinBlockedDialog();
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    boolean showSelect = false;
    boolean showConnectorConfig = false;
    dlg.setTitle(getMessage(92000109));
    dlg.setPanel(createInitPanel(showSelect, showConnectorConfig));
    dlg.setMessage("");
    dlg.setHelpId(null);
    dlg.setButtonMode(0);
    return dlg;
  }

  /**
   * Creates the pin entry dialog.
   *
   * @param unblock true for PUK entry, false for PIN entry
   * @return the created dialog.
   */
  private final Dialog2 createPinEntryDialog(boolean unblock) {
    PinEntryDialog dlg = new PinEntryDialog(unblock);
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    boolean showSelect = false;
    boolean showConnectorConfig = false;
    dlg.setTitle(getMessage(92000110));
    dlg.setPanel(createInitPanel(showSelect, showConnectorConfig));
    dlg.setMessage("");
    dlg.setHelpId("ChangePin");
    dlg.setButtonMode(0);
    return dlg;
  }

  /**
   * Create a smartcard info dialog.
   *
   * @return the created dialog
   */
  private final Dialog2 createInfoDialog() {
    // This is the only dialog here without a title.
    InfoDialog dlg = new InfoDialog(40, 40);
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    dlg.setPanel(createInitPanel(false, false));
    dlg.setMessage(null);
    // The info text goes into the help id slot.
    dlg.setHelpId(getCurrentDialogId());
    dlg.setButtonMode(-1);
    return dlg;
  }

  /** Creates the connector configuration dialog. */
  public Dialog2 createConnectorConfigDialog() {
    ConnectorConfigDialog dlg = new ConnectorConfigDialog();
    dlg.setController(this);
    dlg.setSmartCardHandler(smartCardHandler);
    dlg.init();
    dlg.setPanel(createInitPanel(false, false));
    dlg.setMessage(null);
    dlg.setTitle("Konnektor-Konfiguration");
    dlg.setHelpId("DlgInitSmartcard");
    dlg.setButtonMode(0);
    return dlg;
  }

  /**
   * Shows the smart card initialisation dialog.
   *
   * @param app The secsigner app
   */
  public void showInit(SecSignerApp app, SignerCallback callback) {
    // A fresh handler on each call, so a callback from an earlier call is never reused.
    super.setApplication(app);
    Window owner = getWindow();
    smartCardHandler = new SmartCardPinHandler(owner);
    smartCardHandler.attach(app, callback);
    showDialog("DlgInitSmartcard");
    display();
  }

  /**
   * Modes 0, 1 and 2 pick change PIN, unblock with PUK and change transport PIN. Any other mode
   * shows no dialog but still calls display().
   */
  public void showWithMode(SecSignerApp app, SignerCallback callback, int mode) {
    super.setApplication(app);
    Window owner = getWindow();
    smartCardHandler = new SmartCardPinHandler(owner);
    smartCardHandler.attach(app, callback);
    switch (mode) {
      case 0:
        // change pin
        showDialog("ChangePin");
        break;
      case 1:
        // unblock with puk
        showDialog("UnblockWithPuk");
        break;
      case 2:
        // change transport pin
        showDialog("ChangeTransPin");
        break;
      default:
        break;
    }
    display();
  }

  /**
   * Retrieves the message for the requested id.
   *
   * @param id the ID of the message
   * @return the message
   */
  public static String getMessage(int id) {
    return MessageCatalog.getMessage(id);
  }
}
