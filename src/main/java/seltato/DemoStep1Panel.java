/*
 * Builds a fixed-layout 206 by 460 pixel panel that shows one step image inside the content panel.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;

public class DemoStep1Panel extends LicensePage {

	// Visual components
	ImageLabel stepImage = new ImageLabel();



	public void buildView() {
		super.buildView();
		setLayout(null);
		setSize(206, 460);

		stepImage.setBackground(new Color(0, 51, 153));
		stepImage.setForeground(Color.white);
		stepImage.setFont(new Font("Dialog", Font.BOLD, 14));
		stepImage.setBounds(0, 0, 151, 55);
		contentPanel.add(stepImage);


		// The image is given the signature service's image base before the GIF path.
		ProcessInfo processInfo = getWizard().getSignatureService();
		stepImage.setImage(processInfo.getImageBase());
		stepImage.setImage("gfx/n_demo_1_on.gif");
	}



}
