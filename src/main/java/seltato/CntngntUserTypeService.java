/*
 * Contract for user types of an organisation, which pair titles and ordering with a set of user
 * group names. Two default methods delegate to the session registry: one resolves a template's
 * user type by name, the other assigns a user type to a SecSign ID.
 */
package seltato;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.SecSignID;

public interface CntngntUserTypeService extends EntityDao<CntngntUserType> {

    @NotNull
    List<CntngntUserType> findByOrgId(@NotNull Long orgId) throws DaoException;

    void save(@NotNull String name,
              @NotNull String title,
              @NotNull String title2,
              @NotNull Long orderBy,
              @NotNull List<String> userGroups,
              @NotNull Long orgId) throws DaoException;

    @NotNull
    CntngntUserType findByNameAndOrgId(@NotNull String name, @NotNull Long orgId) throws DaoException;

    void deleteByNameAndOrgId(@NotNull String name, @NotNull Long orgId) throws DaoException, ErrorCodeException;

    /**
     * Picks one id out of several user type ids, preferring one that carries the tenant
     * administrator group.
     */
    @NotNull
    Long selectUserTypeId(@NotNull List<Long> cntngntUserTypeId) throws DaoException;

    boolean isTenantAdmin(@NotNull Long cntngntUserTypeId) throws DaoException;

    /**
     * Turns id-to-count entries into title-to-count entries.
     */
    @NotNull
    Map<String, Integer> toNameMap(@NotNull Map<Long, Integer> input, boolean getGermanTitle) throws DaoException;

    @NotNull
    CntngntUserType findById7(@NotNull Long id) throws DaoException;

    /**
     * The user type of the template with the given name in the organisation.
     */
    @NotNull
    default CntngntUserType getUserTypeForTemplate(@NotNull String templateName, @NotNull Long orgId) throws DaoException {
        // A template missing from this organisation is reported as DaoException, not as null.
        CntngntTemplate template = SecPkiSessionRegistry.getInstance().getCntngntTemplateService().findByNameAndOrgId(templateName, orgId);
        if (template == null) {
            throw new DaoException("Can't find template " + templateName + " in org " + orgId);
        }
        // findById7 throws DaoException when no user type has this id, so no null is returned.
        return findById7(template.getCntngntUserTypeId());
    }

    long deleteByOrgId(@NotNull Long orgId) throws StatusException;

    /**
     * Gives the SecSign ID the user type; with setRights the user groups of the type are changed too.
     */
    default void updateUserType(@NotNull SecSignID secSignId, Long cntngntUserTypeId, boolean setRights) throws ErrorCodeException {
        SecPkiSessionRegistry.getInstance().getContingentUserTypeManager().setUserType(secSignId, cntngntUserTypeId, setRights);
    }

    @NotNull
    Map<Long, String> getNameMapByOrgId(@NotNull Long orgId, boolean useGerman, boolean includeTenantAdmin) throws DaoException;
}
