package seltato;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Base of the pages of the signer dialog ({@link AuthDialog}): a panel with a back and a next
 * button and a message line. The dialog builds a page once ({@link #init()}, then
 * {@link #initialize()}) and calls {@link #onEnter()} each time the page is shown.
 */
public class BaseDialog extends WizardPage {

    private static final long serialVersionUID = 1L;

    /** The button that goes back, also the button that cancels the page. */
    protected ImageButton backButton = new ImageButton();

    /** The button that goes on to the next page, the page's OK button. */
    protected ImageButton nextButton = new ImageButton();

    /** The left button, the same as {@link #backButton}. */
    protected ImageButton leftButton = backButton;

    /** The right button, the same as {@link #nextButton}. */
    protected ImageButton rightButton = nextButton;

    /** The button that has the focus when the page is ready, the same as {@link #nextButton}. */
    protected ImageButton primaryButton = nextButton;

    /** The line that shows messages of the page. */
    protected JLabel messageLabel = new JLabel();

    /** The line that shows the status of the page. */
    protected JLabel statusLabel = messageLabel;

    /** The area of the page's title, placed by the page. */
    protected JPanel headerPanel = new JPanel(null);

    /** The panel holding the buttons, for pages that lay their components out themselves. */
    protected JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    /** The dialog this page is shown in. */
    private AuthDialog dialog;

    /** True if the page lays out its components itself and shows the buttons in buttonPanel. */
    private boolean customLayout;

    /** The controller of the administration screen this page belongs to, null for other pages. */
    private AbstractScreen controller;

    /**
     * A null layout means every component keeps only the bounds a subclass gives it. Both buttons
     * share one listener, and onAction tells them apart by event source.
     */
    public BaseDialog() {
        setLayout(null);
        backButton.addActionListener(this::onAction);
        nextButton.addActionListener(this::onAction);
    }

    /**
     * Builds the base of the page.
     */
    public void init() {
        init(false);
    }

    /**
     * Builds the base of the page: the buttons and the message line.
     *
     * @param buttonsOnTop true to place the buttons in a row at the top
     */
    public void init(boolean buttonsOnTop) {
        // The buttons go in a row at the top or bottom the same way in both cases;
        // layoutComponents decides where they go.
        layoutComponents();
    }

    /**
     * Places the buttons and the message line on the page, or the buttons in
     * {@link #buttonPanel} for a page with its own layout.
     */
    public void layoutComponents() {
        // With a custom layout only the buttons move into buttonPanel, and the page itself must
        // add buttonPanel. The message line always goes on the page.
        if (customLayout) {
            buttonPanel.add(backButton);
            buttonPanel.add(nextButton);
        }
        else {
            add(backButton);
            add(nextButton);
        }
        add(messageLabel);
    }

    public void initComponents() {
        layoutComponents();
    }

    /**
     * Builds the components of the page, after {@link #init()}.
     */
    public void initialize() {
        onInitialize();
    }

    public void onInitialize() {
        loadDocument();
    }

    /**
     * Reads the data of the page and builds its components; here nothing is read.
     */
    public void loadDocument() {
    }

    /**
     * @param customLayout true if the page lays out its components itself; the buttons then go
     *                     into {@link #buttonPanel}
     */
    public void setCustomLayout(boolean customLayout) {
        // Acts only on a change. Removing a button from a container that does not hold it does
        // nothing. Adding a component also takes it out of its previous parent, so the buttons are
        // never in both places.
        if (customLayout != this.customLayout) {
            this.customLayout = customLayout;
            remove(backButton);
            remove(nextButton);
            if (customLayout) {
                // Transparent so the page's background shows behind the buttons.
                buttonPanel.setOpaque(false);
                buttonPanel.add(backButton);
                buttonPanel.add(nextButton);
            }
            else {
                add(backButton);
                add(nextButton);
            }
        }
    }

    /**
     * Called each time the page is shown.
     */
    public void onEnter() {
        // Order matters: the dossiers are read (loadDossier) before onShown, so onShown sees fresh
        // data.
        onActivate();
    }

    public void onActivate() {
        refreshDossiers();
        onShown();
    }

    /**
     * Builds the components of the page; pages that show more add them after this.
     */
    public void buildView() {
        initComponents();
    }

    /**
     * Shows the page again after its data changed.
     */
    public void refresh() {
        refreshView();
        revalidate();
        repaint();
    }

    /**
     * Makes the button the one the Enter key presses in the page's window.
     */
    public void setDefaultButton(ImageButton button) {
        // The root pane is null until the page sits in a window, so a call made before that has no
        // effect.
        JRootPane root = getRootPane();
        if (null != root) {
            root.setDefaultButton(button);
        }
    }

    /**
     * Enables or disables the back and the next button.
     */
    public void setButtonsEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
    }

    /**
     * Shows the data of the page again; here nothing is shown.
     */
    public void refreshView() {
    }

    public void refreshContent() {
        refreshView();
    }

    /**
     * Lays out the page again after its data changed.
     */
    public void updatePanel() {
        completeReset();
    }

    /**
     * Checks the input of the page and tells the user what is wrong.
     *
     * @return true if the input may be used; here always true
     */
    public boolean validateInput() {
        return true;
    }

    /**
     * Tells the user to enter the value if it is empty.
     *
     * @param value the value entered
     * @param name  what the user enters, e.g. "den Namen"
     * @return false if the value is null or empty
     */
    public boolean checkNotEmpty(String value, String name) {
        // Only null and "" count as empty; a value of blanks passes. The cast needs the page's
        // window to be a Frame or absent.
        if (null == value || value.isEmpty()) {
            MessageDialog dialog = new MessageDialog((Frame) getDialogOwner(),
                    "Bitte geben Sie " + name + " ein.");
            dialog.setVisible(true);
            return false;
        }
        return true;
    }

    /**
     * Prepares the data of the page when it is shown: reads its dossiers.
     */
    public void refreshDossiers() {
        loadDossier();
    }

    /**
     * Reads the dossiers of the page when it is shown; here nothing is read.
     */
    public void loadDossier() {
    }

    /**
     * Hides what the work of the page showed, before the page is filled again.
     */
    public void resetPage() {
        prepareReset();
    }

    /**
     * Shows the page of the given name in the dialog.
     */
    public void showPage(String pageName) {
        markSource(pageName);
    }

    /**
     * Called when another page is shown in place of this one.
     */
    public void onExit() {
        onDeactivate();
    }

    public void onDeactivate() {
    }

    /**
     * Sets the page back to the state it had before it was shown.
     */
    public void onReset() {
    }

    public void resetState() {
        onReset();
    }

    /**
     * Hides the parts of the page the work showed; the first step of {@link #onReset()}.
     */
    public void prepareReset() {
        // A null text clears the message line.
        setStatusText(null);
    }

    /**
     * Lays out the page again; the last step of {@link #onReset()}.
     */
    public void completeReset() {
        revalidate();
        repaint();
    }

    /**
     * Shows the page again from its start.
     */
    public void restart(ActionEvent e) {
        // Reset comes first so that onEnter reloads the data into a cleared page.
        onReset();
        onEnter();
    }

    /**
     * Releases what the page holds; here nothing.
     */
    public void dispose() {
    }

    /**
     * Called by the buttons of the page: the next button goes on, the back button goes back.
     */
    public void onAction(ActionEvent e) {
        // Compared by identity with the current fields. The listener was attached to the original
        // buttons in the constructor, and leftButton, rightButton and primaryButton were copied at
        // construction. A button assigned to these fields later is neither wired nor aliased.
        // Events from other sources are ignored.
        if (e.getSource() == nextButton) {
            onForward(e);
        }
        else if (e.getSource() == backButton) {
            onBack(e);
        }
    }

    /**
     * Shows the next page of the dialog.
     */
    public void onForward(ActionEvent e) {
        // Without a dialog set, the navigation buttons do nothing.
        if (null != dialog) {
            dialog.showNextPage();
        }
    }

    /**
     * Shows the previous page of the dialog.
     */
    public void onBack(ActionEvent e) {
        if (null != dialog) {
            dialog.showPreviousPage();
        }
    }

    /**
     * Shows the page of the given name in the dialog.
     */
    public void markSource(String pageName) {
        if (null != dialog) {
            dialog.showPage(pageName);
        }
    }

    /**
     * Shows the given component and gives it the focus.
     */
    public void showComponent(JComponent component) {
        component.setVisible(true);
        component.requestFocusInWindow();
    }

    public ImageButton getOkButton() {
        return nextButton;
    }

    public ImageButton getForwardButton() {
        return nextButton;
    }

    public ImageButton getRightButton() {
        return nextButton;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    public ImageButton getLeftButton() {
        return backButton;
    }

    public void setOkEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setForwardEnabled(boolean enabled) {
        setOkEnabled(enabled);
    }

    public void setCancelEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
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
     * @param controller the controller of the administration screen this page belongs to
     */
    public void setController(AbstractScreen controller) {
        this.controller = controller;
    }

    public AbstractScreen getController() {
        return controller;
    }

    public AbstractScreen getWizard() {
        return controller;
    }

    public AbstractScreen getApplication() {
        return controller;
    }

    /**
     * Shows the administration screen of the given name.
     */
    public void showPanel(String name) {
        if (null != controller) {
            controller.showMessage(name);
        }
    }

    public AuthDialog getHost() {
        return getDialog();
    }

    /**
     * @return the dialog that holds the arguments of the page's messages
     */
    public AuthDialog getAdditionalDialog() {
        return getDialog();
    }

    /**
     * @return the window of the dialog, the owner of the page's message dialogs
     */
    public Window getOwnerWindow() {
        // This is the controller's window. getDialogOwner is the Swing ancestor of the page
        // instead, and the two may differ.
        return null == dialog ? null : dialog.getWindow();
    }

    public Window getParentWindow() {
        return getOwnerWindow();
    }

    /**
     * @return the window this page is shown in, the owner of its message dialogs
     */
    public Window getDialogOwner() {
        // Null while the page is not inside a window.
        return SwingUtilities.getWindowAncestor(this);
    }

    public Window getMainWindow() {
        return getDialogOwner();
    }

    public Window getParentComponent() {
        return getOwnerWindow();
    }

    /**
     * Shows an information in the message line; null shows none.
     */
    public void setInfoText(String text) {
        // Resets the colour because setErrorText leaves the line red.
        messageLabel.setForeground(Color.black);
        setStatusText(text);
    }

    /**
     * Shows an error in the message line; null leaves the line as it is.
     */
    public void setErrorText(String text) {
        // A null error keeps the previous text and colour.
        if (null != text) {
            messageLabel.setForeground(Color.red);
            setStatusText(text);
        }
    }

    /**
     * @return the controller of the page, which holds the data the page shows
     */
    public AbstractScreen getModel() {
        return controller;
    }

    /**
     * The button that cancels the page: the back button.
     */
    public ImageButton getCancelButton() {
        return backButton;
    }

    /**
     * Called when the page has been shown; here nothing is done.
     */
    public void onShown() {
    }

    /**
     * @return true if the page may be left; here always
     */
    public boolean canLeave() {
        return true;
    }

    /**
     * Shows a status text; null hides it.
     */
    public void setStatusText(String text) {
        messageLabel.setText(text);
    }

    public void clearStatus() {
        setStatusText(null);
    }
}
