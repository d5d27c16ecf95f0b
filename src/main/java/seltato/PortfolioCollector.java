/*
 * Groups workflow portfolio steps into WorkflowCollection sessions and indexes them two ways: by
 * session id, and by a key built from the portfolio id and step id. addPortfolio either reuses the
 * collection already mapped for that pair, or filters the pair against several rejection checks
 * and then places it into a fitting existing collection or a new one. In both cases it stamps the
 * collection's session id on the portfolio. The workflow configuration is fetched once, on first
 * need, and kept for later calls. removePortfolio leaves the mappings in place and only marks the
 * pair as signed inside its collection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioCollector {

    /**
     * Loaded lazily from the organisation of the first portfolio that needs it, then reused for
     * every later call on this collector.
     */
    private WorkflowConf workflowConf;
    /**
     * Holds each collection once, keyed by its session id.
     */
    private Map<String, WorkflowCollection> collectionsById = new HashMap<>();
    /**
     * Holds one entry per added portfolio and step pair, so several keys can point to the same
     * collection.
     */
    private Map<KeyValuePair<Long, Long>, WorkflowCollection> collectionsByKey = new HashMap<>();

    public void addPortfolio(WorkflPortfolio portfolio, WorkflPfStep workflowStep, AppContext dcap, Connection conn) throws ErrorCodeException, StatusException, SQLException {
        // Null inputs are ignored silently, without logging.
        if (portfolio == null || workflowStep == null) {
            return;
        }

        // A pair that was already collected only gets its collection id set again, so repeated
        // calls never add it twice.
        WorkflowCollection existingEntry = this.findByIds(portfolio.getId(), workflowStep.getId());
        if (existingEntry != null) {
            portfolio.setCollectionId(existingEntry.getSessionId());
        } else {
            if (WorkflPfStatusDao.isTerminated(portfolio.getStatus())) {
                Logger.logWarning("Cannot add workflow portfolio to collection. The workflow portfolio is already in state finished or ended (" +
                                  WorkflPfStatusDao.describeStatus(portfolio.getStatus()) + ").");
                return;
            }

            if (SoapRequestUtils.isExactlyTrue(workflowStep.getProcessed())) {
                Logger.logWarning("Cannot add workflow portfolio to collection. The workflow portfolio step was already processed.");
                return;
            }

            WflActionOptionRepository actionOptionRepository = new WflActionOptionRepository(dcap, null);
            // Access-protected and signature-approval action sets are skipped silently, unlike the
            // other rejections, which log a warning.
            if (actionOptionRepository.hasAccessProtection(workflowStep.getActionSetId(), conn)) {
                return;
            }

            if (actionOptionRepository.hasSigApprovalRequirement(workflowStep.getActionSetId(), conn)) {
                return;
            }

            if (workflowConf == null) {
                workflowConf = SecPkiSessionRegistry.getInstance().getWorkflowConfCache().getConf(portfolio.getOrgId());
            }

            Long actionId;
            Set<?> docIds;
            try {
                if (actionOptionRepository.hasMultipleOptions(workflowStep.getActionSetId(), conn)) {
                    Logger.logWarning("Cannot add workflow portfolio to collection. The workflow portfolio step contains more than one alternative action option.");
                    return;
                }

                actionId = actionOptionRepository.getActionTypeId(workflowStep.getActionSetId(), conn);

                // Checked failures from these lookups reach the caller as ErrorCodeException, even
                // though the method also declares StatusException and SQLException.
                docIds = PortfolioZipBuilder.collectDocumentIds(portfolio, workflowStep.getId(), dcap, conn);
            } catch (StatusException | SQLException e) {
                throw new ErrorCodeException(e.getMessage(), e);
            }

            // Reuse an existing collection for the same action that can still take the documents
            WorkflowCollection collection = collectionsById.values().stream()
                    .filter(entry -> entry.canAdd(portfolio, workflowStep, actionId))
                    .filter(WorkflowCollection::hasRoom)
                    .filter(WorkflowCollection::isComplete)
                    .filter(entry -> !entry.wouldOverflow(docIds.size()))
                    .findAny()
                    .orElse(null);

            // A new collection is capped by the configured maximum and registered in both maps
            // before the entry is added.
            if (collection == null) {
                collection = new WorkflowCollection();
                collection.setMaxEntries(workflowConf.getSetting("max_number_of_workflows_in_collection"));
                collectionsById.put(collection.getSessionId(), collection);
                collectionsByKey.put(WorkflowCollection.keyFor(portfolio, workflowStep), collection);
            } else {
                // A reused collection is already in collectionsById, so only the new pair key
                // needs mapping.
                collectionsByKey.put(WorkflowCollection.keyFor(portfolio, workflowStep), collection);
            }

            // Records the pair with its document count, action id and portfolio name, then links
            // the portfolio to the collection.
            collection.addEntry(portfolio.getId(), workflowStep.getId(), docIds.size(), actionId, portfolio.getName());
            portfolio.setCollectionId(collection.getSessionId());
        }
    }

    @NotNull
    public Map<String, WorkflowCollection> getCollections() {
        // Read-only view backed by the live map, so it also shows collections added later.
        return Collections.unmodifiableMap(collectionsById);
    }

    public WorkflowCollection findByIds(Long ppId, Long stpId) {
        // Returns null when the pair was never added.
        return collectionsByKey.get(WorkflowCollection.keyOf(ppId, stpId));
    }

    public WorkflowCollection findById(String collectionId) {
        return collectionsById.get(collectionId);
    }

    public void removePortfolio(Long ppId, Long stpId) {
        WorkflowCollection col = findByIds(ppId, stpId);
        if (col == null) {
            return;
        }

        // The pair stays mapped, so findByIds still returns this collection after the pair is
        // marked signed.
        col.markSigned(ppId, stpId);
    }
}
