/*
 * Serves an organisation's remote-signature-history configuration over REST, accepting GET and
 * POST and rejecting PUT. Both accepted methods first refuse requests where isRedirectEnabled is
 * true, then check a method-specific permission and answer 403 without it. GET loads the stored
 * configuration and returns it as a data map, with the export order replaced by the visible
 * columns. POST builds a configuration from request parameters and inserts or updates the
 * organisation's single row. It then reloads that row and hands it to the ScheduleToggler, so
 * schedules follow the saved settings.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.RemSigHstryConf;

public class RemoteSigHistoryConfigHandler extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return getAndPostMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection dbConn)
      throws SQLException, StatusException, ErrorCodeException {
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }

    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration",
        (ProviderSupplier) appContext, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to get remote signature history configuration.", 403);
    }
    RemSigHstryConfService service = new RemSigHstryConfService(appContext, getAuthContext());
    RemSigHstryConf histConfig = service.findHistoryConfig(getOrgId(), dbConn);

    // The export order sent to the client is rebuilt from visibleColumnArray rather than taken
    // from the stored string, joined with commas; for example, columns A and B become "A,B".
    histConfig.setExportOrder(StringUtils.join(service.visibleColumnArray(histConfig), ","));

    // resultMap is filled from the bean after the export order was overwritten, so the client sees
    // the rewritten value.
    resultMap = toDataMap(histConfig);
  }

  @Override
  protected void executePost(AppContext appContext, Connection dbConn)
      throws SQLException, StatusException, ErrorCodeException {
    if (isRedirectEnabled()) {
      throw wrongParameterCountError();
    }
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration",
        (ProviderSupplier) appContext, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to update remote signature history configuration.", 403);
    }

    Long organisationId = getOrgId();
    RemSigHstryConf criteria = new RemSigHstryConf();
    criteria.setOrgId(organisationId);

    RemSigHstryConfService configService = ServiceLocator.getInstance(RemSigHstryConfService.class);

    // The lookup is by organisation id only, and the size of the resulting list decides between
    // insert, update and error.
    List<RemSigHstryConf> findMatching =
        configService.findMatching(criteria, dbConn);

    if (findMatching.isEmpty()) {
      // Insert path: passing false means no missing-field list is attached, so fields absent from
      // the request simply stay unset.
      RemSigHstryConf config = buildHistoryConfig(false);
      try {
        configService.saveConfig(config, dbConn);
      } catch (DatabaseException2 e) {
        throw createInternalError(
            "Cannot insert remote signature history config for org id " + organisationId, e);
      }
    } else if (findMatching.size() > 1) {
      // Duplicate rows for one organisation are not resolved here; the request fails before
      // anything is written.
      throw internalError(
          "Cannot update remote signature history configuration. Found " + findMatching.size()
              + " entries for org id " + organisationId + " in database. Must be exactly 1.");
    } else {
      // Update path: passing true attaches the names of absent required fields, and criteria
      // limits updateConfig to this organisation.
      RemSigHstryConf config = buildHistoryConfig(true);
      try {
        configService.updateConfig(config, criteria, dbConn);
      } catch (DatabaseException2 e) {
        throw createInternalError(
            "Cannot update remote signature history config for org id " + organisationId, e);
      }
    }

    // The configuration is reloaded from the database rather than reusing the built bean, so the
    // schedule step works on what is stored rather than on the raw request values.
    RemSigHstryConf savedConfig =
        configService.findHistoryConfig(organisationId, dbConn);
    SecPkiSessionRegistry.getInstance().resolve(ScheduleToggler.class).applyRemSigHstryConfSchedules(savedConfig, dbConn);
  }

  @Override
  protected void executePut(AppContext appContext, Connection dbConn)
      throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  /**
   * Maps request parameters onto a new RemSigHstryConf stamped with the organisation, the session
   * user and the current time. Absent boolean flags become false, because Boolean.valueOf(null) is
   * false. Absent required values are collected in missingFields, which is attached only when
   * updateMode is true and discarded for inserts. A non-numeric deleteafterdays or
   * exportlanguageid makes valueOf throw NumberFormatException.
   */
  private final RemSigHstryConf buildHistoryConfig(boolean updateMode) throws StatusException {
    RemSigHstryConf bo = new RemSigHstryConf();
    bo.setOrgId(getOrgId());

    bo.setUserId(getSessionUserId());

    bo.setModifiedDate(new Date());

    List<String> missingFields = new ArrayList<String>();

    bo.setEnabled(Boolean.valueOf(getParameter("enableremsighstry")));

    String deleteAfterDays = getParameter("deleteafterdays");
    // A blank value counts as missing here, not just null: "  " is recorded as missing, while "30"
    // becomes 30.
    if (StringUtils.isBlank(deleteAfterDays)) {
      missingFields.add("deleteAfterDays");
    } else {
      bo.setDeleteAfterDays(Integer.valueOf(deleteAfterDays));
    }

    bo.setLogUsername(Boolean.valueOf(getParameter("logusername")));
    bo.setLogUserFirstName(Boolean.valueOf(getParameter("loguserfirstname")));
    bo.setLogUserLastName(Boolean.valueOf(getParameter("loguserlastname")));
    bo.setLogUserEmailAddr(Boolean.valueOf(getParameter("loguseremailaddr")));
    bo.setLogMobilePhoneNr(Boolean.valueOf(getParameter("logmobilephonenr")));
    bo.setLogUserDepartment(Boolean.valueOf(getParameter("loguserdepartment")));
    bo.setLogBrowserIpAddr(Boolean.valueOf(getParameter("logbrowseripaddr")));
    bo.setLogBrowserUserAgent(Boolean.valueOf(getParameter("logbrwsruseragent")));
    bo.setLogDocumentName(Boolean.valueOf(getParameter("logdocumentname")));
    bo.setLogSignatureType(Boolean.valueOf(getParameter("logsignaturetype")));

    String uiDateFormat = getParameter("uidateformat");
    // Only null counts as missing here; an empty string is still passed to validateDatePattern and
    // must pass its check.
    if (uiDateFormat != null) {
      try {
        DateUtils.validateDatePattern(uiDateFormat);
      } catch (IllegalArgumentException e) {
        // The validator's IllegalArgumentException is wrapped so that the message names the field
        // through getTranslatedText and carries the validator's reason.
        throw new StatusException("Error while setting the value for '"
            + getTranslatedText("70000721")
            + "' Reason: " + e.getLocalizedMessage(), e);
      }
      bo.setUiDateFormat(uiDateFormat);
    } else {
      missingFields.add("uiDateFormat");
    }

    String exportDateFormat = getParameter("exportdateformat");
    if (exportDateFormat != null) {
      try {
        DateUtils.validateDatePattern(exportDateFormat);
      } catch (IllegalArgumentException e) {
        throw new StatusException("Error while setting the value for '"
            + getTranslatedText("70000722")
            + "' Reason: " + e.getLocalizedMessage(), e);
      }
      bo.setExportDateFormat(exportDateFormat);
    } else {
      missingFields.add("exportDateFormat");
    }

    if (hasParameter("exportorder")) {
      // The list parameter is stored as one comma-joined string; for example, ["date","user"]
      // becomes "date,user".
      bo.setExportOrder(CollectionUtils.join(getStringList("exportorder"), ","));
    } else {
      missingFields.add("exportOrder");
    }

    String exportLanguageCode = getParameter("exportlanguageid");
    if (exportLanguageCode != null) {
      bo.setExportLanguageId(Long.valueOf(exportLanguageCode));
    } else {
      // Without exportlanguageid, the export language falls back to the id that LanguageDao
      // returns for "en".
      bo.setExportLanguageId(Long.valueOf(LanguageDao.codeToId("en")));
    }

    if (hasParameter("fltremsigacttypeid")) {
      bo.setFltRemSigActTypeId(CollectionUtils.join(getStringList("fltremsigacttypeid"), ","));
    }

    if (updateMode && !missingFields.isEmpty()) {
      bo.setMissingFields(missingFields.toArray(new String[0]));
    }

    return bo;
  }

  @Override
  public StringBuilder getTemplateBuilder() {
    return null;
  }

}
