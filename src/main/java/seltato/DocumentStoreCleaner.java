/*
 * Deletes the stored signature files of documents on a background task executor, so callers return
 * before any file is removed. For each document, the hash, text and location paths are deleted
 * when they are not empty.
 */
package seltato;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes the files of documents from the document store.
 */
public final class DocumentStoreCleaner
{

    public static void deleteDocuments(Collection<? extends WorkflDocumentView> documents) throws ErrorCodeException
    {
        if (CollectionUtils.isNullOrEmpty(documents))
        {
            return;
        }
        // A null or empty collection schedules nothing. Otherwise the collection is iterated later
        // on the executor thread, not during this call.
        SecPkiSessionRegistry.getInstance().getTaskExecutor().execute(() -> deleteDocumentFiles(documents));
    }

    private static void deleteDocumentFiles(@NotNull Collection<? extends WorkflDocumentView> documents)
    {
        for (WorkflDocumentView document : documents)
        {
            deleteFile(document.getSignatureHash());
            deleteFile(document.getSignatureText());
            deleteFile(document.getSignatureLocation());
        }
    }

    private static void deleteFile(String filename)
    {
        if (StringUtils.isEmpty(filename))
        {
            return;
        }
        Logger.logInfo("Delete " + filename + " in document store.");
        new File(filename).delete();
    }

    public static void deleteDocument(WorkflDocumentView document) throws ErrorCodeException
    {
        deleteDocuments(Collections.singletonList(document));
    }

}
