package seltato;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocument;

/**
 * The interface for document downloader.
 */
public interface DocumentDownloader {

    /**
     * Download a document.
     * @return The endpoint result: content and file name
     */
    HttpResponse download(WorkflDocument workflDocument) throws StatusException, SQLException, ErrorCodeException;

    /**
     * Tells whether invalidating downloaded documents is enabled for the given role.
     * @param portfolioRole The portfolio role to check
     * @return true if invalidating downloaded documents is enabled
     */
    boolean isInvalidateDownloadEnabled(PortfolioZipBuilder.PortfolioRole portfolioRole) throws ErrorCodeException;
}
