package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import welroren.secpki.bo.RemoteSigProv;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Detail page for one workflow preset, built on the signature editor page data.
 */
public class WorkflowPresetDetailsResource extends SignatureEditorPage {

  /** Whether the preset signs directly on one page, without a workflow. */
  private boolean singleSignPage;

  @Override
  protected void executeGet(final AppContext ctx, final Connection conn)
    throws SQLException, StatusException, ErrorCodeException
  {
    // Exactly one path parameter, the preset id, is required before any base page data is loaded.
    if (getParamCount() != 1) {
      throw wrongParameterCountError();
    }

    // load the base page data
    super.executeGet(ctx, conn);

    final WorkflowPreset preset;

    preset = SignaturePortalWorkflowPresetPage.checkWorkflowPreset(getParamLong(0), true, accessChecker, ctx, conn);
    singleSignPage = Boolean.TRUE.equals(preset.getDirectSignature());

    final WorkflowConf workflowConf;

    workflowConf = loadWorkflowConf(getSessionOrgId(), ctx, conn);

    final int sigLevel;

    sigLevel = preset.getActionTypeId().intValue();

    this.explicitRights = WorkflowActionTypeDao.isRemoteType(sigLevel);

    // These flags depend only on the preset's action type id.
    this.viewAndCheckAction = WorkflActionTypeTI.VIEW_AND_CHECK == sigLevel;
    this.generalSignatureAction = WorkflActionTypeTI.GENERAL_SIGNATURE == sigLevel;

    // add sign page flag.
    this.resultMap.put("singlesignpage", singleSignPage);
    // update workflow-action-type.
    this.resultMap.put("wrklfactiontype", sigLevel);
    // add flag if the user must have explicit rights for using this sign page.

    final String className;

    className = WorkflowActionTypeDao.getSignatureClassName(sigLevel);
    if (className != null) {
      this.resultMap.put("explicitrightsforaction",
                         AccessChecker.hasRight(className, ctx, conn));
    } else {
      // An action type with no signature class requires no extra right, so explicit rights count
      // as granted.
      this.resultMap.put("explicitrightsforaction", Boolean.TRUE);
    }

    Long sigApprovalType;

    // determine the sig approval type
    sigApprovalType = 1L;
    // The type stays 1 unless this is a seal with approval enabled. User approval wins over LDAP,
    // which wins over service approval.
    if (WorkflowActionTypeDao.isSeal(sigLevel)
        && workflowConf.isSigApprovalEnabled()) {
      if (workflowConf.isUserApproval()) {
        sigApprovalType = 2L;
      } else if (workflowConf.isLdapApproval()) {
        sigApprovalType = 3L;
      } else if (workflowConf.isServiceApproval()) {
        sigApprovalType = 5L;
      }
    }
    this.resultMap.put("sigappovaltype", sigApprovalType);

    // The key is always present, with a null value.
    this.resultMap.put("accesstype", null);


    // add information about the default external signature service
    addSignatureServiceInfo(getDefaultSignatureService(ctx, conn), this.resultMap);

    // check for external ldap directory, if it's available
    String resName;

    resName = getExtLdapDirOrServiceName(getSessionOrgId(), conn);
    // For approval type 5 with signature service settings, the service name replaces the LDAP
    // directory name.
    if (sigApprovalType.intValue() == 5 && AccessChecker.getSignatureServiceSettings() != null) {
      resName = AccessChecker.getSignatureService().getServiceName();
    }
    this.resultMap.put("extldapdirorservicename", resName);
    this.resultMap.put("presetId", preset.getPrimaryKey());
  }

  /** The organisation's first active remote signature provider, the default external signature service; null without one. */
  private RemoteSigProv getDefaultSignatureService(AppContext ctx, Connection conn) throws SQLException, StatusException, ErrorCodeException {
    return CollectionUtils.first(SecPkiSessionRegistry.getInstance().getRemoteSigProvService().listProvs(true, getSessionOrgId()));
  }

  /** Puts the id and name of the default external signature service ("defaultsignatureservice"), null without one. */
  private static void addSignatureServiceInfo(RemoteSigProv provider, Map<String, Object> result) {
    Map<String, Object> info = null;
    if (provider != null) {
      info = new HashMap<>();
      info.put("id", provider.getId());
      info.put("name", provider.getName());
    }
    result.put("defaultsignatureservice", info);
  }
}
