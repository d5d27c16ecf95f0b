/*
 * Builds a fixed-layout panel holding one signature step image, then repaints it through refresh.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;

public class SignatureStepPanel extends LicensePage {
	
	// Visual components
	ImageLabel signatureImage = new ImageLabel();


	public void buildView() {
		super.buildView();
		setLayout(null);
		setSize(206, 460);

		signatureImage.setBackground(new Color(0, 51, 153));
		signatureImage.setForeground(Color.white);
		signatureImage.setFont(new Font("Dialog", Font.BOLD, 14));
		signatureImage.setBounds(0, 0, 151, 64);
		contentPanel.add(signatureImage);

		ProcessInfo psi = getWizard().getSignatureService();
		signatureImage.setImage(psi.getImageBase());
		// The main and alternate images are set to the same off-state GIF.
		signatureImage.setImage("gfx/n_signatur_0_off.gif");
		signatureImage.setAlternateImage("gfx/n_signatur_0_off.gif");
		refresh();
	}

	public void refresh() {
		super.refresh();

		// Requests a repaint within 100 ms and syncs the toolkit so the drawing is flushed to the
		// screen.
		repaint(100);
		getToolkit().sync();
	}

}
