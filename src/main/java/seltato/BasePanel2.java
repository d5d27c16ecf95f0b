package seltato;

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

    /**
     * @param signUnitCount number of sign units the panel offers
     * @param showMenu      whether the menu of the steps is shown
     * @param showTbs       whether the data to be signed are offered
     */
    protected BasePanel2(int signUnitCount, boolean showMenu, boolean showTbs) {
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
}
