package seltato;

/**
 * The window that shows a progress panel ({@link ProgressPanel}) of a batch signature: it gives the
 * panel the application, shows the messages of the sign units, and follows the panel's reset,
 * close and choice of a remote certificate.
 */
public interface ProgressController {

    /**
     * @return the controller of the dialogs the progress is shown in, which gives the application
     */
    BaseDialogController getOwnerFrame();

    /**
     * Shows a message of a sign unit to the user.
     *
     * @param message the message
     */
    void showMessage(ProgressMessage message);

    /**
     * Called when the panel's counters were reset, before the panel is shown.
     */
    void resetProgress();

    /**
     * Lays the window out again after the panel changed.
     */
    void validate();

    /**
     * Called when the panel was closed: the window hides the progress.
     */
    void closeProgress();

    /**
     * Called when the user selected a remote certificate in the panel's task list.
     *
     * @param choice the selected certificate, null when the selection was cleared
     */
    void selectChoice(RemoteCertChoice choice);
}
