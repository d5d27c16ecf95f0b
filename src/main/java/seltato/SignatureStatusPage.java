/*
 * Serves the status page of a signature process and builds URLs that lead to it. loadPageData
 * reads portfolio, step and collection from named URL parameters, falling back to the pid, sid and
 * cid request parameters. A portfolio is required only when no collection is given: it must then
 * exist, and its signer-ordering flag is passed on as directsignature.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Page and process the user input for status page for a signature process.
 * 
 *
 */
public class SignatureStatusPage extends SignaturePortalBasePage {

  public static String statusUrl(WorkflPortfolio wp, Long workflowStepId, String sigId) {
    return buildUiUrl("SignatureStatus", wp, workflowStepId, null, sigId);
  }

  /** The URL with the status of the signature process added as parameter "s", as in {@link #statusUrl}. */
  public static String appendStatus(String url, String status) {
    // For example, a URL without parameters and status "done" gets "s=done" appended by
    // CrlUrl.appendParam.
    return CrlUrl.appendParam(url, "s=" + status);
  }

  /**
   * For example, collection "c1" and session "u2" give
   * /rest/signatureportal/v1/ui/SignatureStatus?cid=c1&s=u2. A session id without text leaves out
   * the s parameter.
   */
  public static String statusRestUrl(String collection, String sessionUId) {
    return "/rest/signatureportal/v1/ui/SignatureStatus?cid=" + collection
        + (StringUtils.hasText(sessionUId) ? "&s=" + sessionUId : "");
  }

  @Override
  protected void loadPageData(AppContext ah, Connection db)
      throws SQLException, StatusException, ErrorCodeException {
    super.loadPageData(ah, db);

    Long portfolioId = getNamedUrlParamAsLong("Portfolio");
    if (portfolioId == null) {
      portfolioId = getLongParameter("pid");
    }
    Long step = getNamedUrlParamAsLong("WorkflowStep");
    if (step == null) {
      step = getLongParameter("sid");
    }

    String collection = getPathParameter("Collection");
    if (collection == null) {
      collection = getParameter("cid");
    }

    // When a collection is given, no portfolio is looked up and directsignature is not set.
    if (collection == null) {
      if (portfolioId == null) {
        throw new ErrorCodeException(
            "Cannot check status of a workflow portfolio. No portfolio id given.",
            400);
      }

      WorkflPortfolio mobilePortolio = findPortfolio(portfolioId, ah, db);
      if (mobilePortolio == null) {
        throw new ErrorCodeException(
            "Cannot check status of a workflow portfolio. Portfolio with ID '" + portfolioId
                + "' not found.",
            400);
      }
      pageData.put("directsignature",
          SoapRequestUtils.isExactlyTrue(mobilePortolio.getSignerAreOrdered()));
    }
  }

  @Override
  public StringBuilder getTemplateHtml() {
    return buildHtml("signatureportal/signatureportal_signaturestatus.html");
  }
}
