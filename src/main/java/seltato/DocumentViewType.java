package seltato;

/**
 * Enumeration of view types.
 *
 */
public enum DocumentViewType {
    /**
     * Each constant pairs the view class that implements it with the HTML template used to render
     * its link page.
     */
    PORTFOLIO_VIEW(PortfolioView.class, "pattern/pattern_document_link.html");

    private final String templatePath;
    private final Class<? extends DocumentView> entityClass;


    /**
     * Constructor of this enum
     * @param entityClass Entity implementing the view.
     * @param templatePath Path to the template HTML file.
     */
    DocumentViewType(Class<? extends DocumentView> entityClass, String templatePath) {
        this.entityClass = entityClass;
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return this.templatePath;
    }
}
