package seltato;

import java.awt.Frame;

/**
 * The context of the administration with its wizards: it gives the wizards the connection to the
 * SecPKI server, shows the status of their requests and creates the main menu they return to.
 */
public class AdminContext extends ApplicationContext {

    /** Id of the main menu page. */
    public static final String MAIN_MENU = "AdminMainMenu";

    /** The connection to the SecPKI server. */
    private final SecPKIApi port;

    public AdminContext(SecPkiContextProvider services, SecPKIApi port) {
        super(services, port);
        this.port = port;
    }

    /**
     * @return the connection to the SecPKI server
     */
    public SecPKIApi getPort() {
        return port;
    }

    /**
     * @return where the pages load their images from
     */
    public ProcessingContext getProcessingContext() {
        return getButtonFactory().getContext();
    }

    /**
     * Logs the status of a request; 0 is success.
     *
     * @param status     the status code
     * @param message    the status message, may be null
     * @param showDialog true to show the message in a dialog as well
     */
    public void showStatus(int status, String message, boolean showDialog) {
        if (0 == status) {
            Logger.logInfo("Status " + status + ": " + message);
        } else {
            Logger.logError("Status " + status + ": " + message);
        }
        if (showDialog) {
            new MessageDialog((Frame) null, null == message ? Integer.toString(status) : message).setVisible(true);
        }
    }

    /**
     * Creates the main menu page for the given wizard.
     *
     * @param context the wizard the main menu is shown for
     */
    public WizardPage createMainMenuPage(WizardContext context) {
        final MainMenuPage page = new MainMenuPage();
        page.setWizardContext(context);
        page.init();
        page.setPageName(MAIN_MENU);
        return page;
    }
}
