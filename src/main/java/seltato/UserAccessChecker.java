package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Widens an entity query pattern by adding one union per user group, contact dir group and
 * portfolio of a user.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserAccessChecker {
    @Injectable
    private ContactDirGroupService accessService;
    @Injectable
    private UserGroupLookup2 contactDirService;
    @Injectable
    private Connection connection;
    @Injectable
    private SecSignSession userDirectory;

    /**
     * Process list of restrictions on the user's user groups and portfolios for a specific UserIdId, building the union of the
     * restrictions (i.e., combine results for all groups and portfolios if any) in the given query element.
     */
    public <T extends Entity> boolean addPatternForUserId(@NotNull Long userId, @NotNull T pattern, @NotNull PatternBuilder<T> builder) throws ErrorCodeException, StatusException, SQLException
    {
        Objects.requireNonNull(userId, "Cannot add access pattern for user access. UserIdId is null.");
        Objects.requireNonNull(pattern, "Cannot add access pattern for user access. Pattern is null.");
        Objects.requireNonNull(builder, "Cannot add access pattern for user access. Pattern builder is null.");
        
        AccessIds accessIds = collectAccessIdsForUser(userId);

        unionPatterns(pattern, builder, accessIds);

        // Reports whether any ids were found, not whether any union was added. If every builder
        // call returns null, the result is still true.
        return !accessIds.isEmpty();
    }

    /**
     * Add query patterns based on the ids collected for the given SecSign ID. If the id is null, throw an exception to denote that
     * processing cannot continue.
     */
    public <T extends Entity> boolean addPatternForSecSignId(@NotNull SecSignID id, @NotNull T pattern, @NotNull PatternBuilder<T> builder)
            throws ErrorCodeException, StatusException, SQLException
    {
        Objects.requireNonNull(id, "Cannot add access pattern for user access. User SecSign ID is null.");
        Objects.requireNonNull(pattern, "Cannot add access pattern for user access. Pattern is null.");
        Objects.requireNonNull(builder, "Cannot add access pattern for user access. Pattern builder is null.");
        
        AccessIds accessIds = collectAccessIds(id);

        unionPatterns(pattern, builder, accessIds);

        return !accessIds.isEmpty();
    }

    /**
     * Add two patterns on the basis of user group, portfolio, and contacts restrictions. This method works like
     * addPatternForSecSignId(secSignId, pattern1, builder1) and additionaly adds pattern2. The main difference is that the same collection of
     * user group, portfolio and contacts restriction ids is used to build the two queries.
     */
    public <T extends Entity, U extends Entity> boolean addPatternsForSecSignId(@NotNull SecSignID id, @NotNull T pattern1,
            @NotNull PatternBuilder<T> builder1, @NotNull U pattern2, @NotNull PatternBuilder<U> builder2)
            throws ErrorCodeException, StatusException, SQLException
    {
        Objects.requireNonNull(id, "Cannot add access pattern for user access. User SecSign ID is null.");
        Objects.requireNonNull(pattern1, "Cannot add access pattern for user access. First pattern is null.");
        Objects.requireNonNull(builder1, "Cannot add access pattern for user access. First pattern builder is null.");
        Objects.requireNonNull(pattern2, "Cannot add access pattern for user access. Second pattern is null.");
        Objects.requireNonNull(builder2, "Cannot add access pattern for user access. Second pattern builder is null.");
        
        // The ids are collected once and used for both patterns, so both queries see the same
        // restrictions from a single set of lookups.
        AccessIds accessIds = collectAccessIds(id);
        unionPatterns(pattern1, builder1, accessIds);
        unionPatterns(pattern2, builder2, accessIds);

        return !accessIds.isEmpty();
    }

    private final AccessIds collectAccessIds(@NotNull SecSignID id) throws StatusException, SQLException, ErrorCodeException
    {
        // Collect user group ids, contact dir group ids, and portfolio ids for the user
        AccessIds accessIds   = new AccessIds();
        accessIds.userGroupIds = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findIdsByUserId(id.getUserIdId(), connection);
        // Uses the user id from the injected session together with the SecSign ID's user name, not
        // id.getUserIdId().
        accessIds.contactDirIds = accessService.getGroupIdsForUser(userDirectory.getCurrentOrgId(), id.getUserName());
        accessIds.portfolioIds  = contactDirService.getGroupIds(id);

        return accessIds;
    }

    private final AccessIds collectAccessIdsForUser(@NotNull Long userId) throws StatusException, SQLException
    {
        // Collect user group ids and portfolio ids for the user
        AccessIds accessIds   = new AccessIds();
        accessIds.userGroupIds = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findIdsByUserId(userId, connection);
        // Copied into a HashSet to fit the Set field, which also drops duplicate ids.
        accessIds.portfolioIds = new HashSet<Long>(BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findReferenceIds(userId, true, connection));

        return accessIds;
    }

    /**
     * Adds unions in a fixed order: user groups, then contact dir groups, then portfolios. Null or
     * empty id sets are skipped. The first BoException aborts the call, and unions added before it
     * remain on the pattern.
     */
    private final <T extends Entity> void unionPatterns(@NotNull T pattern, @NotNull PatternBuilder<T> builder, AccessIds accessIds) throws ErrorCodeException
    {
        if (CollectionUtils.isNotEmpty(accessIds.userGroupIds))
        {
            for (Long groupId : accessIds.userGroupIds)
            {
                 // Only the group id is set; the portfolio and contact dir slots are null.
                 T userGroupRestriPattern = builder.build(groupId, null, null);
                // Skip bogus entries
                if (userGroupRestriPattern == null)
                {
                    continue;
                }
                // Merge user group's restrictions into main query
                try
                {
                    pattern.addUnion(userGroupRestriPattern);
                }
                catch (BoException e)
                {
                    throw new ErrorCodeException("Cannot add usergroup user access union pattern", e);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(accessIds.contactDirIds))
        {
            for (Long id : accessIds.contactDirIds)
            {
                T contactDirRestriPattern = builder.build(null, null, id);
                // Skip bogus entries
                if (contactDirRestriPattern == null)
                {
                    continue;
                }
                // Merge contact dir group's restrictions into main query
                try
                {
                    pattern.addUnion(contactDirRestriPattern);
                }
                catch (BoException e)
                {
                    throw new ErrorCodeException("Cannot add contact dir user access  union pattern", e);
                }
            }
        }

        // Now process portfolio restrictions
        if (CollectionUtils.isNotEmpty(accessIds.portfolioIds))
        {
            for (Long portfolioId : accessIds.portfolioIds)
            {
                T portfolioRestriPattern = builder.build(null, portfolioId, null);
                // Skip bogus entries
                if (portfolioRestriPattern == null)
                {
                    continue;
                }
                // Merge portfolio's restrictions into main query
                try
                {
                    pattern.addUnion(portfolioRestriPattern);
                }
                catch (BoException e)
                {
                    throw new ErrorCodeException("Cannot add generic usergroup user access portfolio union pattern", e);
                }
            }
        }
    }

    /**
     * Any field can be null; contactDirIds is never set on the user-id path. isEmpty treats null
     * and empty alike.
     */
    private static class AccessIds {
        Set<Long> userGroupIds;
        Set<Long> contactDirIds;
        Set<Long> portfolioIds;
        
        public AccessIds() {
            super();
        };
        
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty( userGroupIds ) &&
                   CollectionUtils.isNullOrEmpty( portfolioIds ) &&
                   CollectionUtils.isNullOrEmpty( contactDirIds );
        }
    }
}
