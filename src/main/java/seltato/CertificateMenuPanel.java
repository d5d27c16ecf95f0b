/*
 * Builds a fixed-layout white menu panel with a title, two explanatory labels, two image buttons
 * and an arrow icon, and opens a dialog on another screen when either button is pressed.
 * onInitialize creates the buttons and wires one shared listener to both; the listener tells them
 * apart by event source. onInitialize must run before onShow, because onShow focuses a button that
 * only exists after initialization.
 */
package seltato;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CertificateMenuPanel extends AbstractPanel {

  InfoLabel    titleLabel = new InfoLabel();
  InfoLabel    descriptionLabel = new InfoLabel();
  InfoLabel    attributeLabel = new InfoLabel();
  /**
   * Both buttons stay null until onInitialize creates them through the theme's button factory.
   */
  ImageButton  certViewerButton;
  ImageButton  attributeCertButton;
  ImageLabel   arrowIcon = new ImageLabel();

  public CertificateMenuPanel() {
  }

  @Override
  public void onInitialize() {

    super.onInitialize();

    setLayout(null);
    setBackground(Color.white);
    setSize(514, 460);

    // The factory builds each button from an off and an on image, a catalog text and a width of
    // 161 pixels.
    ButtonFactory bf = getApplication().getTheme().getButtonFactory();

    certViewerButton = bf.createImageButton("gfx/b_zertifikatviewer_off.gif",
                                            "gfx/b_zertifikatviewer_on.gif",
                                            getMessageText(92000602), 161);
    attributeCertButton = bf.createImageButton("gfx/b_attributzertifikat_off.gif",
                                               "gfx/b_attributzertifikat_on.gif",
                                               getMessageText(92000604), 161);

    titleLabel.setText(getMessageText(92000600));
    titleLabel.setLayout(null);
    titleLabel.setBounds(16, 75, 484, 57);
    add(titleLabel);

    // Beschreibung.
    descriptionLabel.setText(getMessageText(92000601));
    descriptionLabel.setAlignment(2);
    descriptionLabel.setLayout(null);
    descriptionLabel.setBounds(16, 180, 300, 36);
    add(descriptionLabel);
    // The buttons sit at x=338, to the right of the 300-pixel-wide labels starting at x=16, which
    // end at 316 and leave a 22-pixel gap.
    certViewerButton.setBounds(338, 180, 161, 16);
    add(certViewerButton);
    attributeLabel.setText(getMessageText(92000603));
    attributeLabel.setAlignment(2);
    attributeLabel.setBounds(16, 230, 300, 50);
    add(attributeLabel);
    attributeCertButton.setBounds(338, 233, 161, 16);
    add(attributeCertButton);

    add(arrowIcon);
    arrowIcon.setBounds(0, 76, 13, 11);
    arrowIcon.setImage(getApplication().getSignatureService().getIconDirectory());
    arrowIcon.setImage("gfx/pfeil.gif");

    // A single listener instance serves both buttons, so a new button needs its own branch in
    // actionPerformed as well as this registration.
    ButtonActionListener buttonListener = new ButtonActionListener();

    certViewerButton.addActionListener(buttonListener);
    attributeCertButton.addActionListener(buttonListener);
  }

  @Override
  public void onShow() {
    super.onShow();
    certViewerButton.requestFocus();
    titleLabel.setVisible(true);
    repaint();
  }

  final void openCertViewer(ActionEvent e) {
    // Looks up the screen registered as "utilities" in the application context and asks it to show
    // its "CertViewer" dialog.
    getApplication().getContext().getScreen("utilities").showDialog("CertViewer");
  }

  final void openAttributeCertManager() {
    // Opens the "AttributeCert" dialog on the screen registered as "managecerts".
    getApplication().getContext().getScreen("managecerts").showDialog("AttributeCert");
  }

  /**
   * Behandelt Button-Pressed-Events.
   */
  class ButtonActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The comparison is by identity against the button fields, so it only matches the instances
      // created in onInitialize.
      Object o = e.getSource();
      if (o == certViewerButton) {
        openCertViewer(e);
      } else if (o == attributeCertButton) {
        openAttributeCertManager();
      }
    }
  }
}
