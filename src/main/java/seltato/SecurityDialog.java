package seltato;

import javax.swing.JDialog;

/**
 * A dialog whose buttons hand their actions to it through a listener that knows the dialog
 * ({@link ButtonActionListener}, {@link ActionForwarder}).
 */
@SuppressWarnings("serial")
public abstract class SecurityDialog extends JDialog {

    /**
     * Handles the action of a button of the dialog.
     */
    public abstract void handleAction();

    /**
     * Passes an action on to the dialog's handling.
     */
    public void dispatchAction() {
        handleAction();
    }
}
