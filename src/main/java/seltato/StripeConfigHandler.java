/*
 * Shows and changes the Stripe payment settings of the effective org; every method first requires
 * the payment licence (503 otherwise) and an access right. GET loads the stored StripeConfig and
 * puts masked keys, the environment mode and the feature flags into resultMap for
 * getTemplateBuilder's page. POST validates key prefixes, builds a new config limited by the
 * licence, saves it and clears the cache. PUT only switches the stored environment between live
 * and test.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.StripeConfig;

public class StripeConfigHandler extends RestRequestHandler {

    public StripeConfigHandler() {
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedAdminMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (!appContext.getLicence().isPaymentEnabled()) {
            logger.logError("Payment is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new ErrorCodeException("Payment not enabled on the server.", 503);
        }
        if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeConfiguration.getSettings", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to get the Stripe settings", 403);
        }


        StripeConfig config = SecPkiSessionRegistry.getInstance().getStripeConfigDao().getConfig(getEffectiveOrgId());
        if (config != null) {
            // Each stored secret is shown through StringUtils.maskSecret behind its expected
            // prefix instead of as the raw stored value, or as Not set when absent.
            resultMap.put("stripeApiKeyTest", config.getStripeApiKeyTest() != null ? "sk_test_" + StringUtils.maskSecret(config.getStripeApiKeyTest(), 3, false, '*', 6) : "Not set");
            resultMap.put("stripeApiKeyLive", config.getStripeApiKeyLive() != null ? "sk_live_" + StringUtils.maskSecret(config.getStripeApiKeyLive(), 3, false, '*', 6) : "Not set");
            resultMap.put("webHookKeyTest", config.getWebHookKeyTest() != null ? "whsec_" + StringUtils.maskSecret(config.getWebHookKeyTest(), 3, false, '*', 6) : "Not set");
            resultMap.put("webHookKeyLive", config.getWebHookKeyLive() != null ? "whsec_" + StringUtils.maskSecret(config.getWebHookKeyLive(), 3, false, '*', 6) : "Not set");
            // liveEnv has three states: null shows Stripe as disabled, true the live and false the
            // test environment, and liveEnvValue carries the matching short form disabled, live or
            // test.
            if (config.getLiveEnv() == null) {
                resultMap.put("liveEnvValue", "disabled");
                resultMap.put("liveEnv", "Stripe is disabled");
            } else {
                if (config.getLiveEnv()) {
                    resultMap.put("liveEnvValue", "live");
                    resultMap.put("liveEnv", "Live Environment");
                } else {
                    resultMap.put("liveEnvValue", "test");
                    resultMap.put("liveEnv", "Test Environment");
                }
            }

            resultMap.put("userContEnabled", config.getUserContEnabled());
            resultMap.put("invoiceEnabled", config.getInvoiceEnabled());
        } else {
            // Without a stored config every field gets placeholder text and the flags get the
            // string false; liveEnvValue is not set in this case.
            resultMap.put("stripeApiKeyTest", "No Secret Key is set");
            resultMap.put("stripeApiKeyLive", "No Secret Key is set");
            resultMap.put("webHookKeyTest", "No WebHook Secret is set");
            resultMap.put("webHookKeyLive", "No WebHook Secret is set");
            resultMap.put("liveEnv", "Stripe is disabled");
            resultMap.put("userContEnabled", "false");
            resultMap.put("invoiceEnabled", "false");
        }

        // The org's base URL is added whether or not a config exists.
        resultMap.put("baseurl", OrgConfigDao.getBaseUrl(getEffectiveOrgId()));
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (!appContext.getLicence().isPaymentEnabled()) {
            logger.logError("Payment is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new ErrorCodeException("Payment not enabled on the server.", 503);
        }
        if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to change the Stripe settings", 403);
        }
        String stripeApiKeyTest = getParameter("stripeApiKeyTest");
        String stripeApiKeyLive = getParameter("stripeApiKeyLive");
        String webHookKeyTest = getParameter("webHookKeyTest");
        String webHookKeyLive = getParameter("webHookKeyLive");
        String liveEnv = getParameter("liveEnv");

        Boolean userContEnabled = getBoolValue("userContEnabled");
        Boolean invoiceEnabled = getBoolValue("invoiceEnabled");

        // Each supplied key is checked after trimming: null skips the check, but any other value,
        // including an empty one, must start with sk_test_, sk_live_ or whsec_, or the request
        // fails with 400 before anything is saved.
        if (stripeApiKeyTest != null)
            if (stripeApiKeyTest.trim().startsWith("sk_test_") == false)
                throw new ErrorCodeException("Can't update Stripe config because the Test API key does not start with 'sk_test_' as expected", 400);

        if (stripeApiKeyLive != null)
            if (stripeApiKeyLive.trim().startsWith("sk_live_") == false)
                throw new ErrorCodeException("Can't update Stripe config because the Live API key does not start with 'sk_live_' as expected", 400);

        if (webHookKeyTest != null)
            if (webHookKeyTest.trim().startsWith("whsec_") == false)
                throw new ErrorCodeException("Can't update Stripe config because the WebHook Test Secret key does not start with 'whsec_' as expected", 400);

        if (webHookKeyLive != null)
            if (webHookKeyLive.trim().startsWith("whsec_") == false)
                throw new ErrorCodeException("Can't update Stripe config because the WebHook Live Secret key does not start with 'whsec_' as expected", 400);

        logger.logVerbose("Updating Stripe Config");
        StripeConfig config = new StripeConfig();
        config.setOrgId(getEffectiveOrgId());
        // Only non-blank keys are copied, trimmed; a key that was not sent stays unset on the new
        // config.
        if (stripeApiKeyTest != null && stripeApiKeyTest.trim().isEmpty() == false)
            config.setStripeApiKeyTest(stripeApiKeyTest.trim());
        if (stripeApiKeyLive != null && stripeApiKeyLive.trim().isEmpty() == false)
            config.setStripeApiKeyLive(stripeApiKeyLive.trim());
        if (webHookKeyTest != null && webHookKeyTest.trim().isEmpty() == false)
            config.setWebHookKeyTest(webHookKeyTest.trim());
        if (webHookKeyLive != null && webHookKeyLive.trim().isEmpty() == false)
            config.setWebHookKeyLive(webHookKeyLive.trim());
        config.loadParameters("liveEnv");

        // live maps to TRUE and test to FALSE in any letter case; a missing or other value gives
        // null, which GET later shows as disabled.
        Boolean liveEnvBool = null;
        if ("live".equalsIgnoreCase(liveEnv)) liveEnvBool = Boolean.TRUE;
        else if ("test".equalsIgnoreCase(liveEnv)) liveEnvBool = Boolean.FALSE;
        config.setLiveEnv(liveEnvBool);

        // Feature flags are taken from the request only if the licence allows the feature;
        // otherwise they are stored as FALSE whatever was sent.
        if (appContext.getLicence().isUserContingentEnabled())
            config.setUserContEnabled(userContEnabled);
        else
            config.setUserContEnabled(Boolean.FALSE);

        if (appContext.getLicence().isInvoiceEnabled())
            config.setInvoiceEnabled(invoiceEnabled);
        else
            config.setInvoiceEnabled(Boolean.FALSE);

        // Save failures become a 500; clearCache runs only after a successful save because the
        // catch always throws.
        try {
            SecPkiSessionRegistry.getInstance().getStripeConfigDao().saveConfig(config);
        } catch (StatusException | SQLException e) {
            throw new ErrorCodeException("Can't update Stripe config", 500, e);
        }
        clearCache();

    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        if (!appContext.getLicence().isPaymentEnabled()) {
            logger.logError("Payment is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new ErrorCodeException("Payment not enabled on the server.", 503);
        }
        if (!accessChecker.checkAccess("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to change the Stripe settings", 403);
        }
        // The first path parameter selects the environment: live or test updates only the liveEnv
        // of the effective org, while any other value is only logged and the request ends without
        // error or change.
        String liveEnv = getParam(0);

        try {
            if ("live".equalsIgnoreCase(liveEnv)) {
                SecPkiSessionRegistry.getInstance().getStripeConfigDao().setLiveEnv(getEffectiveOrgId(), true);
            } else if ("test".equalsIgnoreCase(liveEnv)) {
                SecPkiSessionRegistry.getInstance().getStripeConfigDao().setLiveEnv(getEffectiveOrgId(), false);
            } else {
                logger.logError("Unknown stripe config " + liveEnv);
            }
        } catch (SQLException | StatusException e) {
            throw new ErrorCodeException("Can't delete Stripe config", 500, e);
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Renders the settings page from the result map converted to strings.
        StringBuilder result = getTemplateBuilderFor("pattern/pattern_stripe_config.html");
        StringUtils.fillTemplate(result, toStringMap(resultMap));
        return result;
    }



}
