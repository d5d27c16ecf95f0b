/*
 * Answers GET requests with basic signature-configuration data for the current organisation and
 * builds the HTML template for the signature configuration page; POST and PUT are rejected. After
 * refusing redirect-enabled requests and unauthorised users, executeGet fills resultMap with the
 * organisation id, its short name and two licence flags. getTemplateBuilder concatenates the
 * dialog patterns and the details pattern, then replaces placeholders from resultMap.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class SignatureConfigHandler extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return getOnlyMethods;
  }

  @Override
  protected void executeGet(AppContext session, Connection dbConn)
      throws ErrorCodeException {
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    // Unlike the other handlers, this checks a shared permission set from RestPermissions and
    // passes the session without a cast.
    if (!AccessChecker
        .isAllowed(RestPermissions.signaturePortalConfigMethods, session, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to get signature configuration.", 403);
    }

    Long orgId = getOrgId();
    String orgShortName = session.getOrgShortName(orgId, dbConn);

    resultMap.put("orgid", orgId);
    resultMap.put("orgshortname", orgShortName);

    boolean isCertGenEnabled = session.getLicense().isCertGenEnabled();
    boolean isUseCertServiceManagerEnabled = session.getLicense().isUseCertServiceManagerEnabled();

    // Both flags come from the session's licence, not from organisation settings, and are stored
    // under keys spelled "Licence".
    resultMap.put("certGenEnabledByLicence", isCertGenEnabled);
    resultMap.put("useCertServiceManagerEnabledByLicence", isUseCertServiceManagerEnabled);
  }

  @Override
  protected void executePost(AppContext session, Connection dbConn)
      throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(AppContext session, Connection dbConn)
      throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  public StringBuilder getTemplateBuilder() {

    // Patterns are appended in this order, with the dialogs first and the details pattern last, so
    // the page markup follows the same sequence.
    StringBuilder builder = loadPattern("pattern/pattern_signatureconfig_sigannot_dialog.html");

    builder.append(loadPattern("pattern/pattern_signatureconfig_ltaaccess_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_sigworkflowconf_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_sigworkflowdownload_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_sigworkflowallowedactions_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_sigworkflowinform_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_sigworkflowprot_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_certconfig_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_remsigconf_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_remsighistoryconf_dialog.html"));

    builder.append(loadPattern("pattern/pattern_signatureconfig_details.html"));

    // Placeholders are filled from the current resultMap converted to strings, so when executeGet
    // has run first, the template receives the values it stored there.
    StringUtils.replacePlaceholders(builder, toStringMap(resultMap));

    return builder;
  }

}
