/*
 * REST resource for the current organization's workflow protocol configuration. fetch returns the
 * configuration as a data map, update rebuilds it from request parameters and saves it, and remove
 * is not supported. fetch and update each check a named right through accessChecker and answer 403
 * when it is missing.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.workflow.bo.WorkflProtConf;

public class SignaturePortalWorkflowProtocolConfigResource extends BaseWorkflowProtocolResource {

  @Override
  protected Set<Integer> getHandledTypes() {
    return handledTypes;
  }

  @Override
  protected void fetch(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // Only the collection URL is served; any path parameter is rejected.
    if (paramCount() > 0) {
      throw invalidRequest();
    } else {
      if (!accessChecker.hasAccess("welroren.secsignid.rest.signatureportal."
              + "v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
          (ProviderSupplier) appContext, conn)) {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' "
            + "is not allowed to get signature portal workflow protocol configuration.", 403);
      }
      result = toDataMap(getProtConf(currentOrgId(), appContext, conn));
    }
  }

  @Override
  protected void update(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    if (!accessChecker.hasAccess("welroren.secsignid.rest.signatureportal."
            + "v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",
        (ProviderSupplier) appContext, conn)) {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' "
          + "is not allowed to update signature portal workflow protocol configuration.", 403);
    }
    // The configuration is built from scratch with status true. Every flag absent from the request
    // is saved as false, and blank mask values are reported as missing fields.
    WorkflProtConf protConf = buildConfig(true);
    try {
      // Any exception from saving is wrapped, with the org id in the message.
      SecPkiSessionRegistry.getInstance().getWorkflowProtocolConfigService().saveProtocolConfig(protConf, currentOrgId());
    } catch (Exception e) {
      throw wrapError("Cannot update workflow protocol config for org id "
          + currentOrgId(), e);
    }
  }

  @Override
  protected void remove(AppContext appContext, Connection conn) throws ErrorCodeException {
    throw unsupportedMethodException();
  }

  /**
   * Stamps the org, the modifying user and the current time, maps each add flag through
   * Boolean.valueOf, and reads the two mask counts. When status is true, the name of each blank
   * mask value is collected into the missing fields.
   */
  private final WorkflProtConf buildConfig(boolean status) {
    WorkflProtConf protConf = new WorkflProtConf();
    protConf.setOrgId(currentOrgId());
    protConf.setModifiedBy(getSessionUserId());
    protConf.setModifiedDate(new Date());
    List<String> missingFields = new ArrayList<String>();
    //@formatter:off
    protConf.setAddIpAddress(Boolean.valueOf(getParam("addipaddress")));
    protConf.setAddBrowserUsrAgnt(Boolean.valueOf(getParam("addbrowserusragnt")));
    protConf.setAddTelefonNumber(Boolean.valueOf(getParam("addtelefonnumber")));
    protConf.setAddEmailAddress(Boolean.valueOf(getParam("addemailaddress")));
    protConf.setAddFullName(Boolean.valueOf(getParam("addfullname")));
    protConf.setAddLtaInfo(Boolean.valueOf(getParam("addltainfo")));
    protConf.setAddLoginInfo(Boolean.valueOf(getParam("addlogininfo")));
    protConf.setAddAuthInfo(Boolean.valueOf(getParam("addauthinfo")));
    protConf.setAddSigApprvInfo(Boolean.valueOf(getParam("addsigapprvinfo")));
    protConf.setAddWflActionInfo(Boolean.valueOf(getParam("addwflactioninfo")));
    protConf.setAddPrtfMetaData(Boolean.valueOf(getParam("addprtfmetadata")));
    protConf.setAddEmailHistory(Boolean.valueOf(getParam("addemailhistory")));
    protConf.setAddDownloadHistory(Boolean.valueOf(getParam("adddownloadhistory")));
    protConf.setAddAcademicTitle(Boolean.valueOf(getParam("addacademictitle")));
    protConf.setAddDateOfBirth(Boolean.valueOf(getParam("adddateofbirth")));
    protConf.setAddPlaceOfBirth(Boolean.valueOf(getParam("addplaceofbirth")));
    String maskTelefonNr = getParam("masktelefonnumber");
    if (StringUtils.isBlank(maskTelefonNr)) {
      missingFields.add("maskTelefonNumber");
    } else {
      // Negative values are made positive, so "-3" gives 3; a non-numeric value makes
      // Integer.parseInt throw NumberFormatException.
      protConf.setMaskTelefonNumber(Integer.valueOf(Math.abs(Integer.parseInt(maskTelefonNr))));
    }
    String maskEmail = getParam("maskemailaddress");
    if (StringUtils.isBlank(maskEmail)) {
      missingFields.add("maskEmailAddress");
    } else {
      protConf.setMaskEmailAddress(Integer.valueOf(Math.abs(Integer.parseInt(maskEmail))));
    }
    //@formatter:on
    // default is en for language
    String languageId = getParam("languageid");
    // A blank language id falls back to the id of "en".
    if (StringUtils.isBlank(languageId)) {
      protConf.setLanguageId(Integer.valueOf(LanguageDao.codeToId("en")));
    } else {
      protConf.setLanguageId(Integer.valueOf(languageId));
    }
    if (status && !missingFields.isEmpty()) {
      protConf.setMissingFields(missingFields.toArray(new String[0]));
    }
    return protConf;
  }
}
