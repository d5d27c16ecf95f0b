/*
 * Returns a workflow document either whole or as a JPEG image of one page. Without a Page
 * parameter the stored content is returned unchanged. With it, the given page is rendered at the
 * requested scale and encoded as JPEG. Updates and deletes are refused.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflDocument;

public class DocumentPagePreview extends BaseWorkflowProtocolResource {

	@Override
	protected Set<Integer> actionTypes() {
		return DOCUMENT_ACTION_TYPES;
	}

	@Override
	protected void execute(AppContext app, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		Long pageNum = getLongParam("Page");
		Long wflDocumentId = getLongParam("SPDocumentData");
		// A document ID is required; without it the request fails before any lookup.
		if (wflDocumentId == null)
			throw wrongParameterCountError();
		if (pageNum == null) {
			WorkflDocument wflDocument = getWorkflowDocument(wflDocumentId, true, app, conn);
			HttpResponse resp = new HttpResponse(wflDocument.getDocumentContent(), wflDocument.getDocumentName());
			this.resultMap.put("document-data", resp);
		} else {
			WorkflDocument wflDocument = getWorkflowDocument(wflDocumentId, true, app, conn);
			byte[] documentData = wflDocument.getDocumentContent();
			int pageIndex = pageNum.intValue();
			if (!StringUtils.hasContent(documentData)) {
				throw new ErrorCodeException("Cannot render PDF document page number " + pageIndex + ". The document is not a PDF document.", 400);
			} else {
				String scale = getParameter(new String[] { "scale" });
				// A blank scale defaults to 1.0f, which Float.parseFloat accepts including the f
				// suffix.
				if (StringUtils.isBlank(scale))
					scale = "1.0f";
				float zoomFactor = Float.parseFloat(scale);
				try {
					PdfRenderer renderer = new PdfRenderer(documentData);
					BufferedImage image = renderer.renderPage(pageIndex, zoomFactor);
					renderer.close();
					byte[] bytes = ImageUtils.encodeJpeg(image);
					// Example: document report.pdf at page 2 gives report.pdf.page2.jpg.
					String mediaFileName = wflDocument.getDocumentName() + ".page" + pageIndex + ".jpg";
					HttpResponse resp = new HttpResponse(bytes, mediaFileName);
					this.resultMap.put("page-data", resp);
				} catch (Exception ex) {
					// Any rendering or encoding failure, including a bad page index, is reported
					// as 400 with the cause attached.
					throw new ErrorCodeException("Could not render PDF document page number " + pageIndex + ": " + ex.getMessage(), 400, ex);
				}
			}
		}
	}

	@Override
	protected void update(AppContext app, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void delete(AppContext app, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}
}
