package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * What follows when the content of a portfolio document is exchanged, and the export of a single
 * document as a portfolio archive.
 */
public class DocumentExchangeHandler {

    /**
     * Both fields are set by injection and stay null until then.
     */
    @Injectable
    private AppContext appContext;

    @Injectable
    private Connection connection;

    /**
     * Removes what refers to the old content of the document: the signature positions placed on
     * it, which need not fit the new content.
     *
     * @return the number of removed positions
     */
    public int updateReferences(WorkflPortfolio portfolio, WorkflDocument oldDocument, WorkflDocument newDocument)
            throws SQLException, StatusException {
        WflPfDocSigAnnotDao dao = new WflPfDocSigAnnotDao(appContext, null);
        List<WflPfDocSigAnnot> positions = dao.findByDocId(oldDocument.getId(), connection);
        // Positions are deleted one by one; a failure part way through leaves the rest in place.
        for (WflPfDocSigAnnot position : positions) {
            dao.deleteAnnot(position.getId(), connection);
        }
        return positions.size();
    }

    /** Marks the portfolio as changed now. */
    public void onDocumentChanged(WorkflPortfolio portfolio, Long documentId) throws SQLException, StatusException {
        // Only the id and the changed date are set. The document id is not used.
        WorkflPortfolio changed = new WorkflPortfolio();
        changed.setId(portfolio.getId());
        changed.setChangedDate(new Date());
        BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updatePortfolio(changed, connection);
    }

    /**
     * The document as a portfolio archive: a zip file with its content and, when it is signed, its
     * signature.
     */
    public byte[] export(WorkflDocument document) throws StatusException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip writes its central directory, so the bytes are read only after this
        // block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addEntry(zip, document.getContentName(), document.getContent(), "document");
            addEntry(zip, document.getSignatureName(), document.getSignature(), "signature");
        } catch (IOException e) {
            throw new StatusException("Cannot export the document with ID " + document.getId() + ": " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] data, String defaultName) throws IOException {
        // Missing content or a missing signature gives no entry, so the archive may even be empty.
        if (data != null) {
            // An empty name falls back to "document" or "signature". Two entries with the same
            // name raise an IOException, which is reported as a StatusException.
            zip.putNextEntry(new ZipEntry(StringUtils.isEmpty(name) ? defaultName : name));
            zip.write(data);
            zip.closeEntry();
        }
    }
}
