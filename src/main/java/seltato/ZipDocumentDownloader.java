/*
 * Returns a workflow document for download, either as its own content and name or as a zip holding
 * the document plus its invalidation note. The zip path is taken only for locked documents, and
 * only when the current org's workflow configuration enables invalidateDownloadNoteWithSingleFile
 * and disables invalidateEntryInPdf. isInvalidateDownloadEnabled reads a per-role flag from the
 * same configuration.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class ZipDocumentDownloader implements DocumentDownloader {

    @Injectable
    private AppContext context;
    @Injectable
    private Connection connection;
    @Injectable
    private AnnotationSettingsBuilder configService;
    @Injectable
    private AbstractServerSession session;

    @Override
    public HttpResponse download(final WorkflDocument workflDocument) throws StatusException, SQLException, ErrorCodeException {
        final WorkflowConf config = configService.getWorkflowConf(session.getCurrentOrgId());
        // A null lock flag counts as unlocked, and a missing configuration always serves the plain
        // document.
        if (Boolean.TRUE.equals(workflDocument.getLocked()) && config != null && config.isEnabled("invalidateDownloadNoteWithSingleFile") && !config.isEnabled("invalidateEntryInPdf")) {
            final Map<DocumentEntry, Long> mapOfEntries = new HashMap<>();
            // The document entry carries its id, while the note entry below carries null, so the
            // counter bookkeeping in createZipArchive skips the note.
            mapOfEntries.put(new DocumentEntry(workflDocument.getDocumentContent(), workflDocument.getDocumentName(), ArchiveEntryType.DOCUMENT), workflDocument.getId());
            final WorkflRevsnDoc revsnDoc = new RevisionDocDao(context, null).findInvalidationNote(workflDocument.getId(), connection);
            mapOfEntries.put(new DocumentEntry(revsnDoc.getDocumentContent(), revsnDoc.getDocumentName(), null), null);
            final byte[] archive;
            try {
                archive = createZipArchive(mapOfEntries, true);
            } catch (IOException e) {
                throw new StatusException("Error creating zip archive", e);
            }
            // For a document named contract.pdf the archive is named
            // contract.pdf-invalidated-archive.zip.
            final String zipName = workflDocument.getDocumentName() + "-invalidated-archive.zip";
            return new HttpResponse(archive, zipName);
        } else {
            return new HttpResponse(workflDocument.getDocumentContent(), workflDocument.getDocumentName());
        }
    }

    /**
     * Creates a zip archive of the given documents.

     * @param documents The map with document content and documentId, documents has to be unique
     * @return The archive
     * @throws StatusException if an exception occurred
     * @throws IOException
     */
    private final byte[] createZipArchive(Map<DocumentEntry, Long> documents, boolean isDownload) throws StatusException, IOException {
        // DocumentEntry overrides neither equals nor hashCode, so keys are distinct by identity.
        // HashMap iteration may also yield the note before the document.
        Logger.logInfo("Creating a zip archive containing " + documents.size() + " documents.");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ZipOutputStream zipOut = new ZipOutputStream(out);
        final Map<Long, Integer> uniqueDocumentIds = new HashMap<>();
        final Set<String> entryNames = new HashSet<>();
        for (Map.Entry<DocumentEntry, Long> documentToAdd : documents.entrySet()) {
            Integer alreadyIncrementedCounter = null;
            // A counter already returned for the same document id is passed back to addZipEntry.
            // entryNames is shared across all entries, so addZipEntry can see the names already
            // used.
            if (documentToAdd.getValue() != null && uniqueDocumentIds.get(documentToAdd.getValue()) != null) {
                alreadyIncrementedCounter = uniqueDocumentIds.get(documentToAdd.getValue());
            }
            final Integer lastIncrementedCounter =
                    PortfolioZipBuilder.addZipEntry(zipOut, documentToAdd.getKey().getName(), documentToAdd.getKey().getContent(), alreadyIncrementedCounter, entryNames, isDownload);
            // The returned counter is stored only when it differs from the one already kept for
            // this document id.
            if (documentToAdd.getValue() != null && !(Objects.equals(uniqueDocumentIds.get(documentToAdd.getValue()), lastIncrementedCounter))) {
                // documentId needs to be added
                uniqueDocumentIds.put(documentToAdd.getValue(), lastIncrementedCounter);
            }
        }
        // finish writes the zip's central directory, so reading the buffer before it would give an
        // incomplete archive.
        zipOut.flush();
        zipOut.finish();
        zipOut.close();
        final byte[] result = out.toByteArray();
        out.close();
        return result;
    }

    @Override
    public boolean isInvalidateDownloadEnabled(PortfolioZipBuilder.PortfolioRole portfolioRole) throws ErrorCodeException {
        // The role's constant name is lowercased, so a constant named SIGNER would read
        // invalidateDownloadDocuments_signer.
        final String key = "invalidateDownloadDocuments_" + portfolioRole.name().toLowerCase();
        final WorkflowConf config = configService.getWorkflowConf(session.getCurrentOrgId());
        return config != null && config.isEnabled(key);
    }

    /**
     * The type is stored but has no getter here, so createZipArchive uses only the name and
     * content.
     */
    static class DocumentEntry {

        public DocumentEntry(byte[] content, String name, ArchiveEntryType type) {
            this.content = content;
            this.name = name;
            this.type = type;
        }

        private final byte[] content;
        private final String name;
        private final ArchiveEntryType type;

        public byte[] getContent() {
            return content;
        }
        public String getName() {
            return name;
        }

    }

}
