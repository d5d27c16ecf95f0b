/*
 * Request-scoped template service. Each query builds a CntngntTemplate used as a criteria example
 * and passes it to an inherited AbstractCrudService method: findMatching reads, countMatching
 * counts, countBetween updates matching rows through replaceBo, and count deletes them through
 * deleteBoCount. The save variants first count rows that match a key (id and org, user type with
 * runtime and pay type, or name with one-time payment). Exactly one match gives an update with
 * descriptive columns excluded; any other count gives an insert.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class CntngntTemplateServiceImpl extends AbstractCrudService<CntngntTemplate> implements CntngntTemplateService {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<CntngntTemplate> getDao() {
        return BusinessLogicRegistry.getInstance(CntngntTemplateDao.class);
    }

    @Override
    protected CntngntTemplate newEntity() {
        return new CntngntTemplate();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Example: a template with id 7 and org 3 matching exactly one row is updated in place; with a
     * null id, or with 0 or 2 matches, the template is inserted instead.
     */
    @Override
    public void save(@NotNull CntngntTemplate template) throws DaoException {
        CntngntTemplate example = new CntngntTemplate();
        example.setOrgId(template.getOrgId());
        example.setId(template.getId());

        if (template.getId() != null && countMatching(example) == 1) {
            // update
            template.excludeFields(
                    "cntngntUserTypeId",
                    "titleGerman",
                    "titleEnglish",
                    "descriptionGerman",
                    "descriptionEnglish",
                    "orderby",
                    "setupFeeAmount",
                    "parentTemplate"
            );
            countBetween(example, template);
        } else {
            // insert
            super.save(template);
        }
    }

    @NotNull
    @Override
    public List<CntngntTemplate> findByOrgId(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "Cant get templates as orgId is null");
        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        return findMatching(criteria);
    }

    @Override
    public long countByUserTypeId(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cant get count of templates as cntngntUserTypeId is null");
        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setCntngntUserTypeId(cntngntUserTypeId);
        return countMatching(criteria);
    }

    @Nullable
    @Override
    public CntngntTemplate findByIdAndOrgId(@NotNull Long id, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(id, "Cant get templates as is is null");
        Objects.requireNonNull(orgId, "Can't get templates as orgId is null");

        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setId(id);
        // update(criteria) yields the single template matching id and org, or null, as the
        // @Nullable return allows.
        return update(criteria);
    }

    @Override
    public void deleteByIdAndOrgId(@NotNull Long id, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(id, "Cant delete templates as is is null");
        Objects.requireNonNull(orgId, "Can't delete templates as orgId is null");

        // Count the templates that have the provided template as parent to check if we can delete it
        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setParentTemplate(id);
        // A template counts as in use when any template of the same organisation names it as
        // parentTemplate.
        long childCount = countMatching(criteria);
        if (childCount > 0) {
            throw new DaoException("Can't delete template with id " + id
                    + " because it's the parent of another template. Please delete this first or remove the parent assignment.");
        }

        // Delete the template with the provided id
        criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setId(id);
        // count deletes through deleteBoCount and returns how many rows were removed.
        long result = count(criteria);
        // This check runs after the delete call, so a count other than 1 is reported once
        // deleteBoCount has already run.
        if (result != 1) {
            throw new DaoException(
                            "Can't delete template with id " + id + " because it would delete " + result + " rows.");
        }
    }

    @Nullable
    @Override
    public CntngntTemplate findByNameAndOrgId(@NotNull String name, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(name, "Cant get templates by name as name is null");
        Objects.requireNonNull(orgId, "Can't get templates by name as orgId is null");

        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setName(name);
        // The match is on organisation and name together, so the same name can exist in other
        // organisations.
        return update(criteria);
    }

    @Override
    public List<CntngntTemplate> findByUserTypeAndOrgId(@NotNull Long cntngntUserTypeId, @NotNull Long orgId)
            throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cant get templates for user type as cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't get templates for orgId as orgId is null");

        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setCntngntUserTypeId(cntngntUserTypeId);
        return findMatching(criteria);
    }

    @Override
    public List<CntngntTemplate> findActiveByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId)
            throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cant get templates for user type as cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't get templates for orgId as orgId is null");

        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setCntngntUserTypeId(cntngntUserTypeId);
        // Active here means not deactivated and paid through STRIPE_SUBSCRIPTION.
        criteria.setDeactivated(Boolean.FALSE);
        criteria.setCntngntPayTypeId(CntngntPayTypeDao.STRIPE_SUBSCRIPTION);
        return findMatching(criteria);
    }

    @NotNull
    @Override
    public List<CntngntTemplate> findInactiveByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId)
            throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cant get templates for user type as cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't get templates for orgId as orgId is null");

        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        criteria.setCntngntUserTypeId(cntngntUserTypeId);
        // This query also requires deactivated to be FALSE; it differs from findActiveByUserType
        // only in requiring the INVOICE_SUBSCRIPTION pay type.
        criteria.setDeactivated(Boolean.FALSE);
        criteria.setCntngntPayTypeId(CntngntPayTypeDao.INVOICE_SUBSCRIPTION);
        return findMatching(criteria);
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Cant delete templates for orgID as orgID is null");
        CntngntTemplate criteria = new CntngntTemplate();
        criteria.setOrgId(orgId);
        try {
            // Deletes every template of the organisation and returns the number of rows removed; a
            // DaoException is wrapped in StatusException.
            return count(criteria);
        } catch (DaoException ex) {
            throw new StatusException("Can't delete CntngntTemplate for orgId " + orgId, ex);
        }
    }

    @Override
    public void saveOrUpdate(@NotNull CntngntTemplate template) throws DaoException {
        // The key has no organisation or id, so a match on user type, runtime and pay type in any
        // organisation counts toward the single-match test.
        CntngntTemplate example = new CntngntTemplate();
        example.setCntngntUserTypeId(template.getCntngntUserTypeId());
        example.setRuntime(template.getRuntime());
        example.setCntngntPayTypeId(template.getCntngntPayTypeId());

        long count = countMatching(example);
        if (count == 1) {
            // update
            template.excludeFields(
                    "cntngntUserTypeId",
                    "titleGerman",
                    "titleEnglish",
                    "descriptionGerman",
                    "descriptionEnglish",
                    "orderby"
            );
            // The example is the where-clause, so the one matching row gets the template's values
            // except the excluded fields.
            countBetween(example, template);
            Logger.logInfo("Updated " + template);
        } else {
            // insert
            super.save(template);
            Logger.logInfo("Created " + template);
        }
    }

    @Override
    public void saveOrUpdateByName(@NotNull CntngntTemplate template) throws DaoException {
        CntngntTemplate example = new CntngntTemplate();
        example.setName(template.getName());
        // The pay type is fixed to ONE_TIME_PAYMENT whatever the template carries, so only
        // one-time-payment templates with this name are matched.
        example.setCntngntPayTypeId(CntngntPayTypeDao.ONE_TIME_PAYMENT);

        long count = countMatching(example);
        if (count == 1) {
            // update
            template.excludeFields(
                    "cntngntUserTypeId",
                    "titleGerman",
                    "titleEnglish",
                    "descriptionGerman",
                    "descriptionEnglish",
                    "orderby"
            );
            countBetween(example, template);
            Logger.logInfo("Updated " + template);
        } else {
            // insert
            super.save(template);
            Logger.logInfo("Created " + template);
        }
    }
}
