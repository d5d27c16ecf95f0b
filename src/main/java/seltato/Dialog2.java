package seltato;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base of the dialogs that a dialog controller ({@link BaseDialogController}) shows one after the
 * other in its window: each dialog has a title, the ids of the dialogs before and after it, its
 * step in the sequence, a navigation and a button mode, a help id, an optional message, and the
 * side panels shown with it (the sign unit panel, the footer and an inner panel).
 */
public abstract class Dialog2 extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * The setters only store these values and repaint nothing; subclasses read the fields
     * themselves.
     */
    protected String title;
    protected String nextDialogId;
    protected String previousDialogId;
    /** Step of the dialog in the sequence, from 0; -1 for a dialog outside it. */
    protected int step;
    /** -1 without navigation, 0 forward and back, 1 back only. */
    protected int navigationMode;
    /** -1 without buttons, 0 OK and cancel, 1 confirmation. */
    protected int buttonMode;
    protected String helpId;
    protected String message;
    protected BasePanel2 signUnitPanel;
    protected BasePanel2 footer;
    protected BasePanel2 panel;

    /**
     * BorderLayout, so that the sign unit panel, the footer and the inner panel take WEST, SOUTH
     * and CENTER.
     */
    protected Dialog2() {
        super(new BorderLayout());
    }

    /**
     * Builds the components of the dialog; called once by the controller after the dialog
     * received its controller.
     */
    public abstract void init();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNextDialogId(String nextDialogId) {
        this.nextDialogId = nextDialogId;
    }

    public void setPreviousDialogId(String previousDialogId) {
        this.previousDialogId = previousDialogId;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setNavigationMode(int navigationMode) {
        this.navigationMode = navigationMode;
    }

    public void setButtonMode(int buttonMode) {
        this.buttonMode = buttonMode;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the sign unit panel shown beside the dialog, null if none
     */
    public BasePanel2 getSignUnitPanel() {
        return signUnitPanel;
    }

    public void setSignUnitPanel(BasePanel2 signUnitPanel) {
        this.signUnitPanel = signUnitPanel;
        // A null only clears the field, and a panel added earlier stays in the dialog. A later
        // call adds to the same region, where BorderLayout lays out only the newest component.
        if (null != signUnitPanel) {
            add(signUnitPanel, BorderLayout.WEST);
        }
    }

    public void setFooter(BasePanel2 footer) {
        this.footer = footer;
        // As with the sign unit panel, null clears the field but removes nothing.
        if (null != footer) {
            add(footer, BorderLayout.SOUTH);
        }
    }

    public void setPanel(BasePanel2 panel) {
        this.panel = panel;
        // As with the sign unit panel, null clears the field but removes nothing.
        if (null != panel) {
            add(panel, BorderLayout.CENTER);
        }
    }

}
