package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * Base of the dialogs of signing and verification: it holds the controller that shows the
 * dialog, the verifier or the signature process it works with, and the dialog manager of the
 * signing sequence. {@link #init()} builds the dialog ({@link #initialize()}) and then fills its
 * view ({@link #initView()}).
 */
public abstract class SignerDialogBase extends Dialog2 {

    private static final long serialVersionUID = 1L;

    private BaseDialogController controller;

    private SignatureProcessManager processManager;

    private SignatureVerifier2 verifier;

    private SignDialogManager dialogManager;

    private SmartCardPinHandler smartCardHandler;

    /** The area above the content; its components are placed by their bounds. */
    protected final JPanel headerPanel = new JPanel(null);

    /** The row holding the content of the dialog. */
    protected final Box contentBox = Box.createHorizontalBox();

    /** The area below the content; its components are placed by their bounds. */
    protected final JPanel footerPanel = new JPanel(null);

    /** The content shown when the dialog has nothing else to show. */
    protected final JPanel mainPanel = new JPanel();

    /** The content row's default content, filled by the dialogs that show a table. */
    protected final JPanel tablePanel = new JPanel(new BorderLayout());

    /** The footer under the name the signing dialogs use for it. */
    protected final JPanel controlPanel = footerPanel;

    /** Creates the buttons and gives the images of the dialog; set by {@link #initialize()}. */
    protected ButtonFactory uiFactory;

    /** The same factory as {@link #uiFactory}. */
    protected ButtonFactory dialogBuilder;

    /**
     * The button in the footer that goes on: it starts signing in the dialogs that sign, else it
     * opens the next dialog. Shown while the dialog navigates forward to a next dialog.
     */
    protected ImageButton signButton;

    protected Color foreground = Color.black;

    protected Color background = Color.white;

    protected Color textColor = Color.black;

    protected Font labelFont = new Font("Dialog", Font.BOLD, 12);

    protected Font listFont = new Font("Dialog", Font.PLAIN, 12);

    /**
     * Builds none of the layout: the panels are not added, and tablePanel keeps its default
     * visibility.
     */
    protected SignerDialogBase() {
    }

    /**
     * Creates a dialog with a header, the content row and a footer, one above the other.
     *
     * @param headerHeight height of the header in pixels
     * @param footerHeight height of the footer in pixels
     */
    protected SignerDialogBase(int headerHeight, int footerHeight) {
        // Width 0 because only the heights count here: BorderLayout stretches NORTH and SOUTH to
        // the full width. initialize widens the footer to its button.
        headerPanel.setPreferredSize(new Dimension(0, headerHeight));
        footerPanel.setPreferredSize(new Dimension(0, footerHeight));
        headerPanel.setOpaque(false);
        footerPanel.setOpaque(false);
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.add(headerPanel, BorderLayout.NORTH);
        body.add(contentBox, BorderLayout.CENTER);
        body.add(footerPanel, BorderLayout.SOUTH);
        add(body, BorderLayout.CENTER);
        tablePanel.setOpaque(false);
        // Takes room in the content row only while it holds something.
        tablePanel.setVisible(false);
        // Keeps the visibility in step with the contents after construction.
        tablePanel.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                tablePanel.setVisible(true);
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
                // Hides the panel only once no component remains, not on every removal.
                tablePanel.setVisible(0 < tablePanel.getComponentCount());
            }
        });
        contentBox.add(tablePanel);
    }

    @Override
    public void init() {
        // initialize first: initView relies on uiFactory, signButton and the scaled fonts it sets.
        initialize();
        initView();
    }

    /**
     * Builds the components of the dialog.
     */
    public void initialize() {
        setOpaque(true);
        // Without a controller a new ButtonFactory is used, so the dialog can still be built.
        SecSignerApp app = null == getMainWindow() ? null : getMainWindow().getApplication();
        uiFactory = null == app ? new ButtonFactory() : app.getButtonFactory();
        dialogBuilder = uiFactory;
        // Scales the current font, so each further call to initialize scales again.
        labelFont = uiFactory.scaleFont(labelFont);
        listFont = uiFactory.scaleFont(listFont);
        signButton = uiFactory.createOkButton(71);
        // The footer has no layout manager, so the button is placed by hand, 32 pixels above the
        // footer's bottom, clamped to 0. A 50-pixel footer puts it at y 18.
        signButton.setLocation(445, Math.max(0, footerPanel.getPreferredSize().height - 32));
        // The footer is as wide as its button reaches, so that the window shows the button.
        footerPanel.setPreferredSize(new Dimension(signButton.getX() + signButton.getWidth() + 15,
            footerPanel.getPreferredSize().height));
        // Checked again at click time, since the next id can change after the button is built.
        signButton.addActionListener(e -> {
            if (canStartSigning()) {
                startSigning();
            }
        });
        footerPanel.add(signButton);
        // setNextDialogId or setNavigationMode may have run before the button existed; this
        // applies their state now.
        updateSignButton();
    }

    /**
     * @return true if the button of the footer can start: here, if there is a next dialog or this
     *         is the last one (an empty next id)
     */
    public boolean canStartSigning() {
        return null != nextDialogId;
    }

    /**
     * Called by the button of the footer: here it opens the next dialog; the last dialog of a
     * signature hands the signed documents over.
     */
    protected void startSigning() {
        // Reached only via canStartSigning, so nextDialogId is not null here; an empty id marks
        // the last dialog.
        if (!nextDialogId.isEmpty()) {
            showDialog(nextDialogId);
        }
        else if (getInputData() instanceof SignatureProcessManager) {
            try {
                ((SignatureProcessManager) getInputData()).encryptAndSubmit();
            }
            catch (StatusException e) {
                // The dialog stays open; the user sees the error in a dialog owned by this window.
                Logger.logException(e, "The signatures could not be handed over");
                getMainWindow().getDialogs().createErrorDialog(getParentWindow(), e.getMessage()).setVisible(true);
            }
        }
    }

    @Override
    public void setNextDialogId(String nextDialogId) {
        super.setNextDialogId(nextDialogId);
        updateSignButton();
    }

    @Override
    public void setNavigationMode(int navigationMode) {
        super.setNavigationMode(navigationMode);
        updateSignButton();
    }

    private void updateSignButton() {
        if (null != signButton) {
            // Shown only in navigation mode 0 and with a next id; an empty id counts.
            signButton.setVisible(0 == navigationMode && null != nextDialogId);
        }
    }

    /**
     * Fills the view of the dialog from its data.
     */
    public void initView() {
        refreshView();
    }

    /**
     * Shows the data of the dialog again.
     */
    public void refreshView() {
        updateLayout();
    }

    /**
     * Sets the controls from the data of the dialog.
     */
    public void updateControls() {
    }

    /**
     * Sets the controls from the data and lays the dialog out again.
     */
    public void updateLayout() {
        updateControls();
        // revalidate lays the changed controls out again; repaint then shows them.
        revalidate();
        repaint();
    }

    /**
     * @return the controller that shows this dialog, null if none was set
     */
    public BaseDialogController getMainWindow() {
        // The dialog manager is used only while no controller is set.
        return null != controller ? controller : dialogManager;
    }

    /**
     * @return the window this dialog is shown in, the owner of its message dialogs
     */
    public Window getParentWindow() {
        return null == getMainWindow() ? null : getMainWindow().getWindow();
    }

    /**
     * @return the data the dialog shows: the verifier, else the signature process
     */
    public SigningContext getInputData() {
        // The verifier wins when both it and a process manager are set.
        return null != verifier ? verifier : processManager;
    }

    /**
     * Shows the dialog of the given id in place of this one.
     */
    public void openDialog(String dialogId) {
        // Without a controller or dialog manager nothing is shown.
        if (null != getMainWindow()) {
            getMainWindow().showDialog(dialogId);
        }
    }

    public void showDialog(String dialogId) {
        openDialog(dialogId);
    }

    public String localize(int id) {
        return MessageCatalog.getText(id);
    }

    public String formatMessage(int id, Object... args) {
        return MessageCatalog.formatMessage(id, args);
    }

    public String getText(int id) {
        return localize(id);
    }

    public String formatText(int id, Object... args) {
        return formatMessage(id, args);
    }

    /**
     * @param controller the controller that shows this dialog
     */
    public void setController(BaseDialogController controller) {
        // The two setController overloads fill different fields; a bare null argument does not
        // compile without a cast.
        this.controller = controller;
    }

    /**
     * @param processManager the signature process this dialog works for
     */
    public void setController(SignatureProcessManager processManager) {
        this.processManager = processManager;
    }

    /**
     * @return the controller that shows this dialog, null if none was set
     */
    public BaseDialogController getController() {
        return controller;
    }

    /**
     * @param verifier the verifier this dialog works with
     */
    public void setVerifier(SignatureVerifier2 verifier) {
        this.verifier = verifier;
    }

    /**
     * @param dialogManager the dialog manager of the signing sequence
     */
    public void setDialogManager(SignDialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    /**
     * @param smartCardHandler the PIN handler of the smart card dialogs
     */
    public void setSmartCardHandler(SmartCardPinHandler smartCardHandler) {
        this.smartCardHandler = smartCardHandler;
    }

    /**
     * @return the PIN handler of the smart card dialogs, null for other dialogs
     */
    public SmartCardPinHandler getSmartCardHandler() {
        return smartCardHandler;
    }
}
