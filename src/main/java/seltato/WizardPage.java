package seltato;

import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A page of a wizard ({@link WizardContext}): it knows the ids of the pages its buttons lead to
 * and is told when it is entered and left.
 */
public abstract class WizardPage extends JPanel implements ScreenView {

    private static final long serialVersionUID = 1L;

    /** The wizard the page belongs to. */
    private WizardContext wizardContext;

    private String moduleName;

    private String pageName;

    private String pageTitle;

    /** Id of the menu page, null for none. */
    private String menuPage;

    /** Id of the page the next button leads to, null for none. */
    private String nextPage;

    /** Id of the page the back button leads to, null for none. */
    private String previousPage;

    /**
     * Enables or disables the button that goes on to the next page.
     */
    public abstract void setForwardEnabled(boolean enabled);

    /**
     * @return the window the page is shown in
     */
    public abstract java.awt.Window getOwnerWindow();

    public WizardContext getWizardContext() {
        return wizardContext;
    }

    /**
     * Must be set before the page is built, because building reads the wizard's environment.
     */
    public void setWizardContext(WizardContext wizardContext) {
        this.wizardContext = wizardContext;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * This and the setters below map the ScreenView names onto the page's own fields.
     */
    public void setApplicationName(String applicationName) {
        setModuleName(applicationName);
    }

    public void setViewName(String viewName) {
        setPageName(viewName);
    }

    public void setTitle(String title) {
        setPageTitle(title);
    }

    public void setParentViewName(String parentViewName) {
        setMenuPage(parentViewName);
    }

    public String getPageName() {
        return pageName;
    }

    @Override
    public String getViewName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    @Override
    public String getTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getMenuPage() {
        return menuPage;
    }

    /**
     * Leaving the page shows the menu page.
     */
    @Override
    public String getParentViewName() {
        return menuPage;
    }

    public void setMenuPage(String menuPage) {
        this.menuPage = menuPage;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public String getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(String previousPage) {
        this.previousPage = previousPage;
    }

    /**
     * Called each time the page is shown.
     */
    public void enterPage() {
        // A subclass that overrides beforeEnter keeps the next-button rule only if it calls super.
        beforeEnter();
    }

    /**
     * Called when the page is left.
     */
    public void leavePage() {
        defaultLeave();
    }

    /**
     * Called before the next page is shown; false keeps this page.
     */
    public boolean validatePage() {
        // By default every page passes.
        return true;
    }

    /**
     * Prepares the page to be shown: the next button is enabled when there is a next page.
     */
    protected void beforeEnter() {
        setNextEnabled(null != nextPage);
    }

    /**
     * Leaves the page with the next button enabled again, as the next page expects it.
     */
    protected void defaultLeave() {
        // Still leaves the button disabled when there is no next page, because setNextEnabled
        // checks nextPage.
        setNextEnabled(true);
    }

    /**
     * Enables the next button; without a next page it stays disabled.
     */
    public void setNextEnabled(boolean enabled) {
        // Even with enabled true, a page without a next page, e.g. the last one, keeps the button
        // disabled.
        setForwardEnabled(enabled && null != nextPage);
    }

    /**
     * Reads an integer from the text of a field. On a wrong number the message is shown, the
     * field gets the focus, and null is returned.
     *
     * @param text  the text to read
     * @param name  the name of the field, shown in the message
     * @param field the field the text was taken from
     * @return the number, null if the text is not one
     */
    protected Integer parseInteger(String text, String name, JTextField field) {
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42. A null text throws
            // NullPointerException, which is not caught.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            // The cast needs the owner window to be a Frame. Any other owner throws
            // ClassCastException.
            new MessageDialog((Frame) getOwnerWindow(), name + ": " + e.getMessage()).setVisible(true);
            // Focus goes back to the field so the user can correct the number.
            field.requestFocus();
            return null;
        }
    }
}
