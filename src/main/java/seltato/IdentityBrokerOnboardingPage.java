/*
 * Admin onboarding page for the identity broker. It fixes the redirect and REST-check targets
 * before the common placeholders are filled.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class IdentityBrokerOnboardingPage extends AdminPage {

    public IdentityBrokerOnboardingPage(SecSignIdWebServer request, Connection connection) {
        super(request, "identityBroker_onboarding.html", connection);
    }

    @Override
    protected void fillPlaceholders(final StringBuilder pageContent) {
        if (pageContent == null) {
            return;
        }
        final Map<String, String> placeHolders = new HashMap<>();
        placeHolders.put("%redirect%", "OpenIDIdentityBrokerOnBoardingDone");
        placeHolders.put("%restcheckurl%", "IdentityBrokerOnBoarding");
        // These values are set before calling super, so the %redirect% tag is already gone and the
        // base redirect URL cannot override it.
        StringUtils.replacePlaceholders(pageContent, placeHolders, false);
        super.fillPlaceholders(pageContent);
    }
}
