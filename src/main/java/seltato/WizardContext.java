package seltato;

/**
 * The controller of a wizard of the administration: it creates the pages of the wizard by their
 * ids and keeps the data the pages share. Its pages are the views the repository shows.
 */
public abstract class WizardContext extends AbstractScreen {

    /**
     * Creates the page of the given id.
     *
     * @param id the id of the page
     * @return the new page, null for an unknown id
     */
    public abstract WizardPage createPage(String id);

    @Override
    public ScreenView createView(String id) {
        // Every view is a wizard page. Null for an unknown id is passed on as it is.
        return createPage(id);
    }

    /**
     * @return the context of the administration the wizard runs in
     */
    public AdminContext getEnvironment() {
        // Throws ClassCastException when the wizard runs in any context other than an
        // AdminContext.
        return (AdminContext) getContext();
    }
}
