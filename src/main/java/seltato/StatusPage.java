/*
 * A page of the authentication dialog that lays out back and next image buttons, a right-aligned
 * message label, and a hidden status bar holding an arrow image and a bold text label.
 * setStatusText fills the label and shows the bar only for non-null text. The finish methods
 * report a status code, a message and an optional security ticket to the AuthDialog, then hide the
 * progress dialog's window. showError uses -1, showFatal uses -3, and cancel uses 0 with no
 * message.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatusPage extends BaseDialog
{
    /**
     * The arrow gets the processing context and its image during init.
     */
    private ImageLabel arrowLabel = new ImageLabel();
    private JLabel statusLabel = new JLabel ();
    protected JPanel statusPanel = new JPanel();
    protected java.awt.Font defaultFont = new Font ("Dialog", Font.PLAIN, 14);
    /**
     * This is set in init to the button factory's top space minus 20, and never goes below 0.
     */
    protected int textOffset;
    /**
     * This holds 14 until init replaces it with the configured line height.
     */
    protected int lineHeight = 14;

    public StatusPage()
    {
    }

    @Override
    public void init()
    {
        // The no-argument form uses the false layout: buttons at y 660 and the message label
        // placed above them.
        init (false);
    }

    @Override
    public void init (boolean orderNo__ignored)
    {
        // orderNo__ignored is passed on to super and also chooses the button layout below.
        super.init (orderNo__ignored);

        int topSpace = getDialog().getEnvironment ().getButtonFactory().getTopSpace();
        // For example, a top space of 35 gives 15, and a top space of 20 or less gives 0.
        textOffset = topSpace>20?topSpace-20:0;
        lineHeight = getDialog().getEnvironment ().getConfig().getLineHeight();

        getDialog().getEnvironment ().getButtonFactory().setupImageButton (
                                "gfx/b_zurueck_off.gif",
                                "gfx/b_zurueck_on.gif",
                                backButton, MessageCatalog.getText (91000037), 200);
        getDialog().getEnvironment ().getButtonFactory().setupImageButton (
                                "gfx/b_weiter_off.gif",
                                "gfx/b_weiter_on.gif",
                                nextButton, MessageCatalog.getText (91000032), 200);

		if     (orderNo__ignored)
		{
			// In this layout the buttons go to the top, and the message label keeps the bounds it
			// had before.
			backButton.setLocation (28, 0);
			nextButton.setLocation (595, 0);
		}
		else
		{
			backButton.setLocation (28, 660);
			nextButton.setLocation (595, 660);
			messageLabel.setBounds (110, 550, 605, 20);
		}

        messageLabel.setHorizontalAlignment (SwingConstants.RIGHT);

		// The bar has a fixed height of 25 and can stretch without limit in width.
		statusPanel.setBounds (new Rectangle (20, 14, 600, 25));
        statusPanel.setMinimumSize (new Dimension (600, 25));
        statusPanel.setPreferredSize (new Dimension (600, 25));
        statusPanel.setMaximumSize (new Dimension (Integer.MAX_VALUE, 25));
        statusPanel.setLayout (new BorderLayout());
        statusPanel.setBackground (Color.white);
        add (statusPanel);

        JPanel panel = new JPanel();
        panel.setLayout (null);
        panel.setBackground (Color.white);
        // This copies the 600 by 25 size that setBounds just gave statusPanel.
        panel.setPreferredSize (statusPanel.getSize());
        statusPanel.add (panel, BorderLayout.SOUTH);

		statusLabel.setFont (new Font ("Dialog", Font.BOLD, 16));
        statusLabel.setVerticalAlignment (JLabel.CENTER);
        // The text starts at x 20, next to the 24-pixel arrow placed at x 0.
        statusLabel.setBounds (new Rectangle (20, 0, 600, 25));
        panel.add (statusLabel);

        arrowLabel.setForeground (Color.black);
        arrowLabel.setFont (new Font ("Dialog", Font.BOLD, 12));
        arrowLabel.setBounds (0, 0, 24, 24);
        panel.add (arrowLabel);
        ProcessingContext ctx = getDialog().getEnvironment().getProcessingContext();
        arrowLabel.setContext(ctx);
        arrowLabel.setImage("gfx/pfeil.gif");

        // The bar stays hidden until setStatusText receives non-null text.
        statusPanel.setVisible (false);
    }

	public AuthDialog getAuthDialog()
	{
		return super.getDialog();
	}

	@Override
	public AuthDialog getApplication()
	{
		return getAuthDialog();
	}

	/**
	 * Ends the work of the dialog without a further page: its result is an error.
	 */
	public void finishPage()
	{
		// The dialog is marked finished first, then showError(null) reports status -1 with no
		// message.
		getAuthDialog().markFinished();
		showError(null);
	}

	public AuthDialog getContext()
	{
		return getAuthDialog();
	}

	/**
	 * Enables or disables both the back and the next button.
	 */
	public void setNavigationEnabled (boolean enabled)
	{
		backButton.setEnabled (enabled);
		nextButton.setEnabled (enabled);
	}

	/**
	 * The status bar of the page.
	 */
	public JPanel getInfoPanel()
	{
		return statusPanel;
	}

	/**
	 * The next button, which gets the focus when the work of the page is done.
	 */
	public ImageButton getFocusTarget()
	{
		return nextButton;
	}


    @Override
    public void setStatusText (String text)
    {
        statusLabel.setText (text);
        // Null text hides the bar, while an empty string still shows it.
        statusPanel.setVisible (null != text);
    }

    public void showError (String message)
    {
        finish (-1, message);
    }

    public void showFatal (String message)
    {
        finish (-3, message);
    }

    public void finish (int status, String message)
    {
        // This overload sends no security ticket; the three-argument overload below passes one
        // through.
        getAuthDialog().setResult (status, message, null);
        getDialog().getFrameManager().getProgressDialog().getWindow().hide();
    }
    
    /**
     * This does the same as finish(status, message).
     */
    public void showStatus (int status, String message)
    {
        finish (status, message);
    }

    public void finish (int status, String message, String securityTicket)
    {
        getAuthDialog().setResult (status, message, securityTicket);
        getDialog().getFrameManager().getProgressDialog().getWindow().hide();
    }
    
    public void cancel()
    {
		// Cancelling reports status 0 with neither a message nor a ticket.
		getAuthDialog().setResult (0, null, null);
        getDialog().getFrameManager().getProgressDialog().getWindow().hide();
    }
}
