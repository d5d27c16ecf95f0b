/*
 * Reads and writes one tenant's signature-portal workflow configuration as a resource that
 * supports get and update, while delete always throws. getConfiguration loads the tenant's
 * WorkflowConf and flattens it and its settings map into the result map. It adds one-of-several
 * flags for external OTP auth, signer role and seal approval, the chosen signing unit, and an
 * ordered list of workflow actions. updateConfiguration checks permission and a non-empty body,
 * then builds a WorkflowConf with buildWorkflowConf from only the parameters present and saves it.
 * It then saves each present config key plus a derived signer role and seal-approval code as
 * separate values, reloads the tenant config and clears the cache. Parameters missing from the
 * request leave their fields unset, while empty values either mark a field for nulling or reset it
 * to a WorkflowConfDao2 constant.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.WorkflowConf;

public class SignaturePortalWorkflowConfig extends BaseWorkflowProtocolResource {
  /**
   * Default workflow action type ids in the order they are listed after the stored action order.
   * filterAllowedActionTypes copies them into a LinkedHashSet, so this sequence is kept, and drops
   * 20, 22 and 23 when the seal, qualified or remote licence is missing. For example, without a
   * seal licence the tail of the list skips 20 and goes 17, 22, 21, and so on.
   */
  private static final Integer[] defaultActionTypeIds = new Integer[] {
    1,
    19,
    2,
    3,
    4,
    5,
    18,
    8,
    9,
    17,
    20,
    22,
    21,
    25,
    23,
    24,
  };
  // keys stored one by one as separate config values
  private final static String[] configKeys = new String[] {
    "showsignatureportalpages",
    "showsignatureportalpage_unstarted_workflows",
    "showsignatureportalpage_archive",
    "showsignatureportalpage_deleted_workflows",
    "showsignatureportalpage_deleted_workflows_usermenu",
    "showsignatureportal_workflow_options_before_quickactions",
    "showuserdetails_dashboard",
    "showuserdetails_usermenu",
    "showuser",
    "showexternaluser",
    "showusergroups",
    "showplaceholder",
    "showbulksign",
    "allow_search_external_user",
    "workflow_declinable",
    "workflow_declinable_ext_user",
    "invalidateEndsWorkflow",
    "invalidateEntryInPdf",
    "invalidateNeedsApproval",
    "invalidateAllDocuments",
    "invalidateOnlyLastSigner",
    "invalidateDownloadNoteWithSingleFile",
    "invalidateDownloadNoteInZipArchives",
    "invalidateDownloadDocuments_starter",
    "invalidateDownloadDocuments_signer",
    "invalidateDownloadDocuments_external",
    "invalidateDownloadDocuments_observer",
    "invalidateMailDocuments_regular_signer",
    "invalidateMailDocuments_regular_external",
    "invalidateMailDocuments_regular_observer",
    "invalidateMailDocuments_regular_starter",
    "invalidateMailDocuments_regular_manager",
    "invalidateMailDocuments_error_signer",
    "invalidateMailDocuments_error_external",
    "invalidateMailDocuments_error_observer",
    "invalidateMailDocuments_error_starter",
    "invalidateMailDocuments_error_manager",
    "invalidateMailDocuments_cancel_signer",
    "invalidateMailDocuments_cancel_external",
    "invalidateMailDocuments_cancel_observer",
    "invalidateMailDocuments_cancel_starter",
    "invalidateMailDocuments_cancel_manager",
    "secSignIDDeletion_forceDeleteReferences",
    "secSignIDDeletion_setPlaceholders",
    "secSignIDDeletion_forceDeleteFinished",
    "secSignIDDeletion_informWorkflowManagers",
    "secSignIDDeletion_addToProtocol",
    "groupDeletion_forceDeleteReferences",
    "groupDeletion_setPlaceholders",
    "groupDeletion_forceDeleteFinished",
    "groupDeletion_informWorkflowManagers",
    "groupDeletion_informAdmin",
    "groupDeletion_addToProtocol",
    "showformfieldcreation",
    "signature_verification_newest_sig_first",
    "verifyacceptqualsigonly",
    "verifyacceptqualsigwarning",
    "verifyacceptqualsigignore",
    "unsignedpdfdocversionserror",
    "unsignedpdfdocversionswarning",
    "unsignedpdfdocversionsignore",
    "untrustedissuercerterror",
    "untrustedissuercertwarning",
    "untrustedissuercertignore",
    "unknownissuercerterror",
    "unknownissuercertwarning",
    "unknownissuercertignore",
    "showexterninfopage",
    "externprocurabbrv",
    "showdwnlprotocolbtn",
    "showdownloadbtn_status_external_signer",
    "showdownloadbtn_status_finished",
    "showdownloadbtn_status_external_signer_finished",
    "enforcepdfonly",
    "forms_feature_enabled",
    "addvrfyreportinzip_starter",
    "addvrfyreportinzip_observer",
    "addvrfyreportinzip_signer",
    "addvrfyreportinzip_external",
    "addvrfyreportinzip_directsig",
    "addvrfyreportinzip_sigverification",
    "addvrfyreportinzip_qr_code_internal",
    "addvrfyreportinzip_qr_code_public",
    "addprotocolinzip_starter",
    "addprotocolinzip_observer",
    "addprotocolinzip_signer",
    "addprotocolinzip_external",
    "addprotocolinzip_directsig",
    "addprotocolinzip_sigverification",
    "addprotocolinzip_qr_code_internal",
    "addprotocolinzip_qr_code_public",
    "adddocumentsinzip_starter",
    "adddocumentsinzip_observer",
    "adddocumentsinzip_signer",
    "adddocumentsinzip_external",
    "adddocumentsinzip_directsig",
    "adddocumentsinzip_sigverification",
    "adddocumentsinzip_qr_code_internal",
    "adddocumentsinzip_qr_code_public",
    "addsignaturesinzip_starter",
    "addsignaturesinzip_observer",
    "addsignaturesinzip_signer",
    "addsignaturesinzip_external",
    "addsignaturesinzip_directsig",
    "addsignaturesinzip_sigverification",
    "addsignaturesinzip_qr_code_internal",
    "addsignaturesinzip_qr_code_public",
    "genzipforsingledoc_starter",
    "genzipforsingledoc_observer",
    "genzipforsingledoc_signer",
    "genzipforsingledoc_external",
    "genzipforsingledoc_directsig",
    "genzipforsingledoc_sigverification",
    "genzipforsingledoc_qr_code_internal",
    "genzipforsingledoc_qr_code_public",
    "alloweduplfileext",
    "allow_pdf_document_merge",
    "convert_documents",
    "add_protocol_to_simple_signed_documents",
    "add_protocol_to_all_documents",
    "allowedexternaluser_initials",
    "allowedexternaluser_simplesig",
    "allowedexternaluser_remote_simplesig",
    "allowedexternaluser_remote_advsig",
    "allowedexternaluser_remote_qualsig",
    "allowedexternaluser_remote_seal",
    "allowedexternaluser_secsigner",
    "forbidsamesigner_viewcheck",
    "forbidsamesigner_initials",
    "forbidsamesigner_simplesig",
    "forbidsamesigner_advsig",
    "forbidsamesigner_qualsig",
    "forbidsamesigner_seal",
    "forbidsamesigner_remote_advsig",
    "forbidsamesigner_remote_qualsig",
    "forbidsamesigner_remote_seal",
    "forbidsamesigner_secsigner",
    "allowed_postalfinish_extuser_initals",
    "allowed_postalfinish_extuser_simplesig",
    "allowed_postalfinish_extuser_remote_simplesig",
    "allowed_postalfinish_extuser_remote_advsig",
    "allowed_postalfinish_extuser_remote_qualsig",
    "allowed_postalfinish_extuser_remote_seal",
    "allowed_postalfinish_extuser_viewcheck",
    "allowed_postalfinish_extuser_checkdocuments",
    "allowed_postalfinish_extuser_uploaddocuments",
    "allowed_postalfinish_extuser_fillform",
    "delete_expired_portfolios_inform_emailaddr",
    "delete_expired_portfolios_name",
    "delete_inactive_portfolios_inform_emailaddr",
    "delete_inactive_portfolios_name",
    "delete_archived_portfolios_inform_emailaddr",
    "delete_archived_portfolios_name",
    "inform_workflow_starter_days_before_portfolio_deletion",
    "fixed_signature_image_enabled",
    "fixed_signature_images_activated_from_days",
    "fixed_signature_images_activated_from_days_reminder",
    "show_signing_tutorial",
    "show_signing_tutorial_cta",
    "notificationnotimeout",
    "showerrormsg_in_modal_dlg",
    "clearerrormsg_in_seconds",
    "dnscheck_email_address",
    "redirecturl_add_portfolioid",
    "delegate_absent_user",
    "check_permissions",
    "check_permissions_on_wf_start",
    "default_workflow_name_pattern",
    "workflow_starter_overrides_seal_config",
    "signature_portal_api_overrides_seal_config",
    "workflow_starter_overrides_wrflstarter_mail_config",
    "signature_portal_api_overrides_wrflstarter_mail_config",
    "workflow_starter_overrides_signer_mail_config",
    "signature_portal_api_overrides_signer_mail_config",
    "showdocname_in_sigrequest_list",
    "showdocname_in_startedworkflow_list",
    "show_unstarted_workflows_in_startedworklow_list",
    "show_directsignature_portfolios_in_startedworklow_list",
    "show_templates_list_if_available",
    "show_signrequests_if_available_list_in_splitview",
    "show_started_workflows_if_available_list_in_splitview",
    "clustered_workflows_in_sigrequest_list",
    "max_number_of_workflows_in_collection",
    "signer_mail_documents_zip",
    "signer_mail_documents_as_attachment",
    "signer_mail_documents_as_download_link",
    "external_user_mail_documents_zip",
    "external_user_mail_documents_as_attachment",
    "external_user_mail_documents_as_download_link",
    "workflow_starter_mail_documents_zip",
    "workflow_starter_mail_documents_as_attachment",
    "workflow_starter_mail_documents_as_download_link",
    "workflow_manager_mail_documents_zip",
    "workflow_manager_mail_documents_as_attachment",
    "workflow_manager_mail_documents_as_download_link",
    "workflow_observer_mail_documents_zip",
    "workflow_observer_mail_documents_as_attachment",
    "workflow_observer_mail_documents_as_download_link",
    "archive_mail_documents_zip",
    "workflow_error_mail_documents_zip",
    "workflow_cancel_mail_documents_zip",
    "infrm_wflmanager_onfinish",
    "infrm_wflobserver_onfinish",
    "infrm_wflmanager_oncancel",
    "infrm_wflobserver_oncancel",
    "infrm_wflmanager_onerror",
    "infrm_wflobserver_onerror",
    "mailaddressoncancl_adddocuments",
    "mailaddressoncancl_addsignatures",
    "mailaddressoncancl_addvrfyreport",
    "mailaddressoncancl_addprotocol",
    "mailaddressonerror_adddocuments",
    "mailaddressonerror_addsignatures",
    "mailaddressonerror_addvrfyreport",
    "mailaddressonerror_addprotocol",
    "seal-approval-no-auth",
    "seal-approval-auth-sms-otp",
    "seal-approval-auth-mail-otp",
    "seal-approval-auth-password",
    "docprocserverenabled",
    "docprocserverurl",
    "decrypt_purview_pdfs",
  };
  @Override
  protected Set<Integer> getAllowedActionTypeIds() {
    return actionTypeIds;
  }

  /**
   * Fills the result field for a read request. The checks run in a fixed order: a blocked request
   * first, then tenant-admin rights, then the load. The values built here use the same keys that
   * updateConfiguration and buildWorkflowConf read back, so a client can send a read result back
   * as an update.
   */
  @Override
  protected void getConfiguration(
    AppContext _appContext,
    Connection _connection) throws SQLException, StatusException, ErrorCodeException {
    // A read-only session is refused before the rights check, so it gets the read-only error
    // rather than the 403 below.
    if (isRequestBlocked()) {
      throw requestBlockedException();
    }
    // Only the TENANT_ADMIN role passes this rights check. Any other role ends the request with a
    // 403 that names the session's user.
    if (!checkWorkflowRights("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration", Collections.singletonList(TenantRole.TENANT_ADMIN), _appContext)) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get signature portal workflow configuration.", 403);
    }
    // The configuration is held per tenant. The tenant id serves as the owner id for the load here
    // and for every save in updateConfiguration.
    Long user_id = getTenantId();
    WorkflowConf workflowConf = loadWorkflowConf(user_id, _appContext, _connection);
    // The result field is replaced, not merged, so nothing from an earlier call survives into this
    // response.
    result = toDataMap(workflowConf);

    // The settings map is copied after toDataMap. Where both hold the same key, the settings value
    // wins, and the explicit puts that follow override both.
    result.putAll(workflowConf.getSettingsMap());

    // Exactly one of the three ext-otp keys is set to true. SMS is checked first, so when both the
    // SMS and the mail flags are set, only ext-otp-sms-auth appears. buildWorkflowConf reads these
    // same keys when the client sends them back.
    if (workflowConf.isExternMustOtpSms()) {
      result.put("ext-otp-sms-auth", true);
    } else if (workflowConf.isExternMustOtpMail()) {
      result.put("ext-otp-mail-auth", true);
    } else {
      result.put("ext-otp-no-auth", true);
    }

    // The signer role is reported the same way, with manager winning over observer.
    // updateConfiguration collapses these keys back into the single signer_role_in_workflow value.
    if (workflowConf.isSignerRoleWorkflowManager()) {
      result.put("signer_role_workflow_manager", true);
    } else if (workflowConf.isSignerRoleWorkflowObserver()) {
      result.put("signer_role_workflow_observer", true);
    } else {
      result.put("signer_role_norole", true);
    }

    // The seal-approval checks run in the order SMS, mail, password, none. The first three cases
    // each set two keys, and the none case sets only seal-approval-no-auth. The other seal keys
    // are not cleared here, so they keep whatever value the settings map put into the result.
    if (workflowConf.isSealApprovalSmsOtp()) {
      result.put("seal-approval-auth-sms-otp", true);
      result.put("sigapprovalforsealsmsotp", true);
    } else if (workflowConf.isSealApprovalMailOtp()) {
      result.put("seal-approval-auth-mail-otp", true);
      result.put("sigapprovalforsealmailotp", true);
    } else if (workflowConf.isSealApprovalPassword()) {
      result.put("seal-approval-auth-password", true);
      result.put("sigapprovalforsealpassword", true);
    } else {
      result.put("seal-approval-no-auth", true);
    }

    // Server options and licence config come from the application context, not from the tenant's
    // WorkflowConf. The licence config feeds the licence flag of each action entry below.
    ServerOptions serverOptions = _appContext.getServerOptions();
    LicenceConfig licenceConfig = _appContext.getLicenceConfig();

    // The timestamp server URL is a server-wide value that is reported alongside the tenant
    // settings.
    result.put("oversigtimestampserver", serverOptions.getOversigTimeStampServerUrl());
    // A remote signature provider is reported as "remote-" plus its id, and with no provider the
    // key is still present with a null value.
    if (workflowConf.getRemoteSigProvId() != null) {
      result.put("remotesigprovorsoftsignunitid", "remote-"+workflowConf.getRemoteSigProvId());
    } else {
      result.put("remotesigprovorsoftsignunitid", null);
    }
    // A soft sign unit, if configured, overwrites the remote value with "local-" plus the id of
    // the unit returned by the service. For example, with remote provider 7 and soft sign unit 12
    // set, the result holds "local-" followed by that unit's id, not "remote-7".
    if (workflowConf.getSoftSignUnitId() != null) {
      long softSignUnitPkcId = workflowConf.getSoftSignUnitId();
      SoftSignUnit sgu = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().getSoftSignUnit(softSignUnitPkcId, getTenantId());
      result.put("remotesigprovorsoftsignunitid", "local-"+sgu.getId());
    }

    // use Linked HashSet to keep order of elements!
    Map<String, Object> aoMap = getActionOptions(_appContext, _connection);
    // The stored order is a comma-separated id list that is de-duplicated in first-seen order. For
    // example, "3,1,3,20" yields 3, 1, 20. With no stored order, the array is empty and every
    // entry comes from the default loop below.
    String[] actionOrder;
    if (workflowConf.getActionOrder() != null) {
      Set<String> tss = new LinkedHashSet<String>(Arrays.asList(StringUtils.split(workflowConf.getActionOrder(), ',')));
      actionOrder = tss.toArray(new String[0]);
    } else {
      actionOrder = StringUtils.EMPTY_STRING_ARRAY;
    }
    // The set is built fresh and licence-filtered on each call, so removing ids from it in the
    // loop affects only this request.
    Set<Integer> allowedActionTypeIds = filterAllowedActionTypes(_appContext);
    List<Map<String, Object>> actionList = new ArrayList<Map<String, Object>>();
    for (String ts : actionOrder) {
      // Each stored entry must be a decimal integer, and a non-numeric entry makes
      // Integer.parseInt throw NumberFormatException, which ends the read.
      int actionTypeId = Integer.parseInt(ts);
      Map<String, Object> actionDataMap = new HashMap<String, Object>();
      actionDataMap.put("typeid", actionTypeId);
      actionDataMap.put("allowed", workflowConf.isActionAllowed(actionTypeId));
      actionDataMap.put("visible", workflowConf.isActionVisible(actionTypeId));
      // Only entries from the stored order get a licence flag. Ids 20, 22 and 23 report their
      // licence, and every other id reports true. Stored entries are listed even when unlicensed,
      // so a client sees them marked false rather than missing.
      switch(actionTypeId) {
        case 20:
          actionDataMap.put("licence", licenceConfig.hasSealLicence());
          break;
        case 22:
          actionDataMap.put("licence", licenceConfig.hasQualifiedLicence());
          break;
        case 23:
          actionDataMap.put("licence", licenceConfig.hasRemoteLicence());
          break;
        default:
          actionDataMap.put("licence", true);
      }
      // Options from getActionOptions are looked up by the Integer type id. They are merged last,
      // so an option named typeid, allowed, visible or licence would replace the value set above.
      Map<String, Object> options = MapValues.getMap(aoMap, Integer.valueOf(actionTypeId));
      if (options != null) {
        actionDataMap.putAll(options);
      }

      actionList.add(actionDataMap);
      // Each id already emitted is removed from the allowed set, so the second loop adds only ids
      // not yet listed and no id appears twice. Stored ids outside the default set stay in the
      // list, because removing an absent id does nothing.
      allowedActionTypeIds.remove(actionTypeId);
    }

    // The remaining licensed default ids follow in default order. They carry no licence key, since
    // the filter has already dropped unlicensed ones.
    for (Integer actionTypeId : allowedActionTypeIds) {
      Map<String, Object> actionDataMap = new HashMap<String, Object>();
      actionDataMap.put("typeid", actionTypeId);
      actionDataMap.put("allowed", workflowConf.isActionAllowed(actionTypeId.intValue()));
      actionDataMap.put("visible", workflowConf.isActionVisible(actionTypeId.intValue()));
      Map<String, Object> options = MapValues.getMap(aoMap, actionTypeId);
      if (options != null) {
        actionDataMap.putAll(options);
      }
      actionList.add(actionDataMap);
    }
    // The combined list goes under the same key that buildWorkflowConf reads on update. There it
    // yields both the action order and the allowed mask.
    result.put("allowedwrkflactionandorder", actionList);
  }

  /**
   * Saves an update. The steps run in this order: permission check, body check, build and save of
   * the WorkflowConf, then the separate config values, then a reload and a cache clear. A failure
   * in an earlier step stops the later ones, but anything already saved stays saved.
   */
  @Override
  protected void updateConfiguration(
    AppContext _appContext,
    Connection _connection) throws SQLException, StatusException, ErrorCodeException {
    // The update permission is checked through the session's permission lookup, which is not the
    // role list used by getConfiguration.
    if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration", (RequestContext) _appContext, _connection)) {
      throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to update signature portal workflow configuration.", 403);
    }

    // An empty or missing body is refused with a 400 before any object is built or saved.
    validateUpdate(_appContext, _connection);
    Long user_id = getTenantId();
    // Passing true starts from an empty WorkflowConf, so it holds only the fields present in the
    // request plus the list of fields to null.
    WorkflowConf workflowConf = buildWorkflowConf(true, _connection);
    SecPkiSessionRegistry.getInstance().getConfigService().saveWorkflowConf(workflowConf, user_id);

    // add merged configs
    for (String configKey : configKeys) {
      // Each listed key is saved only when the request contains it, and its raw string value is
      // stored unchanged. Keys not sent keep their stored values.
      if (hasParam(configKey)) {
        SecPkiSessionRegistry.getInstance().getConfigService().saveConfigValue(configKey, getParam(new String[]{configKey}), user_id);
      }
    }
    // The two role flags are collapsed into one stored value, with manager winning over observer.
    // A missing key gives null, which Boolean.valueOf turns into false. For example, sending only
    // signer_role_workflow_observer=true stores "signer_role_workflow_observer", and sending both
    // false stores "signer_role_norole".
    if (hasParam("signer_role_workflow_manager") || hasParam("signer_role_workflow_observer")) {
      Boolean workflowManagerRole = Boolean.valueOf(getParam(new String[]{"signer_role_workflow_manager"}));
      Boolean workflowObserverrole = Boolean.valueOf(getParam(new String[]{"signer_role_workflow_observer"}));

      String signerRoleInWorkflow = "signer_role_norole";
      if (workflowManagerRole) {
        signerRoleInWorkflow = "signer_role_workflow_manager";
      } else if (workflowObserverrole) {
        signerRoleInWorkflow = "signer_role_workflow_observer";
      }

      SecPkiSessionRegistry.getInstance()
        .getConfigService()
        .saveConfigValue("signer_role_in_workflow", signerRoleInWorkflow, user_id);
    }

    // update sig_approval_for_seal
    if (hasParam("seal-approval-auth-sms-otp") || hasParam("seal-approval-auth-mail-otp") ||
        hasParam("seal-approval-auth-password") || hasParam("seal-approval-no-auth")) {
      // The code starts at 1 and is replaced by the first true flag: SMS gives 3, mail gives 2 and
      // password gives 5. A request that sends only seal-approval-no-auth therefore stores "1",
      // and so does one with all three flags false.
      int sealSigAuth = 1;
      boolean otp_sms = Boolean.parseBoolean(getParam(new String[]{"seal-approval-auth-sms-otp"}));
      boolean otp_mail = Boolean.parseBoolean(getParam(new String[]{"seal-approval-auth-mail-otp"}));
      boolean otp_password = Boolean.parseBoolean(getParam(new String[]{"seal-approval-auth-password"}));

      if (otp_sms) {
        sealSigAuth = 3;
      } else if (otp_mail) {
        sealSigAuth = 2;
      } else if (otp_password) {
        sealSigAuth = 5;
      }

      SecPkiSessionRegistry.getInstance()
        .getConfigService()
        .saveConfigValue("sig_approval_for_seal", String.valueOf(sealSigAuth), user_id);
    }

    // The reload runs after every save, so the tenant's config afterwards holds both the
    // WorkflowConf and the separately stored values.
    SecPkiSessionRegistry.getInstance().getConfigService().reloadConfig(user_id);

    clearCache();
  }

  @Override
  protected void deleteConfiguration(
    AppContext _appContext,
    Connection _connection) throws ErrorCodeException {
    // Deletion is not offered, so every delete request fails with the unsupported-method error.
    throw unsupportedMethodException();
  }

  /** A request of a read-only (external) session is blocked before any other check. */
  private boolean isRequestBlocked() {
    return isReadOnly();
  }

  private ErrorCodeException requestBlockedException() {
    return createReadOnlyException();
  }

  /** The workflow action types of the portal with their flags and names, keyed by type code. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Map<String, Object> getActionOptions(AppContext _appContext, Connection _connection) throws SQLException {
    // The raw cast only changes the static type. getConfiguration then reads the entries with
    // Integer type-id keys.
    return (Map) getWorkflowActions(_appContext, _connection);
  }

  /** An update without any setting in its body is refused (400) before anything is saved. */
  private void validateUpdate(AppContext _appContext, Connection _connection) throws ErrorCodeException {
    // Both a missing body and an empty one count as having no settings.
    if (getRequestData() == null || getRequestData().isEmpty()) {
      throw new ErrorCodeException("The update of the signature portal workflow configuration has no settings.", 400);
    }
  }

  /**
   * Returns a new mutable set on each call, which lets getConfiguration remove ids while it builds
   * the action list. The licence is checked again for each of the three ids, against the same
   * licence config that getConfiguration uses for its licence flags.
   */
  private static Set<Integer> filterAllowedActionTypes(AppContext _appContext) {
    Set<Integer> allowedActionTypeIds = new LinkedHashSet<Integer>(Arrays.asList(defaultActionTypeIds));

    if (!_appContext.getLicenceConfig().hasSealLicence()) {
      allowedActionTypeIds.remove(Integer.valueOf(20));
    }
    if (!_appContext.getLicenceConfig().hasQualifiedLicence()) {
      allowedActionTypeIds.remove(Integer.valueOf(22));
    }
    if (!_appContext.getLicenceConfig().hasRemoteLicence()) {
      allowedActionTypeIds.remove(Integer.valueOf(23));
    }

    return allowedActionTypeIds;
  }

  /**
   * Maps request parameters onto a WorkflowConf, and each field is touched only when its key is
   * present in the request. When _addToRegistry is false, the object starts as the tenant's
   * default conf instead of an empty one, and the null-field list is not attached. A numeric
   * parameter that does not parse throws NumberFormatException, so the update fails before
   * anything is saved.
   */
  private final WorkflowConf buildWorkflowConf(boolean _addToRegistry, Connection _connection) throws ErrorCodeException, NumberFormatException, SQLException, StatusException {
    WorkflowConf workflowConf;
    if (_addToRegistry) {
      workflowConf = new WorkflowConf();
    } else {
      workflowConf = WorkflowConfDao2.createDefaultConf(getTenantId());
    }
    // Tenant, modifier and modification date are set on every build, whatever parameters were
    // sent.
    workflowConf.setTenantId(getTenantId());
    workflowConf.setModifiedBy(getUserId());
    workflowConf.setModifiedDate(new Date());
    // Collects the WorkflowConf field names to clear. An empty value cannot be told apart from an
    // unset field by the setters alone, so these names travel separately through setNullFields.
    List<String> nullFieldList = new ArrayList<String>();

    // An empty mail address adds its field name to the null list instead of calling the setter.
    // The same rule holds for the cancel and error addresses below.
    if (hasParam("archivemailaddress")) {
      String address = getParam(new String[]{"archivemailaddress"});
      if (StringUtils.isNullOrEmpty(address)) {
        nullFieldList.add("archiveMailAddress");
      } else {
        workflowConf.setArchiveMailAddress(address);
      }
    }
    if (hasParam("mailaddressoncancl")) {
      String address = getParam(new String[]{"mailaddressoncancl"});
      if (StringUtils.isNullOrEmpty(address)) {
        nullFieldList.add("mailAddressOnCancl");
      } else {
        workflowConf.setMailAddressOnCancl(address);
      }
    }
    if (hasParam("mailaddressonerror")) {
      String address = getParam(new String[]{"mailaddressonerror"});
      if (StringUtils.isNullOrEmpty(address)) {
        nullFieldList.add("mailAddressOnError");
      } else {
        workflowConf.setMailAddressOnError(address);
      }
    }
    // An empty numeric value resets the field to the named WorkflowConfDao2 constant, and a
    // non-empty value must parse as an integer. The same pattern holds for the lock duration,
    // virus-scan wait, lifespan and the two deletion delays below.
    if (hasParam("portfoliochckintvl")) {
      String intervalStr = getParam(new String[]{"portfoliochckintvl"});
      if (StringUtils.isNullOrEmpty(intervalStr)) {
        workflowConf.setPortfolioCheckInterval(WorkflowConfDao2.defaultTimeoutMillis);
      } else {
        workflowConf.setPortfolioCheckInterval(Integer.valueOf(intervalStr));
      }
    }
    if (hasParam("portfoliolockdur")) {
      String durStr = getParam(new String[]{"portfoliolockdur"});
      if (StringUtils.isNullOrEmpty(durStr)) {
        workflowConf.setPortfolioLockDuration(WorkflowConfDao2.maxWaitMillis);
      } else {
        workflowConf.setPortfolioLockDuration(Integer.valueOf(durStr));
      }
    }
    if (hasParam("portfvirscanwait")) {
      String waitStr = getParam(new String[]{"portfvirscanwait"});
      if (StringUtils.isNullOrEmpty(waitStr)) {
        workflowConf.setPortfolioVirusScanWait(WorkflowConfDao2.zeroDefault);
      } else {
        workflowConf.setPortfolioVirusScanWait(Integer.valueOf(waitStr));
      }
    }
    if (hasParam("workflowlifespan")) {
      String lifespanStr = getParam(new String[]{"workflowlifespan"});
      if (StringUtils.isNullOrEmpty(lifespanStr)) {
        workflowConf.setWorkflowLifespan(WorkflowConfDao2.maxAttempts);
      } else {
        workflowConf.setWorkflowLifespan(Integer.valueOf(lifespanStr));
      }
    }
    if (hasParam("delinactiveafter")) {
      String daysStr = getParam(new String[]{"delinactiveafter"});
      if (StringUtils.isNullOrEmpty(daysStr)) {
        workflowConf.setDeleteInactiveAfter(WorkflowConfDao2.maxOpenSessions);
      } else {
        workflowConf.setDeleteInactiveAfter(Integer.valueOf(daysStr));
      }
    }
    if (hasParam("delinarchiveafter")) {
      String daysStr = getParam(new String[]{"delinarchiveafter"});
      if (StringUtils.isNullOrEmpty(daysStr)) {
        workflowConf.setDeleteArchivedAfter(WorkflowConfDao2.maxSigners);
      } else {
        workflowConf.setDeleteArchivedAfter(Integer.valueOf(daysStr));
      }
    }
    // For the boolean flags, Boolean.valueOf gives true only for "true" in any letter case. Any
    // other value, including an empty string, stores false.
    if (hasParam("showdashbsplitview")) {
      workflowConf.setShowDashboardSplitView(Boolean.valueOf(getParam(new String[]{"showdashbsplitview"})));
    }
    if (hasParam("showtemplindashbrd")) {
      workflowConf.setShowTemplatesInDashboard(Boolean.valueOf(getParam(new String[]{"showtemplindashbrd"})));
    }
    if (hasParam("showwrkflindashbrd")) {
      workflowConf.setShowWorkflowsInDashboard(Boolean.valueOf(getParam(new String[]{"showwrkflindashbrd"})));
    }
    if (hasParam("showadhcwrkflsplit")) {
      workflowConf.setShowAdhocWorkflowSplit(Boolean.valueOf(getParam(new String[]{"showadhcwrkflsplit"})));
    }
    if (hasParam("showsignbymebtn")) {
      workflowConf.setShowSignByMeButton(Boolean.valueOf(getParam(new String[]{"showsignbymebtn"})));
    }
    if (hasParam("showerrorcodes")) {
      workflowConf.setShowErrorCodes(Boolean.valueOf(getParam(new String[]{"showerrorcodes"})));
    }
    if (hasParam("showagreebtn")) {
      workflowConf.setShowAgreeButton(Boolean.valueOf(getParam(new String[]{"showagreebtn"})));
    }
    if (hasParam("showextdocaccssmsg")) {
      workflowConf.setShowExtDocAccessMsg(Boolean.valueOf(getParam(new String[]{"showextdocaccssmsg"})));
    }
    if (hasParam("showperprocurasel")) {
      workflowConf.setShowPerProcuraSelection(Boolean.valueOf(getParam(new String[]{"showperprocurasel"})));
    }
    if (hasParam("showpdfonlybtn")) {
      workflowConf.setShowPdfOnlyButton(Boolean.valueOf(getParam(new String[]{"showpdfonlybtn"})));
    }
    if (hasParam("pdfonly")) {
      workflowConf.setPdfOnly(Boolean.valueOf(getParam(new String[]{"pdfonly"})));
    }
    if (hasParam("showcreatetsp")) {
      workflowConf.setShowCreateTsp(Boolean.valueOf(getParam(new String[]{"showcreatetsp"})));
    }
    if (hasParam("createtsp")) {
      workflowConf.setCreateTsp(Boolean.valueOf(getParam(new String[]{"createtsp"})));
    }
    if (hasParam("showdownloadbtn")) {
      workflowConf.setShowDownloadButton(Boolean.valueOf(getParam(new String[]{"showdownloadbtn"})));
    }
    if (hasParam("showextdwnlsignbtn")) {
      workflowConf.setShowExtDownloadSignButton(Boolean.valueOf(getParam(new String[]{"showextdwnlsignbtn"})));
    }
    if (hasParam("showextdwnlportf")) {
      workflowConf.setShowExtDownloadPortfolio(Boolean.valueOf(getParam(new String[]{"showextdwnlportf"})));
    }
    if (hasParam("sendextdwnllink")) {
      workflowConf.setSendExtDownloadLink(Boolean.valueOf(getParam(new String[]{"sendextdwnllink"})));
    }

    // An empty value goes through applyOptionalSetting's attribute path, and a number goes through
    // the integer setter.
    applyOptionalSetting("extdwnllinklife", workflowConf);

    if (hasParam("refallowintern")) {
      workflowConf.setReferenceAllowIntern(Boolean.valueOf(getParam(new String[]{"refallowintern"})));
    }
    if (hasParam("refallowextern")) {
      workflowConf.setReferenceAllowExtern(Boolean.valueOf(getParam(new String[]{"refallowextern"})));
    }

    if (hasParam("allowsigmismatch")) {
      workflowConf.setAllowSigMismatch(Boolean.valueOf(getParam(new String[]{"allowsigmismatch"})));
    }

    if (hasParam("showextrmsigregbtn")) {
      workflowConf.setShowExtRemoteSigRegButton(Boolean.valueOf(getParam(new String[]{"showextrmsigregbtn"})));
    }
    if (hasParam("showrmsigregbtn")) {
      workflowConf.setShowRemoteSigRegButton(Boolean.valueOf(getParam(new String[]{"showrmsigregbtn"})));
    }
    if (hasParam("showsignerordered")) {
      workflowConf.setShowSignerOrdered(Boolean.valueOf(getParam(new String[]{"showsignerordered"})));
    }
    if (hasParam("signerordered")) {
      workflowConf.setSignerOrdered(Boolean.valueOf(getParam(new String[]{"signerordered"})));
    }
    if (hasParam("useoptgroups")) {
      workflowConf.setUseOptGroups(Boolean.valueOf(getParam(new String[]{"useoptgroups"})));
    }
    if (hasParam("allowinitials")) {
      workflowConf.setAllowInitials(Boolean.valueOf(getParam(new String[]{"allowinitials"})));
    }
    if (hasParam("allowqrcode")) {
      workflowConf.setAllowQrCode(Boolean.valueOf(getParam(new String[]{"allowqrcode"})));
    }
    if (hasParam("allowfieldcreation")) {
      workflowConf.setAllowFieldCreation(Boolean.valueOf(getParam(new String[]{"allowfieldcreation"})));
    }
    if (hasParam("signerarevisible")) {
      workflowConf.setSignerAreVisible(Boolean.valueOf(getParam(new String[]{"signerarevisible"})));
    }
    if (hasParam("allowuser")) {
      workflowConf.setAllowUser(Boolean.valueOf(getParam(new String[]{"allowuser"})));
    }
    if (hasParam("allowexternaluser")) {
      workflowConf.setAllowExternalUser(Boolean.valueOf(getParam(new String[]{"allowexternaluser"})));
    }
    if (hasParam("allowusergroups")) {
      workflowConf.setAllowUserGroups(Boolean.valueOf(getParam(new String[]{"allowusergroups"})));
    }
    if (hasParam("allowplaceholder")) {
      workflowConf.setAllowPlaceholder(Boolean.valueOf(getParam(new String[]{"allowplaceholder"})));
    }
    if (hasParam("allowpermalink")) {
      workflowConf.setAllowPermalink(Boolean.valueOf(getParam(new String[]{"allowpermalink"})));
    }
    if (hasParam("allowsubstitutes")) {
      workflowConf.setAllowSubstitutes(Boolean.valueOf(getParam(new String[]{"allowsubstitutes"})));
    }
    if (hasParam("allowdelegates")) {
      workflowConf.setAllowDelegates(Boolean.valueOf(getParam(new String[]{"allowdelegates"})));
    }
    if (hasParam("allowclosures")) {
      workflowConf.setAllowClosures(Boolean.valueOf(getParam(new String[]{"allowclosures"})));
    }
    if (hasParam("forbidsamesigner")) {
      workflowConf.setForbidSameSigner(Boolean.valueOf(getParam(new String[]{"forbidsamesigner"})));
    }
    if (hasParam("verifystepsincheck")) {
      workflowConf.setVerifyStepsInCheck(Boolean.valueOf(getParam(new String[]{"verifystepsincheck"})));
    }
    if (hasParam("showothsigansonsig")) {
      workflowConf.setShowOtherSigAnnotsOnSig(Boolean.valueOf(getParam(new String[]{"showothsigansonsig"})));
    }
    if (hasParam("allowworkflowmsgs")) {
      workflowConf.setAllowWorkflowMsgs(Boolean.valueOf(getParam(new String[]{"allowworkflowmsgs"})));
    }
    if (hasParam("usewflnameasfile")) {
      workflowConf.setUseWorkflowNameAsFile(Boolean.valueOf(getParam(new String[]{"usewflnameasfile"})));
    }
    if (hasParam("mustsetrejectmsg")) {
      workflowConf.setMustSetRejectMsg(Boolean.valueOf(getParam(new String[]{"mustsetrejectmsg"})));
    }
    if (hasParam("mustsetinvalidmsg")) {
      workflowConf.setMustSetInvalidMsg(Boolean.valueOf(getParam(new String[]{"mustsetinvalidmsg"})));
    }
    if (hasParam("wrkfloweditable")) {
      workflowConf.setWorkflowEditable(Boolean.valueOf(getParam(new String[]{"wrkfloweditable"})));
    }
    if (hasParam("allowtemploverride")) {
      workflowConf.setAllowTemplateOverride(Boolean.valueOf(getParam(new String[]{"allowtemploverride"})));
    }

    if (hasParam("wrkflinvalidatable")) {
      workflowConf.setWorkflowInvalidatable(Boolean.valueOf(getParam(new String[]{"wrkflinvalidatable"})));
    }
    if (hasParam("wrkflinvalidbleext")) {
      workflowConf.setWorkflowInvalidatableExt(Boolean.valueOf(getParam(new String[]{"wrkflinvalidbleext"})));
    }

    if (hasParam("wrkflownameunique")) {
      workflowConf.setWorkflowNameUnique(Boolean.valueOf(getParam(new String[]{"wrkflownameunique"})));
    }
    if (hasParam("mustsetwrkflowname")) {
      workflowConf.setMustSetWorkflowName(Boolean.valueOf(getParam(new String[]{"mustsetwrkflowname"})));
    }
    if (hasParam("mustsetplaceholder")) {
      workflowConf.setMustSetPlaceholder(Boolean.valueOf(getParam(new String[]{"mustsetplaceholder"})));
    }
    if (hasParam("formreadonly")) {
      workflowConf.setFormReadOnly(Boolean.valueOf(getParam(new String[]{"formreadonly"})));
    }
    if (hasParam("usrnameismailaddr")) {
      workflowConf.setUserNameIsMailAddress(Boolean.valueOf(getParam(new String[]{"usrnameismailaddr"})));
    }
    if (hasParam("archivedocuments")) {
      workflowConf.setArchiveDocuments(Boolean.valueOf(getParam(new String[]{"archivedocuments"})));
    }
    if (hasParam("archivesignatures")) {
      workflowConf.setArchiveSignatures(Boolean.valueOf(getParam(new String[]{"archivesignatures"})));
    }
    if (hasParam("archiveprotocol")) {
      workflowConf.setArchiveProtocol(Boolean.valueOf(getParam(new String[]{"archiveprotocol"})));
    }
    if (hasParam("archivevrfyreport")) {
      workflowConf.setArchiveVerifyReport(Boolean.valueOf(getParam(new String[]{"archivevrfyreport"})));
    }
    if (hasParam("signallprotocols")) {
      workflowConf.setSignAllProtocols(Boolean.valueOf(getParam(new String[]{"signallprotocols"})));
    }
    if (hasParam("signalldocuments")) {
      workflowConf.setSignAllDocuments(Boolean.valueOf(getParam(new String[]{"signalldocuments"})));
    }
    if (hasParam("saveunsignedprotcl")) {
      workflowConf.setSaveUnsignedProtocol(Boolean.valueOf(getParam(new String[]{"saveunsignedprotcl"})));
    }
    if (hasParam("infrmsignronfinish")) {
      workflowConf.setInformSignerOnFinish(Boolean.valueOf(getParam(new String[]{"infrmsignronfinish"})));
    }
    if (hasParam("infrmextnonfinish")) {
      workflowConf.setInformExternOnFinish(Boolean.valueOf(getParam(new String[]{"infrmextnonfinish"})));
    }
    if (hasParam("infrmwflstonfinish")) {
      workflowConf.setInformWorkflowStarterOnFinish(Boolean.valueOf(getParam(new String[]{"infrmwflstonfinish"})));
    }
    // The attach settings are parsed as integers, not booleans. An empty or non-numeric value
    // throws NumberFormatException instead of resetting the field.
    if (hasParam("attachdocsonfinish")) {
      workflowConf.setAttachDocsOnFinish(Integer.valueOf(getParam(new String[]{"attachdocsonfinish"})));
    }
    if (hasParam("attachsigsonfinish")) {
      workflowConf.setAttachSigsOnFinish(Integer.valueOf(getParam(new String[]{"attachsigsonfinish"})));
    }
    if (hasParam("attachprotonfinish")) {
      workflowConf.setAttachProtocolOnFinish(Integer.valueOf(getParam(new String[]{"attachprotonfinish"})));
    }
    if (hasParam("attachvrfyonfinish")) {
      workflowConf.setAttachVerifyReportOnFinish(Integer.valueOf(getParam(new String[]{"attachvrfyonfinish"})));
    }
    if (hasParam("infrmsignroncancel")) {
      workflowConf.setInformSignerOnCancel(Boolean.valueOf(getParam(new String[]{"infrmsignroncancel"})));
    }
    if (hasParam("infrmextnoncancel")) {
      workflowConf.setInformExternOnCancel(Boolean.valueOf(getParam(new String[]{"infrmextnoncancel"})));
    }
    if (hasParam("infrmwflstoncancel")) {
      workflowConf.setInformWorkflowStarterOnCancel(Boolean.valueOf(getParam(new String[]{"infrmwflstoncancel"})));
    }
    if (hasParam("attachdocsoncancel")) {
      workflowConf.setAttachDocsOnCancel(Integer.valueOf(getParam(new String[]{"attachdocsoncancel"})));
    }
    if (hasParam("attachprotoncancel")) {
      workflowConf.setAttachProtocolOnCancel(Integer.valueOf(getParam(new String[]{"attachprotoncancel"})));
    }
    if (hasParam("attachvrfyoncancel")) {
      workflowConf.setAttachVerifyReportOnCancel(Integer.valueOf(getParam(new String[]{"attachvrfyoncancel"})));
    }
    if (hasParam("infrmsignronerror")) {
      workflowConf.setInformSignerOnError(Boolean.valueOf(getParam(new String[]{"infrmsignronerror"})));
    }
    if (hasParam("infrmextnonerror")) {
      workflowConf.setInformExternOnError(Boolean.valueOf(getParam(new String[]{"infrmextnonerror"})));
    }
    if (hasParam("infrmwflstonerror")) {
      workflowConf.setInformWorkflowStarterOnError(Boolean.valueOf(getParam(new String[]{"infrmwflstonerror"})));
    }
    if (hasParam("attachdocsonerror")) {
      workflowConf.setAttachDocsOnError(Integer.valueOf(getParam(new String[]{"attachdocsonerror"})));
    }
    if (hasParam("attachprotonerror")) {
      workflowConf.setAttachProtocolOnError(Integer.valueOf(getParam(new String[]{"attachprotonerror"})));
    }
    if (hasParam("attachvrfyonerror")) {
      workflowConf.setAttachVerifyReportOnError(Integer.valueOf(getParam(new String[]{"attachvrfyonerror"})));
    }
    if (hasParam("infrmsignronupdate")) {
      workflowConf.setInformSignerOnUpdate(Boolean.valueOf(getParam(new String[]{"infrmsignronupdate"})));
    }
    if (hasParam("infrmextnonupdate")) {
      workflowConf.setInformExternOnUpdate(Boolean.valueOf(getParam(new String[]{"infrmextnonupdate"})));
    }
    if (hasParam("infrmwflstonupdate")) {
      workflowConf.setInformWorkflowStarterOnUpdate(Boolean.valueOf(getParam(new String[]{"infrmwflstonupdate"})));
    }

    if (hasParam("docprocserverenabled")) {
      workflowConf.setDocProcServerEnabled(Boolean.valueOf(getParam(new String[]{"docprocserverenabled"})));
    }
    if (hasParam("docprocserverurl")) {
      workflowConf.setDocProcServerUrl(String.valueOf(getParam(new String[]{"docprocserverurl"})));
    }

    // the first of the given keys that is present is used
    if (hasParam("ext-otp-sms-auth") || hasParam("externmustotpsms")) {
      // The SMS flag is set from whichever of the two accepted keys getParam returns.
      workflowConf.setExternMustOtpSms(Boolean.valueOf(getParam("ext-otp-sms-auth", "externmustotpsms")));
    }
    if (hasParam("ext-otp-mail-auth") || hasParam("externmustotpmail")) {
      workflowConf.setExternMustOtpMail(Boolean.valueOf(getParam("ext-otp-mail-auth", "externmustotpmail")));
    }
    // This runs after the SMS and mail flags, so a true ext-otp-no-auth clears both even if the
    // same request set one of them. For example, sending ext-otp-sms-auth=true and
    // ext-otp-no-auth=true stores both flags as false.
    if (hasParam("ext-otp-no-auth") && Boolean.valueOf(getParam(new String[]{"ext-otp-no-auth"}))) {
      workflowConf.setExternMustOtpSms(false);
      workflowConf.setExternMustOtpMail(false);
    }
    if (hasParam("allowaccesssmsotp")) {
      workflowConf.setAllowAccessSmsOtp(Boolean.valueOf(getParam(new String[]{"allowaccesssmsotp"})));
    }
    if (hasParam("allowaccessmailotp")) {
      workflowConf.setAllowAccessMailOtp(Boolean.valueOf(getParam(new String[]{"allowaccessmailotp"})));
    }
    if (hasParam("allowaccesssecsign")) {
      // The presence of this key alone sets the flag to false, and its value is not read.
      workflowConf.setAllowAccessSecSign(false);
    }
    if (hasParam("allowaccesspasswrd")) {
      workflowConf.setAllowAccessPassword(Boolean.valueOf(getParam(new String[]{"allowaccesspasswrd"})));
    }
    if (hasParam("allowaccesseid")) {
      workflowConf.setAllowAccessEid(Boolean.valueOf(getParam(new String[]{"allowaccesseid"})));
    }
    if (hasParam("allowsimnameseid")) {
      workflowConf.setAllowSimilarNamesEid(Boolean.valueOf(getParam(new String[]{"allowsimnameseid"})));
    }
    if (hasParam("allowpartialfneid")) {
      workflowConf.setAllowPartialFirstNameEid(Boolean.valueOf(getParam(new String[]{"allowpartialfneid"})));
    }
    if (hasParam("allowpartiallneid")) {
      workflowConf.setAllowPartialLastNameEid(Boolean.valueOf(getParam(new String[]{"allowpartiallneid"})));
    }
    if (hasParam("allowaccesseidsgup")) {
      workflowConf.setAllowAccessEidSignup(Boolean.valueOf(getParam(new String[]{"allowaccesseidsgup"})));
    }
    if (hasParam("externclrsigannot")) {
      workflowConf.setExternClearSigAnnot(Boolean.valueOf(getParam(new String[]{"externclrsigannot"})));
    }
    // An empty reminder or inform value stores 0, and a non-empty value must parse as an integer.
    // The same holds for the three blocks that follow.
    if (hasParam("remindintervalhrs")) {
      String value = getParam(new String[]{"remindintervalhrs"});
      if (StringUtils.isNullOrEmpty(value)) {
        workflowConf.setRemindIntervalHours(0);
      } else {
        workflowConf.setRemindIntervalHours(Integer.valueOf(value));
      }
    }
    if (hasParam("maxremindercount")) {
      String value = getParam(new String[]{"maxremindercount"});
      if (StringUtils.isNullOrEmpty(value)) {
        workflowConf.setMaxReminderCount(0);
      } else {
        workflowConf.setMaxReminderCount(Integer.valueOf(value));
      }
    }
    if (hasParam("informintervalhrs")) {
      String value = getParam(new String[]{"informintervalhrs"});
      if (StringUtils.isNullOrEmpty(value)) {
        workflowConf.setInformIntervalHours(0);
      } else {
        workflowConf.setInformIntervalHours(Integer.valueOf(value));
      }
    }
    if (hasParam("maxinformcount")) {
      String value = getParam(new String[]{"maxinformcount"});
      if (StringUtils.isNullOrEmpty(value)) {
        workflowConf.setMaxInformCount(0);
      } else {
        workflowConf.setMaxInformCount(Integer.valueOf(value));
      }
    }

    // This goes through the same empty-or-number handling as extdwnllinklife.
    applyOptionalSetting("maxsizemailattach", workflowConf);

    // Both language ids must be integers when present, and an empty value throws.
    if (hasParam("extmaillanguageid")) {
      workflowConf.setExtMailLanguageId(Integer.valueOf(getParam(new String[]{"extmaillanguageid"})));
    }
    if (hasParam("maildefaultlangid")) {
      workflowConf.setMailDefaultLanguageId(Integer.valueOf(getParam(new String[]{"maildefaultlangid"})));
    }
    // Each entry writes '1' or '0' at its type id's position in a fresh mask, and its id is
    // recorded in request order. For example, entries {typeid 3, allowed true} and {typeid 1,
    // allowed false} store order "3,1", put '1' at position 3 and '0' at position 1, and leave
    // every other position as buildFeatureMask returned it.
    if (hasParam("allowedwrkflactionandorder")) {
      // one '0'/'1' flag per action type id
      char[] allowed = WorkflowConfDao2.buildFeatureMask().toCharArray();
      List<Integer> actionOrder = new ArrayList<Integer>();
      List<Map<String, Object>> allowedActionList = MapValues.getList(getRequestData(), "allowedwrkflactionandorder");
      if (allowedActionList != null) {
        for (Map<String, Object> actionMap : allowedActionList) {
          Integer typeId = MapValues.getInteger(actionMap, "typeid");
          // An entry without a typeid is treated as id 0, so it writes mask position 0 and adds 0
          // to the order.
          if (typeId == null) {
            typeId = Integer.valueOf(0);
          }
          actionOrder.add(typeId);
          boolean isAllowed = MapValues.isTrue(actionMap, "allowed");
          allowed[typeId.intValue()] = isAllowed ? '1' : '0';
        }
      }
      // The order and the mask are both replaced together from this one list. A missing list
      // leaves an empty order and an unmodified mask.
      workflowConf.setActionOrder(CollectionUtils.join(actionOrder, ","));
      workflowConf.setAllowedActions(new String(allowed));
    }
    // The visibility mask is built the same way as the allowed mask, but this list sets no order.
    if (hasParam("visiblewrkflactions")) {
      char[] visible = WorkflowConfDao2.buildFeatureMask().toCharArray();
      List<Map<String, Object>> visibleActionList = MapValues.getList(getRequestData(), "visiblewrkflactions");
      if (visibleActionList != null) {
        for (Map<String, Object> actionMap : visibleActionList) {
          Integer typeId = MapValues.getInteger(actionMap, "typeid");
          if (typeId == null) {
            typeId = Integer.valueOf(0);
          }
          boolean isVisible = MapValues.isTrue(actionMap, "visible");
          visible[typeId.intValue()] = isVisible ? '1' : '0';
        }
      }
      workflowConf.setVisibleActions(new String(visible));
    }
    // The combined id string is resolved into named ids. Each null id adds its key name to the
    // null list, and only the remotesigprovid and sigCertUserIdId keys are applied when they are
    // non-null. Other keys with values are ignored.
    if (hasParam("remotesigprovorsoftsignunitid")) {
      // determine the remote or softsigunit id and assign the value to workflowconf
      String value = getParam(new String[]{"remotesigprovorsoftsignunitid"});
      Map<String, Long> rem_softsig_ids = getRemoteSigProvParams(value, _connection);
      // The lambda can add to nullFieldList because the list variable is never reassigned, and the
      // entries it adds are attached later like the others.
      rem_softsig_ids.forEach((key,v) -> {
        if (v == null) {
          nullFieldList.add(key);
        } else {
          if (key.equals("remotesigprovid")) {
            workflowConf.setRemoteSigProvId(v);
          }
          if (key.equals("sigCertUserIdId")) {
            workflowConf.setSigCertUserIdId(v);
          }
        }
      });
    }
    if (hasParam("useautosigpos")) {
      workflowConf.setUseAutoSigPos(Boolean.valueOf(getParam(new String[]{"useautosigpos"})));
    }
    if (hasParam("usekiautosigpos")) {
      workflowConf.setUseKiAutoSigPos(Boolean.valueOf(getParam(new String[]{"usekiautosigpos"})));
    }
    if (hasParam("autosigposdefault")) {
      workflowConf.setAutoSigPosDefault(Boolean.valueOf(getParam(new String[]{"autosigposdefault"})));
    }
    if (hasParam("autosigposonlydocs")) {
      workflowConf.setAutoSigPosOnlyDocs(Boolean.valueOf(getParam(new String[]{"autosigposonlydocs"})));
    }
    if (hasParam("allowcustsender")) {
      workflowConf.setAllowCustomSender(Boolean.valueOf(getParam(new String[]{"allowcustsender"})));
    }
    if (hasParam("allowsignerdelegat")) {
      workflowConf.setAllowSignerDelegation(Boolean.valueOf(getParam(new String[]{"allowsignerdelegat"})));
    }
    if (hasParam("signerautodelegate")) {
      workflowConf.setSignerAutoDelegate(Boolean.valueOf(getParam(new String[]{"signerautodelegate"})));
    }
    if (hasParam("usersearchtenant")) {
      workflowConf.setUserSearchTenant(Boolean.valueOf(getParam(new String[]{"usersearchtenant"})));
    }
    if (hasParam("usersearchcontinge")) {
      workflowConf.setUserSearchContingent(Boolean.valueOf(getParam(new String[]{"usersearchcontinge"})));
    }
    if (hasParam("usersearchaddressb")) {
      workflowConf.setUserSearchAddressBook(Boolean.valueOf(getParam(new String[]{"usersearchaddressb"})));
    }
    if (hasParam("allowrevokedoc")) {
      workflowConf.setAllowRevokeDocument(Boolean.valueOf(getParam(new String[]{"allowrevokedoc"})));
    }
    if (hasParam("mustsetrevokemsg")) {
      workflowConf.setMustSetRevokeMsg(Boolean.valueOf(getParam(new String[]{"mustsetrevokemsg"})));
    }

    // The null list is attached only on registry builds, and only when it is non-empty.
    if (_addToRegistry && !nullFieldList.isEmpty()) {
      String[] sa = nullFieldList.toArray(new String[0]);
      workflowConf.setNullFields(sa);
    }

    return workflowConf;
  }

  /**
   * Handles a numeric setting whose empty value is routed by name. A missing key changes nothing.
   * A null or empty value is handed to BusinessLogic.setAttribute with the key as attribute name,
   * and an AnnotationFieldException there is rethrown unchecked with the key in the message. A
   * non-empty value is parsed as an integer for the two keys handled here, and any other key with
   * a value is ignored.
   */
  private final void applyOptionalSetting(String _key, WorkflowConf _wfc) {
    if (!hasParam(_key)) {
      return;
    }
    String v = getParam(new String[]{_key});
    if (v == null || v.isEmpty()) {
      try {
        BusinessLogic.setAttribute(_wfc, _key, v);
      } catch (AnnotationFieldException e) {
        throw new RuntimeException("Error while setting value: " + _key + "\nReason: " + e.getLocalizedMessage(), e);
      }
    } else {
      if (_key.equals("maxsizemailattach")) {
        _wfc.setMaxSizeMailAttachment(Integer.valueOf(v));
      } else if (_key.equals("extdwnllinklife")) {
        _wfc.setExtDownloadLinkLifetime(Integer.valueOf(v));
      }
    }
  }
}
