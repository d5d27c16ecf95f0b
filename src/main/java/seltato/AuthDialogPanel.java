package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base panel of the SecAuthenticator dialogs. It builds the common layout
 * (header and bottom line images, top and bottom panels, status line and back button)
 * and takes fonts and colours from the configuration options of this SecAuthenticator.
 */
public class AuthDialogPanel extends DialogPanelBase implements BackNavigable {

	/**
	 * Highlight color of this dialog
	 */
	protected Color highlightColor;

	/**
	 * Background color for this dialog
	 */
	protected Color backgroundColor;

	/**
	 * Foreground color for this dialog
	 */
	protected Color foregroundColor;

	private JPanel bottomPanel = new JPanel();
	private JPanel topPanel = new JPanel();

	/**
	 * Header image of the dialog
	 */
	private ImageLabel headerImage = new ImageLabel();

	private ImageLabel bottomLineImage = new ImageLabel();

	/**
	 * Status line at the bottom of the dialog
	 */
	private JLabel statusLabel = new JLabel();

	/**
	 * Button to go back to the back target panel
	 */
	protected ImageButton backButton = new ImageButton();

	protected Font plainFont;

	protected Font italicFont;

	protected Font boldFont;

	protected Font smallBoldFont;

	protected Font largeFont;

	protected Font largeBoldFont;

	/**
	 * Builds layout
	 */
	public void buildLayout() {
		// No layout manager: every component below is placed at fixed pixel bounds.
		setLayout(null);
		setSize(20, 40);

		//add the status line
		statusLabel.setBounds(14, 424, 492, 24);
		add(statusLabel);

		// setProcMgr() must have been called before this method; with a null process manager these
		// calls fail.
		SeltaToOptions optionWindow = getProcMgr().getSecMgr().getOptions();
		//static data archive handler
		JarArchive archiveHandler = getProcMgr().getSecMgr().getArchive();
		//button management
		ButtonFactory buttonMgr = getProcMgr().getSecMgr().getButtonFactory();

		// The plain, italic and bold fonts come from the button factory, which is given a Dialog
		// font; the large fonts are always the fixed ones below.
		plainFont = buttonMgr.getPlainFont(new Font("Dialog", Font.PLAIN, 12));
		italicFont = buttonMgr.getItalicFont(new Font("Dialog", Font.ITALIC, 12));
		boldFont = buttonMgr.getBoldFont(new Font("Dialog", Font.BOLD, 12));
		smallBoldFont = buttonMgr.getSmallBoldFont(new Font("Dialog", Font.BOLD, 11));
		largeFont = new Font("Dialog", Font.PLAIN, 14);
		largeBoldFont = new Font("Dialog", Font.BOLD, 14);

		/*
		 * Background and foreground color of the individual panels
		 */
		backgroundColor = optionWindow.getDialogBackgroundColor();
		setBackground(backgroundColor);
		foregroundColor = optionWindow.getDialogForegroundColor();
		setForeground(foregroundColor);

		highlightColor = optionWindow.getDialogHighlightColor();

		// Header and bottom line images are added only if their files exist in the archive.
		if (archiveHandler.getEntry("gfx/dialogheader.gif") != null) {
			int dialogHeaderHeight = getProcMgr().getSecMgr().getOptions()
			                                   .getDialogHeaderHeight();
			headerImage.setArchive(archiveHandler);
			headerImage.setImage("gfx/dialogheader.gif");
			headerImage.setBounds(0, 0, 539, dialogHeaderHeight);
			add(headerImage);

		}

		if (archiveHandler.getEntry("gfx/dialogbottomline.gif") != null) {
			bottomLineImage.setArchive(archiveHandler);
			bottomLineImage.setImage("gfx/dialogbottomline.gif");
			bottomLineImage.setBounds(0, 420, 539, 2);
			add(bottomLineImage);
		}

		//if draw top panel
		if(optionWindow.getDialogFirstTopPanelShow()) {
			Color topPanelColor = optionWindow.getDialogFirstTopPanelColor();
			topPanel.setBackground(topPanelColor);

			topPanel.setBounds(0, 0, 539, 24);
			topPanel.setLayout(null);
			add(topPanel);
		}



		//if draw bottom panel
		if(optionWindow.isDialogFirstBottomPanelShow()) {
			Color bottomPanelColor = optionWindow.getDialogFirstBottomPanelColor();
			bottomPanel.setBackground(bottomPanelColor);

			bottomPanel.setBounds(0, 425, 539, 2);
			bottomPanel.setLayout(null);
			add(bottomPanel);
		}

		// statusLabel was already added above; this re-applies colours and bounds with the
		// configured height.
		if (optionWindow.isDialogStatusPanelShow()) {
			Color statusBg = optionWindow.getStatusBackground();
			Color statusFg = optionWindow.getStatusForeground();
			//height
			int dialogStatusPanelHeight = optionWindow.getDialogStatusPanelHeight();

			statusLabel.setBackground(statusBg);
			statusLabel.setForeground(statusFg);
			statusLabel.setText("...");
			statusLabel.setBounds(14, 424, 502, dialogStatusPanelHeight);
			add(statusLabel);
		}
		// Clears the "..." placeholder set just above.
		setStatusText("");

		// Replaces the field's initial button, so the listener must be attached to this instance
		// for the source check in BackButtonListener to match.
		backButton = buttonMgr.createButton(
				"gfx/b_zurueck_off.gif",
				"gfx/b_zurueck_on.gif",
				getText(91000037),
				71
		);
		backButton.setToolTipText(
				getProcMgr().getSecMgr().getLocalizedText(91000037)
		);
		backButton.setBounds(345, 402, 96, 24);
		add(backButton);

		backButton.setButtonStyle(2);
		// Visibility is decided once here; a back target set after buildLayout() does not show the
		// button.
		backButton.setVisible(null != backTarget);

		backButton.setMnemonic('Z');


		BackButtonListener blistener = new BackButtonListener();
		backButton.addActionListener(blistener);
	}

	/**
	 * DialogPanelBase.setTitle only stores the composed title.
	 */
	public void updateTitle(String title) {
		super.setTitle(getProcMgr().getSecMgr().getLocalizedText(93090000)+" "+title+ " - ExampleSoft SecAuthenticator");
	}



	/**
	 * Set a status at the bottom of the dialog
	 * @param statusText The status to write
	 */
	public void setStatusText(String statusText) {
		statusLabel.setText(statusText);
		statusLabel.repaint();
	}

	/**
	 * Get text
	 * @param textID The Text ID to get
	 * @return The localized text
	 */
	public static String getText(int textID) {
		return(MessageCatalog.lookup(textID));
	}

	


	class BackButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==backButton) {
				onBackPressed();
			}
		}
	}

	/**
	 * The panel which shall get focus when going back
	 * from this panel
	 */
	private String backTarget;

	/**
	 * Called when the user presses the back button.
	 * Can be overridden in sub class if some
	 * sub class specific thing should be done
	 */
	protected void onBackPressed()
	{
		
		navigateBack();
	}

	
	
	@Override
	public void navigateBack() {
		// Without a back target, going back does nothing.
		if(null!=backTarget) {
			navigateTo(backTarget);
		}
	} 
	
	/**
	 * The panel which shall get focus when going back
	 * from this panel
	 * @param target The target panel to go back to
	 */
	public void setBackTarget(String target) {
		this.backTarget = target;
	}

	

}
