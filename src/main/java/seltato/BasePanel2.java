package seltato;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * Base of the side panels of the signer dialogs: the menu of the sign units and of the steps,
 * shown beside a dialog ({@link Dialog2#setSignUnitPanel(BasePanel2)}).
 */
public class BasePanel2 extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Number of sign units the panel offers. */
    protected final int signUnitCount;

    /** Whether the menu of the steps is shown. */
    protected final boolean showMenu;

    /** Whether the data to be signed are offered. */
    protected final boolean showTbs;

    /** Index of the sign unit shown, from 0. */
    protected int signUnitIndex;

    /** The settings of the application, set by the dialog controller. */
    protected ButtonSizes settings;

    /** The panel holding the buttons of the menu. */
    protected final JPanel contentPanel = new JPanel(null);

    /** The same panel as {@link #contentPanel}. */
    protected final JPanel contentPane = contentPanel;

    /** The same panel as {@link #contentPanel}. */
    protected final JPanel menuPanel = contentPanel;

    /** Height of the buttons of the menu, stacked. */
    protected int contentHeight;

    /** Height of the selection buttons. */
    protected int selectHeight;

    /** Height of the step buttons. */
    protected int menuHeight;

    /** The selectable buttons of the menu, by their index. */
    private final Map<Integer, ImageLabel> buttons = new TreeMap<>();

    /** The controller that shows the dialogs of this panel. */
    private BaseDialogController controller;

    /** The PIN handler of the smart card dialogs, null for other dialogs. */
    private SmartCardPinHandler smartCardHandler;

    /** The signature process of the signing sequence, null for other panels. */
    private SignatureProcessManager processManager;

    /** The verifier of the dialogs this panel is shown with, null outside a verification. */
    private SignatureVerifier2 verifier;

    /**
     * @param signUnitCount number of sign units the panel offers
     * @param showMenu      whether the menu of the steps is shown
     * @param showTbs       whether the data to be signed are offered
     */
    protected BasePanel2(int signUnitCount, boolean showMenu, boolean showTbs) {
        // Not opaque, so the dialog behind shows through wherever the panel paints nothing.
        this.signUnitCount = signUnitCount;
        this.showMenu = showMenu;
        this.showTbs = showTbs;
        setOpaque(false);
    }

    /**
     * Shows the sign unit of the given index.
     *
     * @param index index of the sign unit, from 0; outside the offered units nothing changes
     */
    public void showSignUnit(int index) {
        // An index outside the offered units is ignored silently. A valid one only repaints,
        // because the index is read again when the panel paints.
        if (0 <= index && index < signUnitCount) {
            signUnitIndex = index;
            repaint();
        }
    }

    /**
     * Shows or hides the panel.
     *
     * @param visible true to show the panel
     */
    public void setPanelVisible(boolean visible) {
        setVisible(visible);
    }

    /**
     * @param settings the settings of the application
     */
    public void setSettings(ButtonSizes settings) {
        this.settings = settings;
    }

    /**
     * Builds the components of the panel; subclasses add their buttons.
     */
    public void layoutComponents() {
        // There is no layout manager, so every child is placed by its own bounds, as layoutContent
        // does for the button panel.
        setLayout(null);
        contentPanel.setOpaque(false);
        // Clearing the children and the registered buttons lets the panel be built again without
        // keeping stale or doubled buttons.
        contentPanel.removeAll();
        buttons.clear();
    }

    /**
     * Builds the panel; the steps {@link #initLayout()} and {@link #layoutComponents()} follow
     * one from the other, so a subclass overrides any one of them.
     */
    public void initialize() {
        // The chain is initialize, then initLayout, then layoutComponents. Overriding any one step
        // still runs the steps after it, as long as the override calls its super method.
        initLayout();
    }

    public void initLayout() {
        layoutComponents();
    }

    /**
     * Places the panel of the buttons.
     *
     * @param y       top of the button panel
     * @param height  height of the button panel
     * @param visible whether the button panel is shown
     */
    public void layoutContent(int y, int height, boolean visible) {
        // The width is taken from this panel at the time of the call. Before the panel is sized
        // that width is 0, so the button panel stays invisible until it is placed again.
        contentPanel.setBounds(0, y, getWidth(), height);
        contentPanel.setVisible(visible);
        // The button panel is added only once. Later calls only move, resize, show or hide it.
        if (contentPanel.getParent() != this) {
            add(contentPanel);
        }
        // Revalidate and repaint are needed because a null layout does not lay itself out again
        // when bounds change.
        revalidate();
        repaint();
    }

    public void positionPanel(int y, int height, boolean visible) {
        layoutContent(y, height, visible);
    }

    public void placePanel(int y, int height, boolean visible) {
        layoutContent(y, height, visible);
    }

    /**
     * Registers a selectable button under its index; a later button replaces an earlier one.
     */
    public void registerButton(int index, ImageLabel button) {
        // The TreeMap keeps the buttons in index order. Registering the same index again drops the
        // earlier button from the map.
        buttons.put(index, button);
    }

    public void addItem(int index, ImageLabel button) {
        registerButton(index, button);
    }

    /**
     * Shows the registered buttons in their current state again.
     */
    public void refreshButtons() {
        for (ImageLabel button : buttons.values()) {
            button.repaint();
        }
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /**
     * @param controller the controller that shows the dialogs of this panel
     */
    public void setController(BaseDialogController controller) {
        this.controller = controller;
    }

    /**
     * @param dialogManager the dialog manager of the signing sequence, the controller of this panel
     */
    public void setDialogManager(SignDialogManager dialogManager) {
        // The dialog manager is stored as the controller, so showDialog and getApp use it.
        setController(dialogManager);
    }

    /**
     * @param processManager the signature process the panel works for
     */
    public void setController(SignatureProcessManager processManager) {
        // Despite the shared name, this overload sets the process manager, not the controller.
        // Which overload runs depends on the compile-time type of the argument.
        this.processManager = processManager;
    }

    /**
     * Builds the components of the panel, see {@link #initialize()}.
     */
    public void createComponents() {
        initialize();
    }

    public void build() {
        initialize();
    }

    public void attachController(BaseDialogController controller) {
        setController(controller);
    }

    /**
     * @param verifier the verifier of the dialogs this panel is shown with
     */
    public void attachVerifier(SignatureVerifier2 verifier) {
        this.verifier = verifier;
    }

    /**
     * @return the controller that shows the dialogs of this panel, null if none was set
     */
    public BaseDialogController getApp() {
        return controller;
    }

    public BaseDialogController getMainFrame() {
        return controller;
    }

    /**
     * @param smartCardHandler the PIN handler of the smart card dialogs
     */
    public void setSmartCardHandler(SmartCardPinHandler smartCardHandler) {
        this.smartCardHandler = smartCardHandler;
    }

    /**
     * Shows the dialog of the given id through the controller of this panel.
     */
    public void showDialog(String dialogId) {
        // Without a controller the request is dropped and no error is raised.
        if (null != controller) {
            controller.showDialog(dialogId);
        }
    }

    public void openDialog(String dialogId) {
        showDialog(dialogId);
    }

    public String getMessage(int id) {
        return MessageCatalog.getText(id);
    }

    public String getString(int id) {
        return getMessage(id);
    }
}
