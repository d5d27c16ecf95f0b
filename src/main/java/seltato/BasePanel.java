package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the side panels beside the pages of the signer's wizards ({@link LicensePage},
 * {@link ButtonBarPage}): a column with the logo, the content of the step, the navigation, the
 * help, exit and cancel buttons and a footer line. It is built once by {@link #init()} (its
 * components, then its view) and shown again with {@link #refresh()}. The panel belongs to the
 * controller of its wizard ({@link #getApplication()}) or to a dialog ({@link #getDialog()}).
 */
@SuppressWarnings("serial")
public class BasePanel extends JPanel {

  /** The area of the logo and the step's content. */
  protected JPanel logoPanel = new JPanel();

  protected ImageLabel logoLabel = new ImageLabel();

  /** The content of the step, shown under the logo. */
  protected JPanel contentPanel = new JPanel();

  /** The area of the navigation buttons. */
  protected JPanel navigationPanel = new JPanel();

  protected ImageLabel cancelButton = new ImageLabel();

  protected ImageLabel exitButton = new ImageLabel();

  protected ImageLabel helpButton = new ImageLabel();

  protected JLabel footerLabel = new JLabel();

  private AbstractScreen application;

  private AuthDialog dialog;

  /**
   * Null layout: every child is placed with setBounds in initComponents.
   */
  public BasePanel() {
    setLayout(null);
  }

  /**
   * Builds the panel: its components, then its view.
   */
  public void init() {
    initComponents();
    buildView();
  }

  /**
   * Places the logo with the content area, the navigation, the cancel button and the footer.
   */
  public void initComponents() {
    logoPanel.setLayout(null);
    logoPanel.setBackground(Color.white);
    // The logo label spans y 29 to 77, so this area starts right below it and ends at 354. The
    // cancel button follows at 376 and the footer at 430 to 447.
    logoPanel.setBounds(15, 77, 151, 277);
    add(logoPanel);
    contentPanel.setLayout(null);
    contentPanel.setOpaque(false);
    // Same size as logoPanel and transparent, so the white background of logoPanel shows through.
    contentPanel.setBounds(0, 0, 151, 277);
    logoPanel.add(contentPanel);
    logoLabel.setBounds(15, 29, 151, 48);
    add(logoLabel);
    navigationPanel.setLayout(null);
    // No bounds are given here, so it stays zero-sized until a subclass places it.
    add(navigationPanel);
    // The application must be set before init for the logo to get its resource loader. Otherwise
    // the label has none.
    if (null != application && null != application.getContext()) {
      JarArchive images = application.getSignatureService().getResourceLoader();
      logoLabel.setResourceLoader(images);
    }
    cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    cancelButton.setBounds(0, 376, 166, 22);
    // The labels act as buttons through a mouse listener only, so they cannot be reached with the
    // keyboard.
    cancelButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        onCancel(e);
      }
    });
    add(cancelButton);
    footerLabel.setBounds(0, 430, 166, 17);
    add(footerLabel);
  }

  /**
   * Fills the content of the step; here nothing.
   */
  public void buildView() {
  }

  /**
   * Shows the panel again after its state changed.
   */
  public void refresh() {
    revalidate();
    repaint();
  }

  /**
   * Called by the cancel button: ends the application.
   */
  protected void onCancel(MouseEvent e) {
    exitApplication(e);
  }

  /**
   * Called by the help button; here nothing is shown.
   */
  protected void onHelp(MouseEvent e) {
  }

  /**
   * Closes the window of the panel.
   */
  protected void exitApplication(MouseEvent e) {
    Window window = getParentWindow();
    if (null != window) {
      // Without a window ancestor, cancel does nothing.
      window.dispose();
    }
  }

  /**
   * @return the window the panel is shown in, the owner of its message dialogs
   */
  public Window getParentWindow() {
    return SwingUtilities.getWindowAncestor(this);
  }

  /**
   * @return the controller of the wizard the panel belongs to
   */
  public AbstractScreen getApplication() {
    return application;
  }

  public AbstractScreen getWizard() {
    return getApplication();
  }

  public void setApplication(AbstractScreen application) {
    this.application = application;
  }

  /**
   * @return the dialog the panel is shown in, null if none was set
   */
  public AuthDialog getDialog() {
    return dialog;
  }

  public void setDialog(AuthDialog dialog) {
    this.dialog = dialog;
  }
}
