/*
 * Contract for template lookups and writes, extending EntityDao, with the tenant given by an
 * organisation id. Templates are found by organisation, user type, id or name, and callers can
 * count, delete, save, or save-or-update them.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;

public interface CntngntTemplateService extends EntityDao<CntngntTemplate> {

    @NotNull
    List<CntngntTemplate> findByOrgId(@NotNull Long orgId) throws DaoException;

    /**
     * The count spans all organisations, because the user type id is the only filter.
     */
    long countByUserTypeId(@NotNull Long cntngntUserTypeId) throws DaoException;

    /**
     * Null means no template has this id in this organisation.
     */
    @Nullable
    CntngntTemplate findByIdAndOrgId(@NotNull Long id, @NotNull Long orgId) throws DaoException;

    void deleteByIdAndOrgId(@NotNull Long id, @NotNull Long orgId) throws DaoException;

    @Nullable
    CntngntTemplate findByNameAndOrgId(@NotNull String name, @NotNull Long orgId) throws DaoException;

    @NotNull
    List<CntngntTemplate> findByUserTypeAndOrgId(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException;

    @NotNull
    List<CntngntTemplate> findActiveByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException;

    @NotNull
    List<CntngntTemplate> findInactiveByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException;

    /**
     * Failures surface as StatusException, not DaoException.
     */
    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

    void saveOrUpdate(@NotNull CntngntTemplate template) throws DaoException;

    /**
     * Unlike saveOrUpdate, an existing template is matched by its name.
     */
    void saveOrUpdateByName(@NotNull CntngntTemplate template) throws DaoException;

    void save(@NotNull CntngntTemplate template) throws DaoException;
}
