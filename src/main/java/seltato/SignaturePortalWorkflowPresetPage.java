/*
 * Serves the workflow page started from a workflow preset whose ID is the single path parameter
 * after the page's name. Loading first runs the workflow page's parameter checks and data, then
 * forces start mode and validates the preset through checkWorkflowPreset before putting its ID
 * into the page data. checkWorkflowPreset is static and takes any session: it loads the preset for
 * the session's current organisation and rejects it in a fixed order.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class SignaturePortalWorkflowPresetPage extends SignaturePortalWorkflowPage {
    /**
     * Each failed rule throws at once, so the first failing rule decides the error; the preset is
     * returned only when every rule passes.
     */
    static WorkflowPreset checkWorkflowPreset(Long pId, boolean checkDirect, AbstractServerSession as, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException {
        if (pId == null) {
            throw new ErrorCodeException("Cannot check workflow preset. No ID is given.", 400);
        }

        if (as == null) {
            throw new ErrorCodeException("Cannot check workflow preset. No session is given.", 400);
        }

        // Get the preset
        WorkflowPreset wfp = SessionRegistry.getInstance().getPresetDao().findPreset(pId, as.getCurrentOrgId());

        if (wfp == null) {
            throw new ErrorCodeException("The workflow preset with ID '" + pId + "' could not be found.", 404);
        }

        // Checks preset properties
        if (BooleanUtils.isNullOrFalse(wfp.getAllowedActTypeId())) {
            // A null or false getAllowedActTypeId refuses the preset with 403.
            throw new ErrorCodeException("User is not allowed to access the preset as the preset is not active.", 403);
        }

        // Direct signature is required only when checkDirect is true; this page passes false.
        if (checkDirect) {
            if (BooleanUtils.isNullOrFalse(wfp.getDirectSignature())) {
                throw new ErrorCodeException("The workflow preset does not have direct signature enabled.");
            }
        }

        // The preset asks for a direct workflow without the information, what kind of action.
        if (BooleanUtils.isExactlyTrue(wfp.getDirectSignature())) {
            // A direct-signature preset must name its action type, which the next check tests
            // against the organisation's configuration.
            if (wfp.getActionTypeId() == null) {
                throw new ErrorCodeException("The direct signature workflow preset does not have a specific action.");
            }
        }

        if (wfp.getActionTypeId() != null) {
            // Check the action types
            WorkflowConf wfc = SessionRegistry.getInstance().getConfDao().loadConf(as.getCurrentOrgId());
            int actionTypeId = wfp.getActionTypeId().intValue();
            if (!wfc.isActionEnabled(actionTypeId)) {
                throw new ErrorCodeException("User is not allowed to access the preset as the preset uses a switched off action '"
                        + WorkflowActionTypeDao.getTypeName(actionTypeId) + "'.", 493);
            }
        } else if (wfp.isDefaultAction()) {
            WorkflowConf wfc = SessionRegistry.getInstance().getConfDao().loadConf(as.getCurrentOrgId());
            // With no action type named but the default action set, the fixed type ID 25 is tested
            // instead.
            int actionTypeId = 25;
            if (!wfc.isActionEnabled(actionTypeId)) {
                throw new ErrorCodeException("User is not allowed to access the preset as the preset uses a switched off action '"
                        + WorkflowActionTypeDao.getTypeName(actionTypeId) + "'.", 493);
            }
        }
        // Check if the user is allowed to access the preset via usergroups
        if (!SessionRegistry.getInstance().getUsergroupDao().isAllowedForUser(pId)) {
            throw new ErrorCodeException("User is not allowed to access the preset as the preset is assigned to usergroups the user is not member of.", 493);
        }

        return wfp;
    }

    @Override
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // Zero or several path parameters give the missing-parameter error.
        if (countParams() != 1) {
            throw createMissingParamException();
        }

        super.loadPageData(appContext, connection);

        // Set after the parent's loading, which derives startMode from the portfolio, so the
        // start-mode block of the template is always kept.
        startMode = true;
        Long pId = getLongParam(0);

        // The returned preset is unused here; only the thrown errors matter.
        checkWorkflowPreset(pId, false, accessChecker, appContext, connection);

        // Context info for UI selection of contexts.
        pageData.put("contextwf", null);

        // Preset ID
        pageData.put("wfPresetId", pId);

        putFeatureFlags(pageData, appContext, accessChecker, connection);
    }

}
