/*
 * Builds preview bytes for a portal document and stores them on it, using a session cache keyed by
 * document id. createPreview asks the cache first and only calls renderPreview on a miss.
 * renderPreview loads the content and picks how to render it: PDF content becomes its first page,
 * ico and svg pass through unchanged, and other images become thumbnails. Failures and unsupported
 * types yield an empty array.
 */
package seltato;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class DocumentPreviewCreator {
	@Injectable
	private DocumentStorageService contentRepository;

	@Injectable
	private SecSignSession previewCache;

	public void createPreview(@NotNull PortalDocument document) {
		Objects.requireNonNull(document, "Cannot create preview for document. Document is null.");
		Objects.requireNonNull(document.getId(), "Cannot create preview for document. Document id is null.");
		CacheManager cacheManager = CacheManager.getInstance();
		Cache<Long, byte[]> previewCacheInstance = cacheManager.getOrCreateSessionCache(this.previewCache, Long.class, byte[].class);
		byte[] content = previewCacheInstance.getOrCompute(document.getId(), () -> {
			try {
				return nullToEmpty(renderPreview(document));
			} catch (IOException | SQLException | ErrorCodeException | ParseException | PdfException e) {
				// Errors are logged and turned into an empty array instead of being thrown, so
				// getOrCompute gets a value for this id.
				Logger.logWarning("Cannot create document preview: " + e.getMessage());
				return new byte[0];
			}
		});
		document.setContent(content);
	}

	private byte[] renderPreview(@NotNull PortalDocument document) throws IOException, SQLException, ErrorCodeException, ParseException, PdfException {
		// Only create preview for PDFs or images.
		if (! (
				PathUtils.endsWithAnySuffix(document.getName(), ".pdf") ||
				MimeTypes.isImage(document.getName()))) {
			// The null is turned into an empty array by nullToEmpty in createPreview.
			return null;
		}
		HttpResponse response = this.contentRepository.loadDocumentContent(document);
		// The PDF test looks at the loaded bytes, not the name, so a file named ".pdf" without PDF
		// content goes to the later branches.
		if (StringUtils.isPdf(response.getContent())) {
			// Preview of a PDF is rendered from its first page.
			return ImageUtils.toBytes(new AbstractJsonObject(response.getContent()).renderPage(0, 300));
		} else if (PathUtils.endsWithAnySuffix(document.getName(), ".ico",  ".svg")) {
			// Cannot create preview from ico or svg, rendered as is.
			return response.getContent();
		} else {
			// Image preview with a size of 300.
			return ImageUtils.toBytes(Base64Encoder.createThumbnail(response.getContent(), 300));
		}
	}

	private static byte[] nullToEmpty(byte[] bytes) {
		return bytes != null ? bytes : new byte[0];
	}
}
