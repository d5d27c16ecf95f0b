/*
 * Shows a fixed-layout dialog that asks for a username and password for the HTTP proxy given by
 * host and port, with a caption for the authentication area. The constructors build everything in
 * initLayout. The OK button, Enter and Alt+K set the confirmed flag and hide the dialog, while
 * Cancel and Alt+B clear the password and hide it. Callers then read getUsername and getPassword,
 * which throw unless confirmed and empty each field after reading, so each value can be fetched
 * once. Colors come from the service context's general options, or from defaults when there are
 * none, and addNotify grows the window by its frame insets once and recenters it.
 */
package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;

public class ProxyAuthDialog extends DialogBase {
  /**
   * Set by the first addNotify, so the inset adjustment and recentering run only once; a later
   * addNotify would otherwise enlarge the window and shift the children again.
   */
  protected boolean centered;
  /**
   * True once the user confirmed. It is never reset, so one confirmation
   * unlocks the getters for the rest of this dialog's life.
   */
  private boolean confirmed;

  JTextField usernameField = new JTextField();
  JPasswordField passwordField = new JPasswordField();

  public ProxyAuthDialog(JDialog owner, TCPHostPort hostPort, String area, ServiceContext context) {
    super(owner, context);
    initLayout(hostPort, area);
  }
  public ProxyAuthDialog(Frame owner, TCPHostPort hostPort, String area, ServiceContext context) {
    super(owner, context);
    initLayout(hostPort, area);
  }
  private ImageButton cancelButton;
  private ImageButton okButton;
  JPanel separator = new JPanel();
  JLabel proxyLabel = new JLabel();
  JLabel proxyValue = new JLabel();
  JLabel areaLabel = new JLabel();
  JLabel areaValue = new JLabel();
  ImageLabel headerLabel = new ImageLabel();

  /**
   * Uses absolute positioning (null layout), so every child gets explicit bounds or a location.
   * The 444x216 size is the content area, to which addNotify later adds the insets.
   */
  private final void initLayout(TCPHostPort hostPort, String area) {
    getContentPane().setLayout(null);
    getContentPane().setBackground(Color.white);
    getContentPane().setForeground(Color.black);
    getContentPane().setFont(new Font("Dialog", Font.PLAIN, 12));
    setSize(444,216);
    setVisible(false);
    ServiceContext context = this.getServiceContext();
    // Without a context, a ComponentFactory built with nulls supplies the buttons, so the dialog
    // can still be built.
    ButtonFactory factory = (null == context ? new ComponentFactory(null, null) : context.getCallbacks());
    cancelButton = factory.createCancelButton(90);
    okButton = factory.createOkButton(70);
    getContentPane().add(usernameField);
    usernameField.setBounds(250,102,182,24);
    passwordField.setEchoChar('*');
    getContentPane().add(passwordField);
    passwordField.setBounds(250,132,182,24);
    getContentPane().add(okButton);
    okButton.setLocation(362,168);
    getContentPane().add(cancelButton);
    cancelButton.setLocation(250,168);
    headerLabel.setText("HTTP Proxy Autorisierung");
    getContentPane().add(headerLabel);
    headerLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    headerLabel.setBounds(12,12,420,24);
    separator.setLayout(null);
    getContentPane().add(separator);
    separator.setBackground(Color.lightGray);
    separator.setBounds(12,36,420,1);
    proxyLabel.setText("Proxy:");
    getContentPane().add(proxyLabel);
    proxyLabel.setBounds(12,48,84,24);
    proxyValue.setText("...");
    getContentPane().add(proxyValue);
    proxyValue.setFont(new Font("Dialog", Font.BOLD, 12));
    proxyValue.setBounds(108,48,324,24);
    areaLabel.setText("Bereich:");
    getContentPane().add(areaLabel);
    areaLabel.setBounds(12,72,96,24);
    areaValue.setText("...");
    getContentPane().add(areaValue);
    areaValue.setFont(new Font("Dialog", Font.BOLD, 12));
    areaValue.setBounds(108,72,324,24);
    // passwordLabel and usernameLabel are declared at the end of the class, but instance field
    // initializers run before the constructor body calls initLayout, so both already exist here.
    getContentPane().add(passwordLabel);
    passwordLabel.setForeground(new Color(0x3399));
    passwordLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    passwordLabel.setBounds(12,132,264,24);
    getContentPane().add(usernameLabel);
    usernameLabel.setForeground(new Color(0x3399));
    usernameLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    usernameLabel.setBounds(12,102,264,18);

    setTitle("Acme Proxy Interface");
    // With no context, or no options from it, defaults are read from an empty Properties object.
    GeneralOptions options = (null == context ? null : context.getGeneralOptions());
    if (null == options) {
      options = new GeneralOptions(new PropertyUtil(new java.util.Properties()));
    }
    setBackground(options.getPinDialogDlgBgColor());
    Color textBgColor = options.getPinDialogTextBgColor();
    Color textColor = options.getPinDialogTextColor();
    headerLabel.setBackground(textBgColor);
    headerLabel.setForeground(textColor);
    Color buttonColor = options.getPinDialogButtonColor();
    Color buttonText = options.getPinDialogButtonText();
    okButton.setBackground(buttonColor);
    okButton.setForeground(buttonText);
    cancelButton.setBackground(buttonColor);
    cancelButton.setForeground(buttonText);
    Color pinColor = options.getPinDialogLPinInstructionColor();
    passwordLabel.setForeground(pinColor);
    Color separatorColor = options.getPinDialogLineColor();
    separator.setBackground(separatorColor);
    // The header image is set only when a context supplies a resource loader; otherwise the header
    // keeps its text.
    if (null != context) {
      headerLabel.setResourceLoader(context.getResourceLoader());
      headerLabel.setImagePath("gfx/h_proxyauthentication.gif");
    }
    // The header is stretched over the whole 444-wide top band, and the separator line under it is
    // hidden.
    headerLabel.setBounds(0, 0, 444, 36);
    separator.setVisible(false);
    ButtonListener listener = new ButtonListener();
    okButton.addActionListener(listener);
    cancelButton.addActionListener(listener);
    Dimension size = this.getSize();
    Dimension screenSize = getToolkit().getScreenSize();
    // Centers by half the free screen space, e.g. a 1920x1080 screen and a 444x216 dialog give
    // (738, 432).
    setLocation((int) Math.round((screenSize.width-size.width)/2.0), (int) Math.round((screenSize.height-size.height)/2.0));
    usernameLabel.setText("Benutzername");
    passwordLabel.setText("Kennwort");
    // Replaces the ... placeholders set earlier with host:port and the area text.
    proxyValue.setText(hostPort.getHostName() + ":" + hostPort.getPort());
    areaValue.setText(area);
    // The key handler sits on the password field and both buttons, so Enter in any of them
    // confirms, the cancel button included.
    KeyHandler keyListener = new KeyHandler();
    passwordField.addKeyListener(keyListener);
    okButton.addKeyListener(keyListener);
    cancelButton.addKeyListener(keyListener);
  }
  /**
   * Dispatches by event source, since one listener serves both buttons.
   */
  class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == okButton) {
        onOkPressed(e);
      } else if (source == cancelButton) {
        onCancelPressed(e);
      }
    }
  }

  /**
   * Only this path and the confirm keys set confirmed.
   */
  final void onOkPressed(ActionEvent actionEvent) {
    confirmed = true;
    setVisible(false);
  }

  /**
   * Throws StatusException with code 9 unless confirmed; otherwise returns the typed text and
   * clears the field, so a second call returns an empty string.
   */
  public String getUsername() throws StatusException {
    if (!confirmed) {
      throw new StatusException(9, "Password dialog was canceled.");
    }
    String retval = usernameField.getText();
    usernameField.setText("");
    return retval;
  }

  /**
   * Same contract as getUsername, for the password field.
   */
  public String getPassword() throws StatusException {
    if (!confirmed) {
      throw new StatusException(9, "Password dialog was canceled.");
    }
    String retval = passwordField.getText();
    passwordField.setText("");
    return retval;
  }

  /**
   * Cancel clears only the password; the username stays in its field and confirmed is left as it
   * was, so an earlier confirmation still unlocks the getters.
   */
  final void onCancelPressed(ActionEvent actionEvent) {
    passwordField.setText("");
    setVisible(false);
  }

  /**
   * The size is read before super.addNotify because getInsets reports the frame borders only once
   * the native peer exists. With insets left 4, right 4, top 30 and bottom 4, the window becomes
   * 452x250 and a child at (250,168) moves to (254,198), keeping the designed layout inside the
   * frame.
   */
  public void addNotify() {
    // Record the size of the window prior to calling parents addNotify.
    Dimension d = getSize();
    super.addNotify();
    if (centered) {
      return;
    }
    // Center if first time.
    // Adjust the size of the dialog to account for the inset size.
    Dimension dialogSize;
    Insets insets = getInsets();
    setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
    // and adjust insets for all children of this container.
    for (Component comp : getComponents()) {
      Point pos;
      pos = comp.getLocation();
      pos.translate(insets.left, insets.top);
      comp.setLocation(pos);
    }
    // Center the dialog.
    centered = true;
    dialogSize = getSize();
    Dimension screenSize = getToolkit().getScreenSize();
    setLocation((int) Math.round((screenSize.width - dialogSize.width) / 2.0), (int) Math.round((screenSize.height - dialogSize.height) / 2.0));
  }
  class KeyHandler implements KeyListener {
    // Alt+K confirms, Alt+B cancels.
    public void keyTyped(KeyEvent e) {
      // getModifiers must equal ALT_MASK exactly, so Alt together with Shift or Ctrl does nothing,
      // and only lowercase k and b match.
      if (e.getModifiers() == KeyEvent.ALT_MASK) {
        if (e.getKeyChar() == 'k') {
          confirmed = true;
          setVisible(false);
        } else if (e.getKeyChar() == 'b') {
          passwordField.setText("");
          setVisible(false);
        }
      }
    }
    public void keyPressed(KeyEvent e) {
      // Enter confirms whatever the modifiers are.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        confirmed = true;
        setVisible(false);
      }
    }
    public void keyReleased(KeyEvent e) {
    }
  }

InfoLabel passwordLabel = new InfoLabel();
InfoLabel usernameLabel = new InfoLabel();
}
