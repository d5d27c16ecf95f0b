package seltato;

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

    @Override
    public void init() {
        initialize();
        initView();
    }

    /**
     * Builds the components of the dialog.
     */
    public void initialize() {
        setOpaque(true);
    }

    /**
     * Fills the view of the dialog from its data.
     */
    public void initView() {
        revalidate();
        repaint();
    }

    /**
     * @param controller the controller that shows this dialog
     */
    public void setController(BaseDialogController controller) {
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
}
