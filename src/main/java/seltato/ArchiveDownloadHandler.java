/*
 * Serves GET downloads of an archived document's content or of its verification report, and
 * refuses POST and PUT. Each download loads the document and then its portfolio. The portfolio
 * must belong to the session's organisation, and the user must own it or hold the portfolio
 * archive right. A document download is refused once its download count is above zero, unless
 * alwaysAllowDownload is true, and a successful one raises that count through updateFetchCounts.
 * Report downloads only update the portfolio's fetch data. Both kinds put the file into resultMap
 * under the "download" key.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;

public class ArchiveDownloadHandler
  extends RestResourceBase
{
  /**
   * Locks access to resource for concurrency with multiple downloads of one document.
   * Needed to prohibit several concurrent downloads when downloadable once.
   */
  private static final Object LOCK = new Object();
  
  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return GET_METHODS;
  }

  @Override
  protected void executeGet(AppContext req, Connection con) throws ErrorCodeException
  {
    // Download must come with Document or Report; if all three are present, the document branch
    // wins because it is tested first.
    boolean downloadArchDoc = hasAnyParam("Download") && hasAnyParam("Document");
    boolean downloadArchDocReport = hasAnyParam("Download") && hasAnyParam("Report");

    if (downloadArchDoc)
    {
      // Exactly three path parameters are required, and the first one is read as the document id.
      if (getParamCount() == 3)
      {
        try
        {
          // The lock is static, so within this JVM only one document download runs at a time
          // across all handler instances. This keeps the download-count check and any increment
          // made by updateFetchCounts from interleaving with another download.
          synchronized (LOCK)
          {
            resultMap = buildArchiveDocumentDownload(getParamLong(0), req, con);
          }
        }
        catch (JsonParseException ex)
        {
          // A document whose JSON cannot be parsed is reported as an internal error rather than a
          // client error.
          throw createInternalError("Cannot parse archive document JSON.", ex);
        }
      }
      else
      {
        throw wrongParameterCountError();
      }
    }
    else if (downloadArchDocReport)
    {
      if (getParamCount() == 3)
      {
        // Report downloads take no lock, since this path never reads or changes the download
        // count.
        resultMap = buildReportDownload(getParamLong(0), req, con);
      }
      else
      {
        throw wrongParameterCountError();
      }
    }
    else
      throw wrongParameterCountError();
  }

  @Override
  protected void executePost(AppContext req, Connection con) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(AppContext req, Connection con) throws ErrorCodeException
  {
    throw methodNotAllowedError();
  }

  //
  //methods
  //
  private Map<String, Object> buildArchiveDocumentDownload(Long documentId, AppContext req, Connection con) throws ErrorCodeException, JsonParseException
  {
    ArchPortfolioDao apDao = new ArchPortfolioDao(req, getAuthContext());
    
    ArchDocument document = new ArchDocumentDao(req, getAuthContext()).findDocument(documentId, con);
    if (document == null)
      throw itemNotFoundError("ArchDocument", documentId);

    ArchPortfolio portfolio = apDao.findPortfolio(document.getPortfolioId(), con);
    // A portfolio of another organisation is reported as not found, the same as a missing one.
    if (portfolio == null || !portfolio.getOrgId().equals(getSessionOrgId()))
      throw itemNotFoundError("ArchPortfolio", document.getPortfolioId());

    checkPortfolioOwner(portfolio, req, con);
      
    Long downloadCount = ArchDocumentDao.getDownloadCount(document);
    Boolean alwaysAllowDownload = this.getBoolValue("alwaysAllowDownload");
    // A null alwaysAllowDownload counts as false. With a count of 0 the download goes ahead and
    // the count later becomes 1; the next request then sees 1 > 0 and gets 403 unless the flag is
    // true.
    if (downloadCount > 0
        && (alwaysAllowDownload == null || !alwaysAllowDownload))
      throw new ErrorCodeException("Cannot download document as it was already downloaded.", 403);
    
    HttpResponse httpResponse = new HttpResponse(document.getContent(), document.getFileName());
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("download", httpResponse);

    // Counts are updated after the response map is built but before it is returned, so a failed
    // update throws and no file is handed out.
    updateFetchCounts(con, req, apDao, portfolio, document);


    return resultMap;
  }

  private Map<String, Object> buildReportDownload(Long documentId, AppContext req, Connection con)
    throws ErrorCodeException
  {
    ArchPortfolioDao apDao = new ArchPortfolioDao(req, getAuthContext());

    ArchDocument document = new ArchDocumentDao(req, getAuthContext()).findDocument(documentId, con);
    if (document == null)
      throw itemNotFoundError("ArchDocument", documentId);

    ArchPortfolio portfolio = apDao.findPortfolio(document.getPortfolioId(), con);
    if (portfolio == null || !portfolio.getOrgId().equals(getSessionOrgId()))
      throw itemNotFoundError("ArchDocument", documentId);

    checkPortfolioOwner(portfolio, req, con);

    if (document.getReport() == null)
      throw new ErrorCodeException("Cannot download report: No report available");
    
    // The report name is the stripped file name plus a fixed suffix; for example, a stripped name
    // of contract gives contract-verification-report.pdf.
    String reportFileName = PathUtils.stripFileName(document.getFileName()) + "-verification-report.pdf";
    HttpResponse httpResponse = new HttpResponse(document.getReport(), reportFileName);
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("download", httpResponse);
    
    // Passing null leaves the document's download count untouched, so only the portfolio's fetch
    // data is updated.
    updateFetchCounts(con, req, apDao, portfolio, null);

    return resultMap;
  }
  
  /**
   * A null updateFetchCount means update. Changes are made only when the session user holds the
   * portfolio archive right. In that case the portfolio records the fetching user and stores its
   * fetch data again as a string, a given document is saved with its download count plus one, and
   * then the portfolio is saved. Any store failure is logged and thrown as an internal error.
   */
  private void updateFetchCounts(Connection con, AppContext req, ArchPortfolioDao apDao, ArchPortfolio portfolio, ArchDocument document)
      throws ErrorCodeException
    {
      Boolean updateFetchCount = this.getBoolValue("updateFetchCount");

      if (updateFetchCount == null || updateFetchCount)
      {
        if (this.accessChecker.hasRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", req, con))
        {
          portfolio.setFetchedBy(getSessionUserId());
          portfolio.setFetchData(SoapRequestUtils.toStringOrNull(portfolio.getFetchData()));
          if (document != null)
          {
            ArchDocumentDao documentDao = new ArchDocumentDao(req, getAuthContext());
            try
            {
              documentDao.updateDocument(document, 1 + ArchDocumentDao.getDownloadCount(document), con);
            }
            catch (BoException | StatusException | SQLException | JsonParseException ex)
            {
              Logger.logException(ex, "Cannot update download count of ArchDocument with ID " + document.getObjectId());
              throw createInternalError("Cannot update download count of ArchDocument with ID " + document.getObjectId(), ex);
            }
          }
          try
          {
            apDao.updatePortfolio(portfolio, con);
          }
          catch (BoException | StatusException | SQLException ex)
          {
            Logger.logException(ex, "Cannot update fetch count of ArchPortfolio with ID " + portfolio.getObjectId());
            throw createInternalError("Cannot update fetch count of ArchPortfolio with ID " + portfolio.getObjectId(), ex);
          }
        }
      }
    }
  
  /**
   * Portfolio owners pass without a check; anyone else must hold the portfolio archive right, and
   * checkRight throws if they do not. Ids are compared as long values, so equal ids held in
   * distinct Long objects match.
   */
  private void checkPortfolioOwner(ArchPortfolio portfolio, AppContext req, Connection con) throws ErrorCodeException
  {
    if (portfolio.getOwnerId().longValue() != this.accessChecker.getUserIdObject().getId().longValue())
    {
      //check right from user which is not the portfolio owner
      this.checkRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", req, con);
    }
  }
}
