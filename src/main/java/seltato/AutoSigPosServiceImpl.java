/*
 * Request-scoped CRUD service for AutoSigPos rows. Every read and write goes through the inherited
 * AbstractCrudService methods, using the injected connection and the DAO the registry returns for
 * AutoSigPosService2. Listing filters by organisation id, saving updates the row that has the
 * given id, and deleting removes every row whose autosigposid is in the given set.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class AutoSigPosServiceImpl extends AbstractCrudService<AutoSigPos> implements AutoSigPosService {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<AutoSigPos> getDao() {
        return BusinessLogicRegistry.getInstance(AutoSigPosService2.class);
    }

    @Override
    protected AutoSigPos newEntity() {
        return new AutoSigPos();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @NotNull
    @Override
    public List<AutoSigPos> getAutoSigPositions(Long orgId) throws DaoException {
        AutoSigPos criteria = new AutoSigPos();
        criteria.setOrgId(orgId);
        // The sort clause puts rows with the highest priorityindex first.
        criteria.setSortClause("priorityindex DESC");
        return findMatching(criteria);
    }

    @Override
    public void saveAutoSigPos(Long autoSigPosId, AutoSigPos autoSigPos, boolean isGroupOwner) throws DaoException {
        AutoSigPos criteria = new AutoSigPos();
        criteria.setId(autoSigPosId);

        // A blank signer name only clears the signer data for callers who are not group owner: the
        // three signer columns are marked excluded and first and last name are nulled on the
        // passed object.
        if (StringUtils.isBlank(autoSigPos.getSignerName()) && !isGroupOwner) {
            autoSigPos.excludeFields("signername");
            autoSigPos.excludeFields("signerFirstname");
            autoSigPos.excludeFields("signerLastname");

            autoSigPos.setSignerFirstname(null);
            autoSigPos.setSignerLastname(null);
        }
        // countBetween runs the DAO's replaceBo, which writes autoSigPos onto the rows matching
        // the id criteria; the returned row count is discarded.
        countBetween(criteria, autoSigPos);
    }

    @Override
    public void deleteAutoSigPos(Set<Long> autoSigPosIDs) throws ErrorCodeException, DaoException {
        AutoSigPos criteria = new AutoSigPos();
        try {
            criteria.addInCondition("autosigposid", 12, autoSigPosIDs);
        } catch (BoException e) {
            // A BoException raised while building the IN condition is rethrown as
            // ErrorCodeException.
            throw new ErrorCodeException("Cannot set pattern IN condition for autoSigPosID: " + e.getMessage(), e);
        }
        // count calls the DAO's deleteBoCount, so every row matching the IN condition is deleted;
        // the count of deleted rows is not returned.
        count(criteria);
    }
}
