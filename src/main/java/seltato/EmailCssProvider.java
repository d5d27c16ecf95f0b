package seltato;

/**
 * Provider interface for email and theme CSS.
 *
 */
public interface EmailCssProvider {

    /**
     * Generates the CSS required for the e-mail layout.
     *
     * @param emailTheme The e-mail theme
     * @return The CSS
     */
    String getEmailThemeCss(ProfileTO emailTheme);

    /**
     * Builds the font-face CSS for all fonts of the theme of an organization.
     *
     * @param orgId       The id of the organization whose fonts should be included
     * @param includeTags If set to true, the CSS is wrapped in a style tag, otherwise only the raw CSS code will be
     *                    returned
     * @return Returns a String containing the CSS code
     */
    String buildThemeCss(Long orgId, boolean includeTags);
}
