/*
 * Builds a fixed-layout page showing terms read from a configured file in a read-only text pane,
 * with a confirm button and, when the sign-on options allow card initialisation, a warning, hint
 * and unlock-card button. buildView loads the terms before filling the pane and wires both buttons
 * to one shared listener that dispatches on the event source. canProceed asks the signature
 * service whether the terms were accepted and shows a message dialog if not.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class TermsAndConditionsPanel extends HeaderPage {
	/**
	 * Set only by loadTerms, either to the decoded file or to a fallback message; buildView copies
	 * it into termsField.
	 */
	private String termsText;

	ImageLabel arrowUpper = new ImageLabel();
	ImageLabel arrowLower = new ImageLabel();
	ImageLabel arrowCard = new ImageLabel();
	InfoLabel hintLabel = new InfoLabel();

	InfoLabel heading = new InfoLabel();
	InfoLabel description = new InfoLabel();
	ImageButton confirm;
	ImageButton unlockCard;
	JTextPane termsField = new JTextPane();
	JScrollPane termsScrollPane = new JScrollPane();
	String dialogTitle;

	JLabel cardHint = new JLabel();
	InfoLabel warningLabel = new InfoLabel();


	public void buildView() {
		super.buildView();
		SignOnOptions sp = (SignOnOptions) getWizard().getDocumentService().getOptions();
		ButtonFactory buttonFactory = getWizard().getDocumentService().getButtonFactory();
		confirm = buttonFactory.createButton(messageText(91000006), 71);
		unlockCard = buttonFactory.createButton(messageText(92000109), 130);

		// Must run before termsField.setText below, which reads termsText.
		loadTerms();

		setLayout(null);
		setBackground(Color.white);
		setSize(514, 460);

		arrowLower.setBounds(0, 78, 12, 13);
		add(arrowLower);

		heading.setText(messageText(96000021) + ":");
		heading.setLayout(null);
		heading.setBounds(16, 75, 484, 20);
		add(heading);

		termsField.setFont(new Font("Dialog", Font.PLAIN, 12));
		termsField.setEditable(false);
		termsField.setText(termsText);
		termsScrollPane.setBounds(16, 100, 484, 150);
		termsScrollPane.setViewportView(termsField);
		add(termsScrollPane);

		description.setText(messageText(96000022));
		description.setLayout(null);
		description.setFont(new Font("Dialog", Font.PLAIN, 12));
		add(description);
		description.setBounds(16, 260, 395, 60);

		// Replaces the label createButton received with a fixed German text; unlockCard below does
		// the same.
		confirm.setText("Best\u00e4tigen");
		confirm.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(confirm);
		confirm.setLocation(429, 260);

		// One flag controls the card arrow, warning, card hint and unlock button together, so they
		// show or hide as a group.
		boolean showInitButton = sp.isAllowCardInit();
		arrowCard.setBounds(0, 340, 12, 13);
		arrowCard.setVisible(showInitButton);
		add(arrowCard);


		warningLabel.setText(messageText(96000023));
		warningLabel.setLayout(null);
		warningLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		warningLabel.setVisible(showInitButton);
		warningLabel.setBounds(16, 337, 484, 50);
		add(warningLabel);


		cardHint.setText(messageText(92000105));
		cardHint.setLayout(null);
		cardHint.setVisible(showInitButton);
		add(cardHint);
		cardHint.setBounds(16, 392, 190, 20);

		unlockCard.setText("Karte Freischalten");
		unlockCard.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		unlockCard.setLocation(210, 395);
		unlockCard.setVisible(showInitButton);
		add(unlockCard);

		arrowUpper.setImage(getWizard().getSignatureService().getImageBase());
		arrowUpper.setImage("gfx/pfeil.gif");
		arrowLower.setImage(getWizard().getSignatureService().getImageBase());
		arrowLower.setImage("gfx/pfeil.gif");
		arrowCard.setImage(getWizard().getSignatureService().getImageBase());
		arrowCard.setImage("gfx/pfeil.gif");
		dialogTitle = AbstractScreen.getMessageText(91000023);

		// Attach the action listeners.
		ButtonListener l = new ButtonListener();
		confirm.addActionListener(l);
		unlockCard.addActionListener(l);
	}
	
	/**
	 * Routes clicks by comparing the event source with the confirm and unlockCard fields by
	 * identity, so those fields must hold the same instances that were registered.
	 */
	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == confirm) {
				onConfirm(e);
			} else if (src == unlockCard) {
				onUnlockCard(e);
			}
		}
	}
	
	public void refresh() {
		super.refresh();
		confirm.requestFocus();
		setDefaultButton(confirm);
		hintLabel.setVisible(true);
		confirm.requestFocus();

		setButtonsEnabled(false);
		repaint();
	}

	public boolean canProceed() {
		boolean canProceed = getWizard().getSignatureService().areTermsAccepted();
		if (!canProceed) {
			String message = messageText(96000024);
			Window parent = getParentWindow();
			// The parent window is cast to Dialog when it is one and otherwise to Frame, matching
			// the two MessageDialog constructors.
			if (parent instanceof Dialog) {
				MessageDialog d = new MessageDialog((Dialog) parent, message);
				d.setVisible(true);
			} else {
				MessageDialog d = new MessageDialog((Frame) parent, message);
				d.setVisible(true);
			}
		}
		return canProceed;
	}

	final void onUnlockCard(ActionEvent e) {
		WizardScreen wizard = (WizardScreen) getWizard();
		// Requires the wizard to be a WizardScreen; the cast throws ClassCastException otherwise.
		wizard.startCardUnlock();
	}
	
	final void onConfirm(ActionEvent e) {
		// Sends the message "Sign" to the page registered as "welcome" in the wizard context.
		getWizard().getContext().getPage("welcome").showMessage("Sign");
	}

	private final void loadTerms() {
		SignOnOptions sp = (SignOnOptions) getWizard().getDocumentService().getOptions();
		boolean isException = false;
		String errMessage = null;
		String filename = sp.getConditions();
		// A conditions value spelled "null", in any letter case, counts as no file configured.
		if (filename.equalsIgnoreCase("null")) {
			isException = true;
			Logger.logError("Cannot read terms & conditions from file: No filename/URL specified.");
		} else {
			byte[] fdata = null;
			ProcessInfo psi = getWizard().getSignatureService();
			try {
				// Any exception from readData is logged and leaves fdata null, so it falls through
				// to the corrupt-content branch and the fallback text.
				fdata = psi.readData(filename);
			} catch (Exception e) {
				Logger.logException(e);
				errMessage = e.toString();
				Logger.logInfo("Cannot read terms & conditions from '" + filename + "': " + errMessage);
			}
			if (null != fdata) {
				// The file bytes are always decoded as UTF-8.
				termsText = new String(fdata, StandardCharsets.UTF_8);
			} else {
				Logger.logError("Cannot read terms & conditions from file '" + filename + "': File content corrupt.");
				isException = true;
			}
		}
		// Both failure paths end here, so the pane always gets some text: message 96000025
		// replaces missing terms.
		if (isException) {
			termsText = messageText(96000025);
		}
	}

}
