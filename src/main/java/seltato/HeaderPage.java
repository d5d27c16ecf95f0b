/*
 * Builds a fixed-size header dialog by absolute positioning: dark top and bottom borders, two
 * corner images, a status bar image and the inherited left and right buttons. As a StatusListener
 * it swaps the status bar image whenever an event name arrives, and it shows incoming message text
 * in the inherited message label.
 */
package seltato;

import java.awt.Color;

import javax.swing.JPanel;

public class HeaderPage extends BaseDialog implements StatusListener {

  ImageLabel statusBar = new ImageLabel();
  JPanel topBorder = new JPanel();
  JPanel bottomBorder = new JPanel();
  ImageLabel topCorner = new ImageLabel();
  ImageLabel bottomCorner = new ImageLabel();

  public HeaderPage() {
  }

  @Override
  public void initComponents() {
    // The inherited setup runs first, and the layout below then places the inherited leftButton
    // and rightButton by fixed coordinates.
    super.initComponents();
    setLayout(null);
    this.setBackground(Color.white);
    this.setSize( 514, 460 );

    //---- statusBar ----
    this.add( statusBar );
    statusBar.setBounds( 0, 55, 500, 11 );

    //======== topBorder ========
    topBorder.setLayout(null);
    this.add( topBorder );
    topBorder.setBackground( new Color( 0, 51, 102 ) );
    topBorder.setBounds( 0, 0, 514, 29 );

    //======== bottomBorder ========
    bottomBorder.setLayout(null);
    this.add( bottomBorder );
    bottomBorder.setBackground( new Color( 0, 51, 102 ) );
    bottomBorder.setBounds( 0, 422, 514, 2 );

    //---- topCorner ----
    this.add( topCorner );
    topCorner.setBounds( 500, 29, 14, 12 );

    //---- bottomCorner ----
    this.add( bottomCorner );
    bottomCorner.setBounds( 500, 448, 14, 12 );

    // Each image label receives the signature service's resource loader before its image path is
    // set.
    topCorner.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    topCorner.setImage("gfx/ecke_blau_oben.gif");
    bottomCorner.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    bottomCorner.setImage("gfx/ecke_blau_unten.gif");
    statusBar.setResourceLoader(getApplication().getSignatureService().getResourceLoader());
    statusBar.setImage("gfx/h_0_blank.gif");
    
    // Both inherited buttons sit at y 396; the right one spans x 428 to 499, inside the 500-pixel
    // width of the status bar.
    rightButton.setBounds(  428, 396, 71, 16 );
    leftButton.setBounds(0, 396, 71, 16 );

  }

  @Override
  public void setStatusImage(String event) {
    // The event string is used directly as the image path for the status bar.
    statusBar.setImage(event);
  }
  
  /**
   * Static, so subclasses can resolve catalog texts by number without an instance.
   */
  protected static String messageText(int msgNumber) {
    return MessageCatalog.getText(msgNumber);
  }
  
  @Override
  public void onMessage(String msg) {
    messageLabel.setText(msg);
    messageLabel.repaint();
  }

}
