/*
 * Builds a narrow side panel with a license button, corner and bar graphics and a logo area, all
 * placed by absolute coordinates. Releasing the mouse on the license button loads a license text
 * from the signature service's resources and shows it in a message dialog. Exiting the application
 * through this panel resets the session context, disposes its dialog and then ends the JVM.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;

import javax.swing.JPanel;

public class LicensePage extends BasePanel {

  protected ImageLabel licenceButton = new ImageLabel();
  protected ImageLabel topCorner = new ImageLabel();
  protected ImageLabel bottomCorner = new ImageLabel();
  protected JPanel topBar = new JPanel();
  protected JPanel bottomBar = new JPanel();

  public LicensePage() {
  }

  @Override
  public void initComponents() {
    super.initComponents();
    
    setLayout(null);
    this.setBackground(Color.white);
    this.setSize( 206, 460 );

    //---- licenceButton ----
    licenceButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    licenceButton.setBackground(new Color(0, 51, 153));
    licenceButton.setForeground(Color.white);
    licenceButton.setFont(new Font("Dialog", Font.BOLD, 12));
    this.add( licenceButton );
    // The 166-pixel button width matches the top and bottom bars, leaving the 40-pixel strip from
    // x 166 to 206 for the corner images.
    licenceButton.setBounds( 0, 354, 166, 22 );

    //---- topCorner ----
    this.add( topCorner );
    topCorner.setForeground(Color.white);
    topCorner.setBounds( 166, 0, 40, 29 );

    //---- bottomCorner ----
    this.add( bottomCorner );
    bottomCorner.setForeground(Color.white);
    bottomCorner.setBounds( 166, 422, 40, 27 );

    //======== topBar ========
    topBar.setLayout(null);
    this.add( topBar );
    topBar.setBackground( new Color( 0, 51, 102 ) );
    topBar.setBounds( 0, 0, 166, 5 );

    //======== bottomBar ========
    bottomBar.setLayout(null);
    this.add( bottomBar );
    bottomBar.setBackground( new Color( 0, 51, 102 ) );
    bottomBar.setBounds( 0, 446, 166, 2 );
    // The inherited logo area starts at y 77 and is 277 high, so it ends at y 354 where the
    // license button begins.
    logoPanel.setBounds(15, 77, 151, 277);
    
    licenceButton.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    licenceButton.setImage("gfx/n_licence.gif");
    cancelButton.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    cancelButton.setImage("gfx/n_abbruch.gif");
    logoLabel.setImage("gfx/logo.gif");
    topCorner.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    topCorner.setImage("gfx/d_bogen_oben.gif");
    bottomCorner.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    bottomCorner.setImage("gfx/d_bogen_linie_unten.gif");
    
    LicenseClickListener listener = new LicenseClickListener();
    licenceButton.addMouseListener(listener);
  }

  @Override
  protected void exitApplication(MouseEvent e) {
    // The session context is reached through a cast to ProcessManager, so the application context
    // must be a ProcessManager here.
    SessionContext pMgr = ((ProcessManager) getApplication().getContext()).getContext();
    pMgr.reset();
    pMgr.disposeDialog();
    // Terminates the JVM, so the reset and dialog disposal above must come first or they would
    // never run.
    System.exit(0);
  }

  protected void showLicense(MouseEvent e) {
    try {
      // The license bytes are decoded as UTF-8 and wrapped in pre tags; if loading or showing
      // fails, the exception is dropped and no dialog appears.
      byte[] licenseData = getApplication().getSignatureService().getResourceLoader().loadResource("signature/lizenz.txt").getContent();
      String licenseText = new String(licenseData, StandardCharsets.UTF_8);
      MessageDialog md = new MessageDialog((Frame)getParentWindow(), AbstractScreen.localize(10140001), "<pre>" + licenseText + "</pre>");
      md.setVisible(true);
    }
    catch(Exception exp) { }
  }

  class LicenseClickListener extends MouseAdapter {

    @Override
    public void mouseReleased(MouseEvent e) {
      // Checks the source so the listener acts only on releases of the license button.
      if (e.getSource() == licenceButton) {
        showLicense(e);
      }
    }
    
  }
  
}
