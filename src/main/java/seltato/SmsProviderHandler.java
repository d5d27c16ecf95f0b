/*
 * Reads and replaces the SMS provider settings of the effective org through the SmsProvConfig DAO,
 * each method guarded by its own access right, with POST also gated by the SMS licence flag. GET
 * copies the stored fields into the result map, which getTemplateBuilder renders into the settings
 * page, and POST saves a freshly built config.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

import welroren.user.bo.SmsProvConfig;

public class SmsProviderHandler extends RestRequestHandler {
    public SmsProviderHandler() {
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return this.allowedMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException {
        // When redirect mode is on, the GET is refused with the wrong-parameter-count error before
        // any access check.
        if (this.isRedirectEnabled()) {
            throw this.wrongParameterCountError();
        } else if (!this.accessChecker.checkAccess("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to get SMS provider configuration.", 403);
        } else {
            // Every failure while loading or reading the config, whatever its cause, is reported
            // as a 403 with the cause attached.
            try {
                SmsProvConfig config = SecPkiSessionRegistry.getInstance().getSmsProvConfigDao().getConfig(this.getEffectiveOrgId());
                this.resultMap.put("webSmsAccessToken", config.getWebSmsAccessToken());
                this.resultMap.put("nexmoApiKey", config.getNexmoApiKey());
                this.resultMap.put("nexmoReqSigSecret", config.getNexmoReqSigSecret());
                this.resultMap.put("senderNameOrNmbr", config.getSenderNameOrNmbr());
                this.resultMap.put("webSmsMaxSmsPerMsg", config.getWebSmsMaxSmsPerMsg());
            } catch (Exception e) {
                throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to get SMS Provider Settings.", 403, e);
            }

        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection) throws StatusException, ErrorCodeException {
        if (!AppContext.getCurrent().getLicence().isSmsEnabled()) {
            throw new StatusException("Can't change SMS provider because SMS is not enabled in the licence");
        } else if (!this.accessChecker.checkAccess("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to update SMS provider settings.", 403);
        } else {
            String webSmsAccessToken = this.getParameter(new String[]{"webSmsAccessToken"});
            String nexmoApiKey = this.getParameter(new String[]{"nexmoApiKey"});
            String nexmoReqSigSecret = this.getParameter(new String[]{"nexmoReqSigSecret"});
            String senderNameOrNmbr = this.getParameter(new String[]{"senderNameOrNmbr"});
            String webSmsMaxSmsPerMsg = this.getParameter(new String[]{"webSmsMaxSmsPerMsg"});
            // The secret fields are logged only as whether they were sent; the sender name is
            // logged as given.
            this.logger.logVerbose("Updating SMS Provider Settings: webSmsAccessToken=" + (webSmsAccessToken != null) + " nexmoApiKey=" + (nexmoApiKey != null) + " nexmoReqSigSecret=" + (nexmoReqSigSecret != null) + " senderNameOrNmbr=" + senderNameOrNmbr);

            try {
                // Each POST builds a complete new config, so any field not sent is saved as null;
                // emptyToNull also turns an empty string into null.
                SmsProvConfig config = new SmsProvConfig();
                config.setOrgId(this.getEffectiveOrgId());
                config.setWebSmsAccessToken(StringUtils.emptyToNull(webSmsAccessToken));
                config.setNexmoApiKey(StringUtils.emptyToNull(nexmoApiKey));
                config.setNexmoReqSigSecret(StringUtils.emptyToNull(nexmoReqSigSecret));
                config.setSenderNameOrNmbr(StringUtils.emptyToNull(senderNameOrNmbr));
                // A present limit must be a decimal number, e.g. "3" becomes 3L; a non-numeric
                // value throws inside the try and ends as the 403 below.
                config.setWebSmsMaxSmsPerMsg(webSmsMaxSmsPerMsg != null ? Long.valueOf(webSmsMaxSmsPerMsg) : null);
                SecPkiSessionRegistry.getInstance().getSmsProvConfigDao().saveConfig(config, this.getEffectiveOrgId());
            } catch (Exception e) {
                throw new ErrorCodeException("User '" + this.accessChecker.getUserName() + "' is not allowed to update SMS Settings.", 403, e);
            }
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw this.methodNotAllowedError();
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Fills the settings page with the result map converted to strings.
        StringBuilder builder = this.getTemplateBuilderFor("pattern/pattern_smsprovidersettings.html");
        StringUtils.fillTemplate(builder, toStringMap(this.resultMap));
        return builder;
    }
}
