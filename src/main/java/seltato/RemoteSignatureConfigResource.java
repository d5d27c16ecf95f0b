package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

/**
 * An object of this class support GET and PUT HTTP request which all refer to
 * the remote signature configuration of this proxy.
 */
public class RemoteSignatureConfigResource extends RestRequestHandler {

    /**
     * All available account settings for external and internal user
     */
    private static final String[] accountSettingKeys = new String[]{
            "anonymize_externaluser",
            "store_remotesigprov_account_externaluser",
            "allow_rem_sig_account_externaluser",
            "signme_shadowaccounts_externaluser",
            "delete_remotesigprov_account_externaluser_inactive",

            "allow_user_changes_by_external_for_account_registration",
            "allow_user_changes_by_internal_for_account_registration",
            "signme_shadowaccounts_internaluser",
            "allow_rem_sig_account_internaluser",
            "store_remotesigprov_accountdata_in_profile",
            "delete_remotesigprov_account_internaluser_inactive",

            "remotesigprov_account_ident_expiration_warning",
            "remotesigprov_account_ident_expiration_warning_max_count",
            "ident_data_comparison_case_sensitive",

            "remotesignature_timeadjust",
            "signature_pdfestsigbytelen",
            "signature_pdf_jpg_conversion",
            "signature_pdf_png_transparency",
            "signature_pdf_max_dim_signer_icon",
            "secsigner_signeddocs_must_be_approved",
            "secsigner_certificate_expiration_warning",
            "secsigner_certificate_expiration_warning_max_count",
            "assign_user_secsigner_certificates"
    };

    /**
     * The remote signature configuration is a single resource per organization, so GET is accepted
     * only without path parameters.
     */
    @Override
    protected void executeGet(AppContext appCtx, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled()) {
            throw wrongParameterCountError();
        }
        resultMap = getRemoteSignatureConfig(appCtx,
                dbConn);
    }

    @Override
    protected void executePut(AppContext appCtx, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        if (isRedirectEnabled()) {
            throw wrongParameterCountError();
        }
        updateRemoteSignatureConfig(appCtx,
                dbConn);
    }

    /**
     * DELETE is always rejected, regardless of parameters.
     */
    @Override
    protected void executeDelete(AppContext appCtx, Connection dbConn)
            throws ErrorCodeException {
        throw methodNotAllowedError();
    }


    @Override
    protected Set<Integer> getAllowedMethods() {
        return readUpdateMethods;
    }

    /**
     * Get the remote signature configuration of this proxy.
     *
     * @return the REST answer with the remote signature configuration
     * @throws StatusException only propageted
     * @throws SQLException    only propagated
     */
    private final Map<String, Object> getRemoteSignatureConfig(AppContext appCtx, Connection dbConn)
            throws StatusException, SQLException, ErrorCodeException {
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
                (RequestContext) appCtx,
                dbConn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
                    + "' is not allowed to get remote signature configuration.",
                    403);
        }
        final WorkflowConf configObj =
                SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConf(getCurrentOrgId());
        final Map<String, Object> response = remoteSignatureConfigToMap(configObj);
        Map<String, Object> accountSettings = configObj.getAccountSettings();
        // Account settings are copied over the base map, so a setting with the same key as a base
        // entry replaces it.
        response.putAll(accountSettings);
        // Exactly one of the three phone number flags is put into the answer. Mobile-only takes
        // precedence over landline-only, and all numbers is the fallback.
        if (configObj.isSignMeMobilePhoneNrOnly()) {
            response.put("signme_mobilephonenr", Boolean.TRUE);
        } else if (configObj.isSignMeLandlineNrOnly()) {
            response.put("signme_landlinenr", Boolean.TRUE);
        } else {
            response.put("signme_allphonenr", Boolean.TRUE);
        }

        return response;
    }

    /**
     * Update the remote signature configuration of this proxy.
     * The remote signature configuration is given by the HTTP parameters of
     * an incoming request. All other available parameters are ignored.
     *
     * @throws ErrorCodeException only propageted
     * @throws SQLException       only propagated
     * @throws StatusException    only propagated
     */
    private final void updateRemoteSignatureConfig(AppContext appCtx, Connection dbConn)
            throws ErrorCodeException, StatusException, SQLException {
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
                (RequestContext) appCtx,
                dbConn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName()
                    + "' is not allowed to update remote signature configuration.",
                    403);
        }
        // Read and check shadow account settings first!
        applyShadowAccountSettings(appCtx, dbConn);

        // The organization ID is read once, and every write and the final commit use it.
        Long idPlm = getCurrentOrgId();

        // Only the registration button flags given in the request are saved.
        WorkflowConf configObj = new WorkflowConf();
        // The workflow configuration is saved only if at least one of the two button flags is
        // present in the request.
        boolean invokeSaveWorkflowConf = false;

        if (hasParameter("showextrmsigregbtn")) {
            invokeSaveWorkflowConf = true;
            // Boolean.valueOf gives true only for "true" in any letter case. Any other text gives
            // false.
            configObj.setShowExtRemoteSigRegButton(Boolean.valueOf(getStringValue(new String[]{"showextrmsigregbtn"})));
        }
        if (hasParameter("showrmsigregbtn")) {
            invokeSaveWorkflowConf = true;
            configObj.setShowRemoteSigRegButton(Boolean.valueOf(getStringValue(new String[]{"showrmsigregbtn"})));
        }
        if (invokeSaveWorkflowConf) {
            SecPkiSessionRegistry.getInstance().getWorkflowConfigService().saveWorkflowConfig(configObj, idPlm);
        }

        // Only keys present in the request are written, as raw strings; keys outside
        // accountSettingKeys are ignored.
        for (String key : accountSettingKeys) {
            if (hasParameter(key)) {
                String value = getStringValue(new String[]{key});
                SecPkiSessionRegistry.getInstance().getWorkflowConfigService().setSetting(key, value, idPlm);
            }
        }

        // When SignMe is enabled this setting is always written, even if the request carries
        // neither flag, and it then falls back to "signme_allphonenr". If both flags are true,
        // mobile wins.
        if (appCtx.getConfiguration().isSignMeEnabled()) {
            Boolean mobileNr = Boolean.valueOf(getStringValue(new String[]{"signme_mobilephonenr"}));
            Boolean landlineNr = Boolean.valueOf(getStringValue(new String[]{"signme_landlinenr"}));
            String allowedPhoneNr = "signme_allphonenr";
            if (mobileNr) {
                allowedPhoneNr = "signme_mobilephonenr";
            } else if (landlineNr) {
                allowedPhoneNr = "signme_landlinenr";
            }
            SecPkiSessionRegistry.getInstance().getWorkflowConfigService().setSetting("signme_phonenr_allowed_shadow_accounts", allowedPhoneNr, idPlm);
        }

        // Each setting is stored and published for the organization as it is written, so no final
        // commit is needed.
    }

    /**
     * Returns the registration button flags of the given configuration under the parameter names
     * the update reads ("showextrmsigregbtn", "showrmsigregbtn"); an unset flag counts as false.
     */
    private static Map<String, Object> remoteSignatureConfigToMap(WorkflowConf configObj) {
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("showextrmsigregbtn", Boolean.TRUE.equals(configObj.getShowExtRemoteSigRegButton()));
        result.put("showrmsigregbtn", Boolean.TRUE.equals(configObj.getShowRemoteSigRegButton()));
        return result;
    }
}
