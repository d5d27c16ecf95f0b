package seltato;

/**
 * The settings of one organisation: its mail settings (see {@link SettingsHolder}) and the links
 * into its pages.
 */
public class SettingsAccessor extends SettingsHolder {

    private final Long orgId;

    /**
     * @param orgId the organisation, null for the first one
     */
    public SettingsAccessor(Long orgId) {
        super();
        this.orgId = orgId;
    }

    /**
     * The custom layout of the organisation's theme, or null without one.
     */
    public CustomLayout getCustomLayout() {
        // The theme is looked up on each call, and nothing is cached here.
        return AppContext.getInstance().getOrgTheme(orgId).getCustomTheme();
    }

    /**
     * The URL of the organisation's dashboard login for the user, in the given language.
     */
    public String buildRedirectUrl(String userName, String language) {
        // Built on each call. For example, user "u1" with language "de" adds username=u1 and
        // lang=de to the login path.
        return UrlBuilder.forOrg(orgId).withBasePath(DashboardLoginRouter.loginPath())
                .withParam("username", userName).withParam("lang", language).build();
    }
}
