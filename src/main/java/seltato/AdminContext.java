package seltato;

/**
 * The context of the administration with its wizards: it gives the wizards the connection to the
 * SecPKI server, shows the status of their requests and creates the main menu they return to.
 */
public class AdminContext extends ApplicationContext {

    /** Id of the main menu page. */
    public static final String MAIN_MENU = "AdminMainMenu";

    /** The connection to the SecPKI server. */
    private final SecPKIApi port;

    /**
     * The same port goes to the superclass and is kept here, so getPort returns it as a SecPKIApi.
     */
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
     * Creates the main menu page for the given wizard.
     *
     * @param context the wizard the main menu is shown for
     */
    public WizardPage createMainMenuPage(WizardContext context) {
        final MainMenuPage page = new MainMenuPage();
        // The wizard context is set before init, and the name and entries after it; keep this
        // order when adding entries.
        page.setWizardContext(context);
        page.init();
        page.setPageName(MAIN_MENU);
        page.addEntry("Importmedien suchen", "SearchImportMedium");
        return page;
    }
}
