package seltato;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the pages of the signer dialog ({@link AuthDialog}): a panel with a back and a next
 * button and a message line, placed by absolute bounds.
 */
public class BaseDialog extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The button that goes back to the previous page. */
    protected ImageButton backButton = new ImageButton();

    /** The button that goes on to the next page. */
    protected ImageButton nextButton = new ImageButton();

    /** The line that shows messages of the page. */
    protected JLabel messageLabel = new JLabel();

    /** The dialog this page is shown in. */
    private AuthDialog dialog;

    public BaseDialog() {
        setLayout(null);
    }

    /**
     * Builds the page.
     */
    public void init() {
        init(false);
    }

    /**
     * Builds the page: adds the buttons and the message line.
     *
     * @param buttonsOnTop true to place the buttons in a row at the top
     */
    public void init(boolean buttonsOnTop) {
        add(backButton);
        add(nextButton);
        add(messageLabel);
    }

    /**
     * @param dialog the dialog this page is shown in
     */
    public void setDialog(AuthDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * @return the dialog this page is shown in, null if none was set
     */
    public AuthDialog getDialog() {
        return dialog;
    }

    /**
     * Shows a status text; null hides it.
     */
    public void setStatusText(String text) {
        messageLabel.setText(text);
    }
}
