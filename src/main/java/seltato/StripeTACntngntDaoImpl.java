/*
 * Persists StripeTACntngnt rows, each linked to a StripeTA through its StripeTA id, on top of the
 * inherited CRUD calls. Every query builds a blank entity, sets only the fields to match on, and
 * hands it to findMatching, delete or update. insertFromTemplate fills one row from a
 * CntngntTemplate. findByStripeTaId and deleteByStripeTaId treat more than one row per StripeTA id
 * as an error. DaoException is rewrapped as ErrorCodeException with code 500, except in the
 * per-organization delete, which raises StatusException.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeTACntngnt;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class StripeTACntngntDaoImpl extends AbstractCrudService<StripeTACntngnt> implements StripeTACntngntDao {

    /**
     * Injected connection, handed to the base class through getConnection.
     */
    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<StripeTACntngnt> getDao() {
        // The business-logic instance is fetched from the registry by class each time getDao is
        // called.
        return BusinessLogicRegistry.getInstance(StripeTaCntngntDao.class);
    }

    @Override
    protected StripeTACntngnt newEntity() {
        return new StripeTACntngnt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Insert a StripeTAcontingnt object using the given Template Values
     * @param template cntngnt template
     * @param stripeTAId StripeTA id to use to link the cntngnt to
     * @throws ErrorCodeException if cant insert
     */
    @Override
    public void insertFromTemplate(@NotNull CntngntTemplate template, @NotNull Long stripeTAId) throws ErrorCodeException {
        StripeTACntngnt cntngnt = new StripeTACntngnt();
        // The template's plain-named values go into the entity's Id-suffixed fields, for example
        // getSimpleSig into setSimpleSigId.
        cntngnt.setOrgId(template.getOrgId());
        cntngnt.setName(template.getName());
        cntngnt.setSimpleSigId(template.getSimpleSig());
        cntngnt.setAdvancedSigId(template.getAdvancedSig());
        cntngnt.setAdvancedSealId(template.getAdvancedSeal());
        cntngnt.setQualifiedSigId(template.getQualifiedSig());
        cntngnt.setQualifiedSealId(template.getQualifiedSeal());
        cntngnt.setSimpleRmtSigId(template.getSimpleRmtSig());
        cntngnt.setAdvancedRmtSigId(template.getAdvancedRmtSig());
        cntngnt.setQualifiedRmtSigId(template.getQualifiedRmtSig());
        cntngnt.setQualifiedRmtSealId(template.getQualifiedRmtSeal());
        cntngnt.setIdentificationId(template.getIdentification());
        cntngnt.setFulfilledToUserId(template.getFulfilledToUser());
        cntngnt.setSmsId(template.getSms());
        // From here the template's Ul-prefixed values fill the entity's plain-named fields, for
        // example getUlSimpleSig into setSimpleSig; when a field is added, both groups must be
        // kept paired this way.
        cntngnt.setSimpleSig(template.getUlSimpleSig());
        cntngnt.setAdvancedSig(template.getUlAdvancedSig());
        cntngnt.setAdvancedSeal(template.getUlAdvancedSeal());
        cntngnt.setQualifiedSig(template.getUlQualifiedSig());
        cntngnt.setQualifiedSeal(template.getUlQualifiedSeal());
        cntngnt.setSimpleRmtSig(template.getUlSimpleRmtSig());
        cntngnt.setAdvancedRmtSig(template.getUlAdvancedRmtSig());
        cntngnt.setQualifiedRmtSig(template.getUlQualifiedRmtSig());
        cntngnt.setQualifiedRmtSeal(template.getUlQualifiedRmtSeal());
        cntngnt.setIdentification(template.getUlIdentification());
        cntngnt.setFulfilledToUser(template.getUlFulfilledToUser());
        cntngnt.setSms(template.getUlSms());
        // Titles and price are copied one to one.
        cntngnt.setTitleEnglish(template.getTitleEnglish());
        cntngnt.setTitleGerman(template.getTitleGerman());
        cntngnt.setPriceAmount(template.getPriceAmount());
        cntngnt.setPriceCurrency(template.getPriceCurrency());

        // The link comes from the argument, not the template, and is the value that
        // findByStripeTaId and deleteByStripeTaId match on.
        cntngnt.setStripeTAId(stripeTAId);
        try {
            // A DaoException from save becomes an ErrorCodeException with code 500 that keeps the
            // cause.
            save(cntngnt);
        } catch (DaoException e) {
            throw new ErrorCodeException("Can't insert StripeTACntngnt", 500, e);
        }
    }

    /**
     * Get the StripeTAcontingnt object from the db using the given StripeTA Id
     * @param stripeTaId stripeTA id to get the connected contingnt
     * @throws ErrorCodeException if cant get
     */
    @Override
    @Nullable
    public StripeTACntngnt findByStripeTaId(@NotNull Long stripeTaId) throws ErrorCodeException {
        // The match pattern carries only the StripeTA id.
        StripeTACntngnt cntngnt = new StripeTACntngnt();
        cntngnt.setStripeTAId(stripeTaId);
        try {
            List<StripeTACntngnt> matching = findMatching(cntngnt);
            // Exactly one row is returned. No rows falls through to the null return. Two or more
            // rows are logged and rejected.
            if (matching.size() == 1) {
                return matching.get(0);
            }
            if (matching.size() > 1) {
                Logger.logError("There are more than one StripeTACntngnt for the stripeTAId " + stripeTaId + " which is currently not supported.");
                // This ErrorCodeException has no cause, because the failure is the row count and
                // not a DAO error.
                throw new ErrorCodeException("Can't get StripeTACntngnt", 500);
            }
        } catch (DaoException e) {
            throw new ErrorCodeException("Can't get StripeTACntngnt", 500, e);
        }
        // Reached only when findMatching returned an empty list.
        return null;
    }

    /**
     * Deletes the StripeTAcontingnt object from the db  using the given StripeTA Id
     * @param stripeTaId stripeTA id to get the connected contingnt
     * @throws ErrorCodeException if cant delete
     */
    @Override
    public void deleteByStripeTaId(@NotNull Long stripeTaId) throws ErrorCodeException {
        StripeTACntngnt cntngnt = new StripeTACntngnt();
        cntngnt.setStripeTAId(stripeTaId);
        try {
            // delete reports how many rows it removed. Zero and one are both normal and are only
            // logged at verbose level.
            long deleted = delete(cntngnt);
            if (deleted == 1) {
                Logger.logVerbose("Delete 1 StripeTACntngnt object for stripeTAId " + stripeTaId);
            } else if (deleted == 0) {
                Logger.logVerbose("No StripeTACntngnt objects assiged for stripeTAId " + stripeTaId);
            } else {
                // A count of two or more is reported with the actual number in the message.
                throw new ErrorCodeException("Delete Count of " + deleted + " of StripeTACntngnt object for stripeTAId " + stripeTaId + " is unexcepted", 500);
            }
        } catch (DaoException e) {
            throw new ErrorCodeException("Can't delete StripeTACntngnt", 500, e);
        }
    }

    @Override
    public void updateById(@NotNull Long id, @NotNull String ulName) throws ErrorCodeException {
        // Only id is checked here; a null ulName reaches the update unchecked.
        Objects.requireNonNull(id, "can't update StripeTACntngnt because the id is null");
        // Two patterns are built: this one holds the new value, only UlName, and cntngnt2 selects
        // the row by id alone. update takes the selector first and the values second.
        StripeTACntngnt cntngnt = new StripeTACntngnt();
        cntngnt.setUlName(ulName);
        StripeTACntngnt cntngnt2 = new StripeTACntngnt();
        cntngnt2.setId(id);
        try {
            long cnt = update(cntngnt2, cntngnt);
            // Any count other than one fails, for example 0 when no row has that id.
            if (cnt != 1){
                throw new ErrorCodeException("Updating StripeTACntngnt for id " + id + " has a count of " + cnt);
            }
        } catch (DaoException e) {
            throw new ErrorCodeException("Can't update StripeTACntngnt", 500, e);
        }
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        // Only orgId is set, so every StripeTACntngnt row of the organization is deleted and the
        // number removed is returned.
        StripeTACntngnt f = new StripeTACntngnt();
        f.setOrgId(orgId);
        try {
            return delete(f);
        } catch (DaoException e) {
            throw new StatusException("Can't delete StripeTACntngnts for orgId " + orgId, e);
        }
    }
}
