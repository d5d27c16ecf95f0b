/*
 * Answers GET requests for workflow revision documents and rejects POST and DELETE. With one path
 * segment, it returns a single document's metadata merged with its download data, and can attach
 * the raw document or signature bytes. With two segments, it returns the portfolio documents found
 * for the ID in the second segment. Both lookups check access for the ID before loading through a
 * RevisionDocDao created for that call.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflRevsnDoc;

public class RevisionDocDownloadAction extends WorkflowDocumentResource {
  @Override
  protected Set<Integer> getAllowedActionIds() {
    return documentTypes;
  }

  @Override
  protected void handleGet(AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    // Validation runs before any segment is read, so an invalid request fails before the segment
    // count matters.
    validateRequest(appContext, connection);
    if (getSegmentCount() == 1) {
      // No page number or scale is passed, so the page flag given to downloadDocument below is
      // false on this route.
      result = buildDownloadResponse(getLongSegment(0), null, null, appContext, connection);
    } else if (getSegmentCount() == 2) {
      result = exchangeDocument(getLongSegment(1), appContext, connection);
    } else {
      throw invalidActionCount();
    }
  }

  @Override
  protected void handlePost(AppContext appContext, Connection connection)
      throws ErrorCodeException {
    throw actionNotAllowed();
  }

  @Override
  protected void handleDelete(AppContext appContext, Connection connection)
      throws ErrorCodeException {
    throw actionNotAllowed();
  }

  private final Map<String, Object> buildDownloadResponse(Long docId,
      Number pageNr, Float scale, AppContext appContext, Connection connection)
      throws SQLException, StatusException, ErrorCodeException {
    checkDocumentAccess(docId, appContext, connection);

    RevisionDocDao dao = new RevisionDocDao(appContext, getDbConfig());
    WorkflRevsnDoc doc = dao.findRevisionDoc(docId, true, connection);
    if (doc == null) {
      throw notFound("workflow revision document", docId);
    }

    Map<String, Object> responseData = toDocumentMap(doc);
    // The sixth argument is derived from pageNr: a null page number, as from handleGet, gives
    // false.
    Map<String, Object> downloadData = downloadDocument(doc, pageNr, scale,
        true, false, pageNr != null, null, appContext, connection);
    // Keys from the download data overwrite any metadata entries with the same name.
    responseData.putAll(downloadData);
    // When downloads are not allowed, the response is only the merged metadata and download data.
    if (isDownloadAllowed()) {
      // The signature flag is tested first, so if both flags are set, only the signature bytes are
      // attached.
      if (isFlagSet("download-sig")) {
        // Either an inline signature or a stored location is enough to attempt the read.
        if ((doc.getSignature() != null) || (doc.getSignatureLocation() != null)) {
          byte[] sigData;
          try {
            sigData = WorkflDocumentDao2.readSignatureData(doc, Integer.MAX_VALUE);
          } catch (Exception e) {
            throw new StatusException("Could not read the workflow revision signature with ID "
                + doc.getId() + " to download it: " + e.getMessage(), e);
          }
          HttpResponse response = new HttpResponse(sigData, doc.getSignatureName());
          responseData.put("download-sig", response);
        } else {
          throw new ErrorCodeException("Cannot download signature of revision document '" + docId
              + "' as it was not signed.", 400);
        }
      } else if (isFlagSet("download")) {
        byte[] docData;
        try {
          docData = WorkflDocumentDao2.readDocumentData(doc, Integer.MAX_VALUE);
        } catch (Exception e) {
          throw new StatusException("Could not read the workflow revision document with ID "
              + doc.getId() + " to download it: " + e.getMessage(), e);
        }
        HttpResponse httpResponse = new HttpResponse(docData, doc.getDocumentName());
        responseData.put("download", httpResponse);
      } else {
        // Downloads are allowed but neither flag is set, which this endpoint rejects with status
        // 400.
        throw new ErrorCodeException("Cannot download portfolio as this is just a single document. "
            + "Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
      }
    }
    return responseData;
  }

  private final Map<String, Object> exchangeDocument(Long docId, AppContext appContext,
      Connection connection) throws SQLException, StatusException, ErrorCodeException {
    checkDocumentAccess(docId, appContext, connection);

    RevisionDocDao dao = new RevisionDocDao(appContext, getDbConfig());
    List<? extends WorkflRevsnDoc> targetDocs = dao.findPortfolioDocs(docId, false, false, connection);
    // Each portfolio document is converted into its own map in the returned structure.
    return toDocumentMaps(targetDocs, appContext, connection);
  }
}
