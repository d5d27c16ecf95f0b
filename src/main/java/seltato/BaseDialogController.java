package seltato;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * Shows the dialogs ({@link Dialog2}) of a signer function one after the other: either in a frame
 * or dialog that the controller shows, or inside a panel of a given window. The
 * subclass creates each dialog from its id ({@link #createDialog(String)}).
 */
public abstract class BaseDialogController {

    /**
     * Id of the dialog shown last that can be returned to; dialogs opened on top of others (e.g.
     * "Info") leave it unchanged.
     */
    protected String currentDialogId;

    /**
     * In panel mode this is the given window itself. In own-window mode it is that window's owner,
     * which may be null.
     */
    private final Window ownerWindow;

    /** The window the dialogs are shown in. */
    private final Window window;

    /** The panel the dialogs are shown in. */
    private final JPanel panel;

    /** True if this controller made the window and shows it itself. */
    private final boolean ownWindow;

    private Dialog2 currentDialog;

    private SecSignerApp application;

    /**
     * Shows the dialogs in the given frame, which this controller shows.
     *
     * @param window the frame
     */
    protected BaseDialogController(JFrame window) {
        // The cast selects the private constructor that marks the window as owned by this
        // controller.
        this((Window) window);
    }

    /**
     * Shows the dialogs in the given dialog, which this controller shows; a modal dialog blocks
     * the caller of {@link #display()} until it is closed.
     *
     * @param window the dialog
     */
    protected BaseDialogController(JDialog window) {
        this((Window) window);
    }

    /**
     * Shows the dialogs inside a panel of the given window.
     *
     * @param window the window of the panel
     * @param parent the panel to show the dialogs in, null for the content pane of a JDialog or
     *               JFrame
     */
    protected BaseDialogController(Window window, JPanel parent) {
        this.ownerWindow = window;
        this.window = window;
        // With a null parent the window's content pane is used. A null window is accepted only
        // here.
        this.panel = null != parent ? parent : contentPanel(window);
        this.ownWindow = false;
    }

    private BaseDialogController(Window window) {
        // A null window fails here. A null owner makes display centre the window on the screen.
        this.ownerWindow = window.getOwner();
        this.window = window;
        this.panel = contentPanel(window);
        this.ownWindow = true;
    }

    /**
     * The content pane of the window; controllers that share a window show their dialogs in it in
     * turn.
     */
    private static JPanel contentPanel(Window window) {
        // An existing JPanel content pane is reused. Its layout is replaced by BorderLayout so
        // that showDialog can find the shown dialog at CENTER.
        if (window instanceof RootPaneContainer && ((RootPaneContainer) window).getContentPane() instanceof JPanel) {
            JPanel content = (JPanel) ((RootPaneContainer) window).getContentPane();
            content.setLayout(new BorderLayout());
            return content;
        }
        // Only a JDialog or JFrame gets this new panel installed. For any other window the panel
        // is not attached, and the caller must add it somewhere for the dialogs to be seen.
        JPanel content = new JPanel(new BorderLayout());
        if (window instanceof JDialog) {
            ((JDialog) window).setContentPane(content);
        }
        else if (window instanceof JFrame) {
            ((JFrame) window).setContentPane(content);
        }
        return content;
    }

    /**
     * Creates the dialog of the given id.
     *
     * @param dialogId the id of the dialog
     * @return the new dialog, null for a null id
     */
    public abstract Dialog2 createDialog(String dialogId);

    /**
     * @param application the signer application the dialogs work for
     */
    public void setApplication(SecSignerApp application) {
        this.application = application;
    }

    /**
     * @return the signer application the dialogs work for
     */
    public SecSignerApp getApplication() {
        return application;
    }

    /**
     * @return the signer application, whose settings and button factory the panels use
     */
    public SecSignerApp getUi() {
        return application;
    }

    /**
     * @return the height of the panel the dialogs are shown in
     */
    public int getPanelHeight() {
        return panel.getHeight();
    }

    public int getHeight() {
        return getPanelHeight();
    }

    public int getDisplaySize() {
        return getPanelHeight();
    }

    /**
     * @return the factory of the message dialogs of the application
     */
    public DialogFactory getDialogs() {
        // Without an application, each call returns a new factory.
        return null == application ? new DialogFactory() : application.getDialogFactory();
    }

    /**
     * @return the window the dialogs are shown in
     */
    public Window getWindow() {
        return window;
    }

    /**
     * @return the window given as owner or as the window of the panel
     */
    public Window getOwnerWindow() {
        return ownerWindow;
    }

    /**
     * @return the panel the dialogs are shown in
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * @return the id of the dialog shown last that can be returned to
     */
    public String getCurrentDialogId() {
        return currentDialogId;
    }

    /**
     * @return the settings of the application, null before it was set
     */
    protected ButtonSizes getDialogSettings() {
        return null == application ? null : application.getSettings();
    }

    /**
     * @return the sign unit panel of the dialog shown, null if none
     */
    protected BasePanel2 getSignUnitPanel() {
        return null == currentDialog ? null : currentDialog.getSignUnitPanel();
    }

    /**
     * @return the index of the sign unit the dialogs work with: the first one
     */
    protected int getSignUnitId() {
        return 0;
    }

    /**
     * Creates the dialog of the given id and shows it in place of the dialog shown before.
     *
     * @param dialogId the id of the dialog
     */
    public void showDialog(String dialogId) {
        // A null dialog leaves the shown dialog and the title unchanged.
        Dialog2 dialog = createDialog(dialogId);
        if (null == dialog) {
            return;
        }
        // With BorderLayout, whatever sits at CENTER is removed, even a component another
        // controller sharing the panel put there. With other layouts only this controller's last
        // dialog is removed.
        Component shown = panel.getLayout() instanceof BorderLayout
            ? ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER) : currentDialog;
        if (null != shown) {
            panel.remove(shown);
        }
        currentDialog = dialog;
        panel.add(dialog, BorderLayout.CENTER);
        // A null title keeps the window's previous title. Dialog also covers JDialog.
        if (null != dialog.getTitle()) {
            if (window instanceof Dialog) {
                ((Dialog) window).setTitle(dialog.getTitle());
            }
            else if (window instanceof JFrame) {
                ((JFrame) window).setTitle(dialog.getTitle());
            }
        }
        // The layout must be redone after the add and remove, and the old dialog's area repainted.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Fits the size of the window to the dialog shown.
     */
    public void adjustSize() {
        if (null != window) {
            window.pack();
        }
    }

    /**
     * Shows the window of the dialogs; for a modal dialog the call returns when it was closed.
     */
    public void display() {
        // An owned window is packed and centred over its owner before it is shown, and a modal one
        // blocks here. A window in panel mode is only made visible, with no size or placement
        // change.
        if (ownWindow) {
            window.pack();
            window.setLocationRelativeTo(ownerWindow);
            window.setVisible(true);
        }
        else if (null != window) {
            window.setVisible(true);
        }
    }
}
