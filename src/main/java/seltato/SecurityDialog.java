package seltato;

import javax.swing.JDialog;

/**
 * A dialog of the Swing clients whose button events ({@link ActionForwarder},
 * {@link ButtonActionListener}) are handed on to the callback it was given.
 */
class SecurityDialog extends JDialog {

    private final ActionCallback callback;

    SecurityDialog(ActionCallback callback) {
        // The callback is not checked; a null one makes dispatchAction throw NullPointerException.
        this.callback = callback;
    }

    /** Runs the callback of the dialog. */
    void dispatchAction() {
        callback.onAction();
    }

    /** Same as {@link #dispatchAction()}. */
    void handleAction() {
        dispatchAction();
    }
}
