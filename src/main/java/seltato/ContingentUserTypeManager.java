/*
 * Keeps a user's type and the group memberships tied to that type in step, and reports per-type
 * user counts against limits. setUserType reads the current type and writes the new one. If asked,
 * it then calls assignUserContingent for the old type, which takes the user out of the groups
 * listed for that type with flag true, and removeUserContingent for the new type, which puts the
 * user into the groups listed for it with flag false. Group names come from the contingent service
 * and are turned into ids per org by the user group repository. The database work here runs on the
 * injected request connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.SecSignID;

/**
 * Manager service for user types and user contingents.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContingentUserTypeManager {
    @Injectable
    private Connection connection;
    @Injectable
    private UserGroupRepository userGroupRepository;
    @Injectable
    private CntngntUserGroupService contingentService;
    @Injectable
    private PaymentUserInfoDao userTypeService;
    @Injectable
    private TenantUserRestriDao restrictionService;
    @Injectable
    private CntngntUserTypeService templateService;

    public void deactivateContingentPackages(Long orgId)
            throws SQLException, StatusException, BoException, ErrorCodeException
    {
        Logger.logInfo("Running DeactivateUserContingentPackagesSchedule for OrgId " + orgId);
        // The package service is fetched from the registry on each call and runs on the request
        // connection.
        ContingentPackageService service = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
        service.deactivateExpiredPackages(orgId, connection);
    }

    public void removeUserContingent(Long userId, Long newUserTypeId, Long orgId)
            throws SQLException, StatusException, LookupException, DaoException
    {
        // Names listed for the given type with flag false are resolved to ids in this org, and the
        // user is then added to each of those groups.
        List<String> denyGroupNames = contingentService.getUserGroupNames(newUserTypeId, false);
        List<Long>   denyGroupIds   = userGroupRepository.findUserIds(denyGroupNames, orgId);
        userGroupRepository.addUsersToGroup(userId, denyGroupIds, orgId);
    }

    public void assignUserContingent(final Long userId, Long currentUserTypeId, Long orgId)
            throws SQLException, StatusException, DaoException
    {
        // Works like removeUserContingent in reverse: it uses the names listed with flag true, and
        // the user is removed from those groups instead of added.
        List<String> allowGroupNames = contingentService.getUserGroupNames(currentUserTypeId, true);
        List<Long>   allowGroupIds   = userGroupRepository.findUserIds(allowGroupNames, orgId);
        userGroupRepository.removeUsersFromGroup(userId, allowGroupIds, orgId);
    }

    /**
     * Adds the user to the groups of the user type, as setUserType does for a new user type.
     */
    public void assignUserGroups(Long userId, Long userTypeId, Long orgId)
            throws SQLException, StatusException, LookupException, DaoException
    {
        // Delegates to removeUserContingent, which adds the user to the groups listed with flag
        // false for userTypeId.
        removeUserContingent(userId, userTypeId, orgId);
    }

    /**
     * Takes the user out of the user groups of the user type, as {@link #assignUserContingent} does.
     */
    public void removeUserGroups(Long userId, Long userTypeId, Long orgId)
            throws SQLException, StatusException, DaoException
    {
        // Delegates to assignUserContingent, which removes the user from the groups listed with
        // flag true for userTypeId.
        assignUserContingent(userId, userTypeId, orgId);
    }

    public String getTemplateName(@NotNull CntngntTemplate template, boolean germanUiLang)
    {
        return germanUiLang ? template.getTitleGerman() : template.getTitleEnglish();
    }

    public String getTemplateDescription(@NotNull CntngntTemplate template, boolean germanUiLang)
    {
        return germanUiLang ? template.getDescriptionGerman() : template.getDescriptionEnglish();
    }

    public void setUserType(@NotNull SecSignID secSignId, @Nullable Long newUserTypeId, boolean modifyContingent) throws ErrorCodeException
    {
        try
        {
            // Read before the write below; reading it afterwards would yield the new type, and the
            // user would not leave the old type's groups.
            Long currentUserTypeId = userTypeService.getUserType(secSignId.getUserIdId(), secSignId.getOrgId());

            // A null new type clears the stored type instead of setting one.
            if( newUserTypeId == null ) {
                userTypeService.removeUserType(secSignId.getUserIdId(), secSignId.getOrgId());
            }
            else
            {
                userTypeService.setUserType(newUserTypeId, secSignId.getUserIdId(), secSignId.getOrgId());
            }

            if (modifyContingent)
            {
                // A user with no prior type has no old groups to leave, and with no new type no
                // groups are joined. Example: changing from type 3 to type 5 first leaves type 3's
                // flag-true groups, then joins type 5's flag-false groups.
                if (currentUserTypeId != null)
                {
                    assignUserContingent(secSignId.getUserIdId(), currentUserTypeId, secSignId.getOrgId());
                }
                if (newUserTypeId != null )
                {
                    removeUserContingent(secSignId.getUserIdId(), newUserTypeId, secSignId.getOrgId());
                }
            }
        }
        catch ( DaoException | LookupException | SQLException | StatusException e )
        {
            // All four checked failures surface as one error with code 500 that keeps the cause.
            throw new ErrorCodeException("Can't set user type", 500, e);
        }
    }

    public Map<String, Object> getUserTypeLimits(Long orgId, String unlimitedText) throws ErrorCodeException
    {
        Long parentOrgId;
        try
        {
            // Templates are read for the parent org, while the counts and limits below are read
            // for orgId itself.
            parentOrgId = OrgDao.getParentOrgId(orgId, connection);
        } catch (StatusException e)
        {
            throw new ErrorCodeException("Can't get parent org", 500, e);
        }
        try
        {
            List<CntngntUserType> templates = templateService.findByOrgId(parentOrgId);
            // Checked once, so either every entry carries numeric limits or every entry carries
            // the unlimited text.
            boolean limitsActive = restrictionService.existsByOrgId(orgId);
            // LinkedHashMap keeps the template order; a repeated template name replaces the
            // earlier entry's values in place.
            Map<String, Object> result = new LinkedHashMap<>();
            for (CntngntUserType template : templates)
            {
                int usedCount = userTypeService.countPaymentUserInfos(orgId, template.getId());
                Map<String, String> values = new HashMap<>();
                values.put("name", template.getName());
                values.put("count", String.valueOf(usedCount));
                if (limitsActive)
                {
                    int maxCount = restrictionService.getMaxCount(orgId, template.getId());
                    values.put("max", String.valueOf(maxCount));
                    // max and maxcount carry the same number here. For example, 3 users of a type
                    // capped at 10 gives count 3, max 10 and maxcount 10.
                    values.put("maxcount", String.valueOf(maxCount));
                }
                else
                {
                    // Without restrictions for the org, max shows the caller's text and maxcount
                    // stays empty.
                    values.put("max", unlimitedText);
                    values.put("maxcount", "");
                }
                result.put(template.getName(), values);
            }
            return result;
        } catch (DaoException e)
        {
            // Only DaoException is wrapped here; a failure to find the parent org is reported
            // above with its own message.
            throw new ErrorCodeException("Can't check TenantUserRestri", 500, e);
        }
    }
}
