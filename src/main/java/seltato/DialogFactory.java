package seltato;

import java.awt.Dialog;
import java.awt.Window;

/**
 * Creates the message, error, confirmation and progress dialogs of the Swing clients for a given
 * owner window. The dialogs are returned unshown: the caller shows them with
 * {@code setVisible(true)}.
 */
public class DialogFactory {

    private static final String ERROR_TITLE = "Fehler";
    private static final String CONFIRM_TITLE = "Best\u00e4tigung";
    private static final String PROGRESS_TITLE = "Bitte warten";

    /**
     * @param owner   the owner window, may be null
     * @param message the message, plain text or HTML
     * @return a modal dialog showing the message with an OK button
     */
    public MessageDialog createMessageDialog(Window owner, String message) {
        return createMessageDialog(owner, null, message);
    }

    /**
     * @param owner   the owner window, may be null
     * @param title   the title, null for the default title
     * @param message the message, plain text or HTML
     * @return a modal dialog showing the message with an OK button
     */
    public MessageDialog createMessageDialog(Window owner, String title, String message) {
        return new MessageDialog(owner, null == title ? "Hinweis" : title, message, null, null, false);
    }

    /**
     * @param owner   the owner window, may be null
     * @param message the error message
     * @return a modal dialog showing the error with an OK button
     */
    public MessageDialog createErrorDialog(Window owner, String message) {
        return new MessageDialog(owner, ERROR_TITLE, message, null, null, false);
    }

    /**
     * @param owner    the owner window, may be null
     * @param title    the title, null for the default title
     * @param question the question to be confirmed
     * @return a modal dialog with an OK and a cancel button;
     *         {@link MessageDialog#isConfirmed()} tells the answer after it was shown
     */
    public MessageDialog createConfirmDialog(Window owner, String title, String question) {
        return new MessageDialog(owner, null == title ? CONFIRM_TITLE : title, question, null, null, true);
    }

    /**
     * @param owner   the owner window, may be null
     * @param message the text shown while the work runs
     * @return a modeless dialog, so that showing it does not block the work it reports on
     */
    public MessageDialog createProgressDialog(Window owner, String message) {
        MessageDialog dialog = new MessageDialog(owner, PROGRESS_TITLE, message, null, null, false);
        dialog.setModalityType(Dialog.ModalityType.MODELESS);
        return dialog;
    }
}
