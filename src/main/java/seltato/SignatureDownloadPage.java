/*
 * Prepares the download page that a signer reaches through an external session's secret URL.
 * loadPageData checks the session type and access and loads the portfolio and step. It decides
 * whether OTP or eID access must come first, registers the access and Download subtasks on the
 * session, and builds the support message from the workflow context. getTemplateHtml reads the
 * fields that loadPageData set, so loadPageData must run first on the same instance.
 * appendTemplate then fills the chosen access template with the subtask's properties, the session
 * flags and the support text.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * Page that processes the user input for a signature download subtask.
 */
public class SignatureDownloadPage extends SignaturePortalBasePage {

  /**
   * Loaded during loadPageData. It decides whether the action type is enabled for this
   * configuration and whether identification can be skipped.
   */
  private WorkflowConf workflowConf;
  /**
   * Holds the rendered support message under the key "supportinfo". It is filled only when the
   * workflow context has a support text, and only appendTemplate reads it.
   */
  private Map<String, String> supportInfo = new HashMap<>();
  /**
   * These three flags are set in loadPageData and drive checkOtpAccess and checkEidAccess when a
   * template is chosen.
   */
  private boolean otpAccessRequired;
  private boolean otpAccessProvided;
  private boolean eidAccessRequired;

  @Override
  protected void loadPageData(AppContext ah, Connection db)
    throws SQLException, StatusException, ErrorCodeException {
    // This is captured before the superclass call, because that call is what provides
    // serverSession, which is used right after it. Only a request that started without a session
    // can get the access redirect below.
    boolean initial = this.serverSession == null; 
    
    try {
      super.loadPageData(ah, db);
    } catch (ErrorCodeException e) {
      throw e;
    } catch (Exception e) {
      throw new ErrorCodeException("Could not read secret from url.", 404, e);
    }
    // The session is refreshed before its flags and form fields are read and updated below.
    this.serverSession.refresh();

    if (!(this.serverSession instanceof PortalExternalSession2)) {
      throw new ErrorCodeException("Could not process request. Session is of wrong type.", 400);
    }
    PortalExternalSession2 session = (PortalExternalSession2)serverSession;

    if (!hasAccess()) {
      throw accessDeniedException();
    }

  // This fills portfolio and step from the session, and everything below needs both of them.
  loadExternalSession(ah, db);
  if (step == null || portfolio == null) {
    throw new ErrorCodeException("Could not find portfolio or step.", 404);
  }
  
  
  // Save portfolio-related values.
  pageData.put("signaturedownload", Boolean.TRUE);
  WflActionOptionRepository optionRepo = new WflActionOptionRepository(ah, null);
  List<Long> accessTypes = optionRepo.getAccessTypeIds(step.getWorkflActionId(), db);
  // Only the first access type id is used. An empty list gives null, which is then stored as
  // otptypeforaccess and as the OTP subtask's template id.
  Long accessType = accessTypes.isEmpty() ? null : accessTypes.get(0);
  otpAccessRequired = getAccessChecker().isOtpRequired(portfolio, step);
  otpAccessProvided = getAccessChecker().findOtpAccess(portfolio.getId(), step.getId()) != null;
  eidAccessRequired = getAccessChecker().isEidAccessRequired(portfolio, step);
  // On the first request the page redirects to the OTP access page. If OTP is not required but eID
  // is, it redirects to the eID access page instead, so OTP takes precedence when both are
  // required. For example, a required OTP gives getBasePath() + "/OtpAccess/ExternSecret/" + the
  // session secret.
  if (initial) {
    if (otpAccessRequired) {
      pageData.put("sendredirect", getBasePath() + "/" + "OtpAccess" + "/ExternSecret/" + session.getSecret());
    } else if (eidAccessRequired) {
      pageData.put("sendredirect", getBasePath() + "/" + "EidAccess" + "/ExternSecret/" + session.getSecret());
    }
  }
  
  // The flags are kept on the session. appendTemplate later copies all session flags into the
  // template variables.
  session.setFlag("OtpForAccessRequired", otpAccessRequired);
  session.setFlag("OtpForAccessProvided", otpAccessProvided);
  pageData.put("otptypeforaccess", accessType);
  // The OTP subtask is reused from the session when present; otherwise it is created with the
  // signer's contact data. Its template id and its allow-access and mandatory settings are set
  // again on every request from the values just computed.
  if (otpAccessRequired || otpAccessProvided) {
    WorkflowActionSubtask sub = session.getFormField("OtpAccess");
    if (sub == null) {
      sub = new WorkflowActionSubtask("OtpAccess");
      fillSignerInfo(sub, ah, db);
    }
    sub.setTemplateId(accessType);
    sub.setAllowAccess(otpAccessRequired);
    sub.setMandatory(otpAccessProvided);
    
    // A new Download subtask is added after the access subtask.
    WorkflowActionSubtask download = new WorkflowActionSubtask("Download");
    session.addFormField(sub);
    session.addFormField(download);
    
  }
  
  session.setFlag("EidForAccessRequired", eidAccessRequired);
  // The eID subtask is handled in the same way as the OTP one: it is reused or created with signer
  // data, then added together with a Download subtask.
  if (eidAccessRequired) {
    WorkflowActionSubtask sub = session.getFormField("EidAccess");
    if (sub == null) {
      sub = new WorkflowActionSubtask("EidAccess");
      fillSignerInfo(sub, ah, db);
    }
      
    session.addFormField(sub);
    WorkflowActionSubtask download = new WorkflowActionSubtask("Download");
    session.addFormField(download);
    
  } else {
    // When eID is not required, an eID subtask kept in the session from an earlier request is
    // marked optional rather than removed.
    WorkflowActionSubtask sub = session.getFormField("EidAccess");
    if (sub != null) {
      sub.setOptional(true);
    }
  }
  
  workflowConf = loadWorkflowConf(getSessionOrgId(), ah, db);

  pageData.put("portfolioid", portfolio.getId());
  pageData.put("workflowstepid", step.getId());
  pageData.put("signercanchangesigpos", portfolio.getSealDocsAtEnd());
  // intValue is called on the result directly, so the step's workflow action must have an action
  // type id here.
  Long workflowActionTypeId = new WflActionOptionRepository(ah, null).getActionTypeId(step.getWorkflActionId(), db);
  pageData.put("explicitrightsforaction", WorkflowActionTypeDao.isEnabledForConf(workflowActionTypeId.intValue(), workflowConf));
  pageData.put("customsupportinfo", Boolean.FALSE);

  WorkflowContext ctx = session.getWorkflowContext();
  // The context is cached on the session. It is read from the database only when the portfolio
  // names one and the session holds none, and it is stored on the session only when it is found.
  if (portfolio.getWorkflowContextId() != null && ctx == null) {
    // Reload workflow context
    ctx = new WorkflowContextDao(ah, getAuthContext()).findById(portfolio.getWorkflowContextId(), getSessionOrgId(), db);
    // Update external session
    if (ctx != null) {
      session.setWorkflowContext(ctx);
    }
  }

  if (ctx != null) {
    pageData.put("contextname", ctx.getName());
    pageData.put("supportmanual", ctx.getSupportManual());
    pageData.put("supportwebsite", ctx.getSupportWebsite());

    // Each {placeholder} in the support text is replaced by the context's value. Start and end
    // days are turned into localized signature messages by their number, and missing days or hours
    // become empty strings. For example, "Call {supportphonenumber} from {supportstarthour}" with
    // start hour 8 ends as "Call <phone> from 8".
    if (StringUtils.hasText(ctx.getSupportMsg())) {
      pageData.put("customsupportinfo", Boolean.TRUE);
      String language = getLanguage();
      StringBuilder supportMsg = new StringBuilder(ctx.getSupportMsg());
      Map<String, String> replacements = new HashMap<String, String>();
  
      replacements.put("{supportemail}", ctx.getSupportEmailAddres());
      replacements.put("{supportwebsite}", ctx.getSupportWebsite());
      replacements.put("{supportmanual}", ctx.getSupportManual());
      replacements.put("{supportphonenumber}", ctx.getSupportPhoneNumber());
      
      if (ctx.getSupportStartDay() != null) {
        replacements.put("{supportstartday}", WorkflowMessages.getSignatureMessage(ctx.getSupportStartDay().intValue(), language, ctx.getOrgId()));
      } else {
        replacements.put("{supportstartday}", "");
      }
  
      if (ctx.getSupportEndDay() != null) {
        replacements.put("{supportendday}", WorkflowMessages.getSignatureMessage(ctx.getSupportEndDay().intValue(), language, ctx.getOrgId()));
      } else {
        replacements.put("{supportendday}", "");
      }
  
      if (ctx.getSupportStartHour() != null) {
        replacements.put("{supportstarthour}", ctx.getSupportStartHour().toString());
      } else {
        replacements.put("{supportstarthour}", "");
      }
  
      if (ctx.getSupportEndHour() != null) {
        replacements.put("{supportendhour}", ctx.getSupportEndHour().toString());
      } else {
        replacements.put("{supportendhour}", "");
      }
      
      StringUtils.replacePlaceholders(supportMsg, replacements);
      
      // The message is kept in the field rather than in pageData, and it reaches only the access
      // templates, as %supportinfo%.
      supportInfo.put("supportinfo", supportMsg.toString());
    }

    
    
  } else {
    // Without a context, the support keys are still present with null values.
    pageData.put("contextname", null);
    pageData.put("supportmanual", null);
    pageData.put("supportwebsite", null);
  }

  // Signer fields are added only when isExternalSession() reports an external session.
  if (isExternalSession()) {
    putSignerFields(session.getSigner(), pageData);
  }
  boolean identificationcanbeskipped = workflowConf.isIdentificationSkippable();
  pageData.put("identificationcanbeskipped", identificationcanbeskipped);
  
  }

  /**
   * An inactive session gets the error template. OTP access is checked first, so the eID page is
   * shown only when the OTP page is not due, and the download template is returned otherwise.
   */
  @Override
  public StringBuilder getTemplateHtml() {
    // The path segment after SignatureDownload names the requested page. It is compared with the
    // expected access page and used to look up the subtask whose properties fill the template.
    String currentPage = getPathParameter("SignatureDownload");
    PortalExternalSession2 session = (PortalExternalSession2)this.serverSession;
    if (!session.isActive()) {
      return buildHtml("signatureportal/signatureportal_signature_external_error.html");
    }

    if (checkOtpAccess(currentPage) || checkEidAccess(currentPage)) {
      if (checkOtpAccess(currentPage)) {
        StringBuilder otpaccessTemplate = otpTemplateFiles();
        appendTemplate(otpaccessTemplate, currentPage, session, "OtpAccess");
        return otpaccessTemplate;
      } else {
        StringBuilder eidAccesTemplate = eidTemplateFiles();
        appendTemplate(eidAccesTemplate, currentPage, session, "EidAccess");
        return eidAccesTemplate;
      }
    }
    return buildHtml("signatureportal/signatureportal_signature_external_download.html");
  }

 
  // Copies the signer's e-mail address and phone number into the subtask
  private final void fillSignerInfo(WorkflowActionSubtask sub, AppContext ah, Connection db) throws ErrorCodeException {
    WorkflStepSigner wflSigner;
    try {
      // Any failure while finding the signer becomes a 403 that names the session user and the
      // cause.
      wflSigner = findStepSigner(portfolio, step, false, ah, db);
    } catch (Exception e) {
      throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to sign this workflow. ("
          + e.getMessage() + ")", 403, e);
    }
    
    sub.setUrl(wflSigner.getEmailAddress());
    
    if (StringUtils.hasText(wflSigner.getMobilePhoneNr())) {
      
     // A phone number that parses is shown as "+", the getDelta() value, a space and the masked
     // getLabel() value. The getDelta() value also goes into the sort order, and the unmasked
     // label into the error message field. A number that does not parse is only logged and leaves
     // those three fields unset.
     ChangeLine phoneNumber = PhoneNumberFormatter.parse(wflSigner.getMobilePhoneNr());
      if (phoneNumber != null) {
        String number = "+" + phoneNumber.getDelta() +" ";
        sub.setRedirectUrl(number + StringUtils.maskString(phoneNumber.getLabel(), 3, true, '*', 5));
        sub.setSortOrder(phoneNumber.getDelta());
        sub.setErrorMessage(phoneNumber.getLabel());
      } else {
        Logger.logInfo("Formatting of phone number failed.");
      }
      
    }
    sub.setHelpText(wflSigner.getSignerTitle());
    sub.setLabel(wflSigner.getSignerFirstName());
    sub.setDescription(wflSigner.getDescription()); 
  }

  /**
   * Check what kind of template is requested.
   *
   * @param currentPage
   *          currently displayed page.
   * @return boolean
   */
  private final boolean checkOtpAccess(String currentPage) {
    if (!otpAccessRequired) {
      return false;
    }

    // Once an OTP access record exists for this portfolio and step, the OTP page is no longer
    // chosen.
    if (otpAccessProvided) {
      return false;
    }

    // A requested page other than OtpAccess is only logged. The result stays true, so the OTP page
    // is still served.
    if (!currentPage.equals("OtpAccess")) {
      Logger.logWarning("URL parameter manually changed. Possible penetration attempt.");
    }

    return true;

  }

  /**
   * Check what kind of template is requested.
   *
   * @param currentPage
   *          currently displayed page.
   * @return boolean
   */
  private final boolean checkEidAccess(String currentPage) {
    // There is no already-provided check for eID here, so the eID page is chosen on every request
    // for as long as eID is required.
    if (!eidAccessRequired) {
      return false;
    }

    if (!currentPage.equals("EidAccess")) {
      Logger.logWarning("URL parameter manually changed. Possible penetration attempt.");
    }

    return true;

  }




  /**
   * The OTP access page consists of the shared includes, then the process list, then the OTP
   * access page, in that order.
   */
  private final StringBuilder otpTemplateFiles() {
    List<String> templates = new ArrayList<>();
    // Add HTML includes
    templates.add("signatureportal/signatureportal_signature_external_template_includes.html");
    templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
    // add HTML subtask page
    templates.add("signatureportal/signatureportal_signature_external_otpaccess.html");
    return buildHtml(templates.toArray(new String[0]));

  }
  
  /**
   * The eID access page uses the same includes and process list, followed by the eID access page.
   */
  private final StringBuilder eidTemplateFiles() {
    List<String> templates = new ArrayList<>();
    // Add HTML includes
    templates.add("signatureportal/signatureportal_signature_external_template_includes.html");
    templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
    // add HTML subtask page
    templates.add("signatureportal/signatureportal_signature_external_eidaccess.html");
    return buildHtml(templates.toArray(new String[0]));

  }

  /**
   * Fills an access template in two passes. First %subtasklist% gets two JSON objects joined by
   * ",\n", one named subtaskName and one named Download, and %supportinfo% gets the support text.
   * Then the template variables are replaced: the properties of the subtask for the requested
   * page, %currentpage%, and the session flags. The flags are merged last, so a flag overrides a
   * subtask property that has the same key.
   */
  private final void appendTemplate(StringBuilder template, String currentPage, PortalExternalSession2 session, String subtaskName) {
    // The subtask is looked up by the requested page rather than by subtaskName.
    Map<String, Object> subTaskMap = SoapRequestUtils.toPropertyMap(session.getFormField(currentPage), false);

    Map<String, String> replacements = DashboardLoginRouter.toTemplateMap(subTaskMap);
    replacements.put("%currentpage%", currentPage);
    
    StringBuilder subTaskProcessing = new StringBuilder();

    Map<String, Object> subTaskNode1 = new HashMap<String, Object>();
    Map<String, Object> subTaskNode2 = new HashMap<String, Object>();

    subTaskNode1.put("name", subtaskName);
    subTaskProcessing.append(JsonFormatter.toJson(subTaskNode1));
    subTaskProcessing.append(",\n");
    subTaskNode2.put("name", "Download");
    subTaskProcessing.append(JsonFormatter.toJson(subTaskNode2));

    Map<String, Object> templateReplacements = new HashMap<String, Object>();
    templateReplacements.put("%subtasklist%", subTaskProcessing.toString());
    templateReplacements.put("%supportinfo%", supportInfo.get("supportinfo"));
    StringUtils.replacePlaceholders(template, templateReplacements, false);

    Map<String, String> flagMap = DashboardLoginRouter.toTemplateMap(session.getFlags());
    replacements.putAll(flagMap);
    StringUtils.replaceTemplateVars(template, replacements);
  }

  
}
