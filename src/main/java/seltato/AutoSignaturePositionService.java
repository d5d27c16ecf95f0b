package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;

/**
 * Manages automatic signature positions of an organization and builds the annotations that mark
 * them in a document.
 */
public interface AutoSignaturePositionService {

    /**
     * Find an AutoSigPos by ID.
     * 
     * @param id The ID.
     * @return The {@link AutoSigPos} matching the ID.
     * @throws DaoException If there was a problem with the database access.
     */
    @NotNull
    AutoSigPos findPosition(@NotNull final Long id) throws DaoException;
    
    /**
     * Fills a map of URL parameters depending on the provided {@link AutoSigPos}.<br>
     * If a {@link WorkflStepSigner} could be found for the workflow step, the workflowstepid parameter is set from it.
     * 
     * @param sigPos The {@link AutoSigPos} containing the template data.
     * @param urlParameters The {@link Map} of URL parameters to add the {@link AutoSigPos} data to. This map will be manipulated.
     * @param orgId The organization the call is made in.
     * @throws SQLException if there was a problem with the database access.
     * @throws ErrorCodeException if the template or workflowstep could not be found.
     */
    void fillParameters(@NotNull final AutoSigPos sigPos, @NotNull final Map<String, Object> urlParameters, @NotNull final Long orgId) throws SQLException, ErrorCodeException;
    
    /**
     * Lists the Field Positions in the organization with ID {@code orgId}, filtered by the status of their templates.
     * 
     * @param orgId The org id.
     * @return A {@code List} of the {@link AutoSigPos}.
     * @throws ErrorCodeException if the positions or the templates could not be read.
     */
    @NotNull
    List<AutoSigPos> listPositionsByOrg(@NotNull final Long orgId) throws ErrorCodeException;
    
    /**
     * Updates the {@link AutoSigPos} with ID {@code positionId} in the organization with the ID {@code orgId} with the data in {@code autoSigPos}.
     * 
     * @param positionId The ID of the {@link AutoSigPos} to be updated.
     * @param autoSigPos The {@link AutoSigPos} containing the changes that will be saved.
     * @param keepSignerName If {@code true} the signer name will not be changed.
     * @param orgId The organization ID.
     * @throws DaoException If there was a problem with the database access.
     * @throws ErrorCodeException if the assigned signer could not be found.
     */
    public void updatePosition(@NotNull final Long positionId, @NotNull final AutoSigPos autoSigPos, final boolean keepSignerName, @NotNull final Long orgId) throws DaoException, ErrorCodeException;
    
    /**
     * Sets descending sort orders in list order, so the first ID ends up with sort order size - 1
     * and the last with 0. An empty list is rejected.
     */
    void reorderPositions(@NotNull final List<Long> idList, @NotNull final Long orgId) throws ErrorCodeException, DaoException;
    
    /**
     * The search text is mandatory. A given signer name must belong to an existing signer in
     * orgId. The new position is appended after the existing ones.
     */
    void savePosition(@NotNull final AutoSigPos autoSigPos, @NotNull final Long orgId) throws ErrorCodeException, DaoException, StatusException;
    
    /**
     * Deletes all positions with the given IDs. An empty set is rejected.
     */
    void deletePositions(@NotNull final Set<Long> idSet) throws ErrorCodeException, DaoException;
    
    /**
     * Returns the {@link TextAnnotation}s created for the {@link AutoSigPos}s of the organization within a {@link PdfDocument2}.<br>
     * The results are stored in a session cache.<br>
     * The cache entry is defined by the IDs of the {@link PdfDocument2} and the organization ID.<br>
     * If the {@link PdfDocument2} has no ID, {@code headerColor} is used instead of the document IDs.
     * 
     * @param doc The {@link PdfDocument2} displayed in the current draft.
     * @param userId The id of the current user.
     * @param orgId The org id.
     * @param headerColor The hex code for the signature header color.
     * @param context The {@link WorkflowContext}.
     * @return  A {@link List} of {@link TextAnnotation}s used to indicate the available signature positions in a document.
     */
    List<TextAnnotation> findSignatures(PdfDocument2 doc, String headerColor, WorkflowContext context, Long userId, Long orgId);
    
    /**
     * Empties the session cache used by findSignatures. Every write method calls it.
     */
    void clearCache();
}
