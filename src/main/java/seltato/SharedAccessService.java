package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;

/**
 * Request-scoped. The DAOs come from BusinessLogicRegistry on each call rather than being
 * injected.
 */
@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class SharedAccessService {
    
    @Injectable
    private Connection connection;

    @Injectable
    private AbstractServerSession dbContext;
    
    @Injectable
    private UserAccessChecker unionResolver;
    
    private final SharedAccessDao sharedAccessDao() {
        return BusinessLogicRegistry.getInstance(SharedAccessDao.class);
    }
    
    @NotNull
    final SharedAccess getSharedAccess(@NotNull final Long sharedAccessId) {
        Objects.requireNonNull(sharedAccessId, "Cannot get shared access object. sharedAccessId is null.");
        // The request cache is keyed by ID alone. The organization comes from dbContext when the
        // entry is first loaded, so all hits within a request use that org.
        final Cache<Long, SharedAccess> cache = CacheManager.getInstance().getOrCreateRequestCache(getClass(), Long.class, SharedAccess.class);
        return cache.getOrLoad(sharedAccessId, () -> {
            try {
                return getSharedAccessInOrg(sharedAccessId, dbContext.getOrgId());
            } catch (StatusException | SQLException exp) {
                // Checked exceptions from the lookup are wrapped so they can leave the loader
                // lambda.
                throw new SharedAccessException(exp.getMessage(), exp);
            }
        });
    }
    
    /**
     * Returns a list of {@link SharedAccess} objects that were created by the user with ID {@code userId} for the organization with the ID {@code orgId}.
     * 
     * @param userId The user ID.
     * @param orgId The organization ID.
     * @return A {@link List} of all {@link SharedAccess} objects by the owning user {@code userId} in the organization {@code orgId}.
     * @throws SQLException If there was a database error.
     */
    public List<SharedAccess> listCreatedSharedAccess(final Long userId, final Long orgId) throws SQLException {
        Objects.requireNonNull(userId, "Cannot get created shared access. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot get created shared access. OrgId is null.");
        final SharedAccess matchPattern = new SharedAccess();
        matchPattern.setCreatedBy(userId);
        matchPattern.setOrgId(orgId);
        // Matches on creator and org only, so shares given to users and groups are both returned.
        return sharedAccessDao().findMatching(matchPattern, this.connection);
    }
    
    @NotNull
    public SharedAccess getSharedAccessInOrg(@NotNull final Long sharedAccessId, @NotNull final Long orgId) throws SQLException, StatusException {
        Objects.requireNonNull(sharedAccessId, "Cannot get shared acccess object. SharedAccess ID is null.");
        Objects.requireNonNull(orgId, "Cannot get shared acccess object. Org ID is null.");
        final SharedAccess matchPattern = new SharedAccess();
        matchPattern.setOrgId(orgId);
        matchPattern.setId(sharedAccessId);
        // The org is part of the pattern, so an ID from another organization is not found here.
        return BusinessLogic.getSingle(sharedAccessDao().findMatching(matchPattern, this.connection), "SharedAccess", sharedAccessId, false);
    }
    
    @NotNull
    public SharedAccess getSharedAccessBySecret(@NotNull final String secret, @NotNull final Long orgId) throws SQLException, StatusException {
        Objects.requireNonNull(secret, "Cannot get shared acccess object. SharedAccess secret is null.");
        Objects.requireNonNull(orgId, "Cannot get shared acccess object. Org ID is null.");
        final SharedAccess matchPattern = new SharedAccess();
        matchPattern.setOrgId(orgId);
        matchPattern.setSecret(secret);
        // The secret is matched only within orgId. The same secret in another organization is not
        // found.
        return BusinessLogic.getSingle(sharedAccessDao().findMatching(matchPattern, this.connection), "SharedAccess", secret, false);
    }
    
    /**
     * Deletes the {@link SharedAccess} object with ID {@code sharedAccessId} and its {@link SharedAccessState} entries in the organization with ID {@code orgId}.
     * 
     * @param sharedAccessId The ID of the shared access.
     * @param orgId The ID of the organization.
     */
    public void deleteSharedAccess(@NotNull final Long sharedAccessId, @NotNull final Long orgId) throws SharedAccessException, SQLException, StatusException {
        Logger.logInfo("Deleted Shared Access object with ID " + sharedAccessId + " in org with ID '" + orgId + "'.");
        Objects.requireNonNull(sharedAccessId, "Cannot delete shared access. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot delete shared access. OrgId is null.");
        
        final SharedAccess matchPattern = new SharedAccess();
        matchPattern.setId(sharedAccessId);
        matchPattern.setOrgId(orgId);
        // Confirms the object exists in this org before its states are removed, since the state
        // delete filters by shared access ID alone.
        if (sharedAccessDao().countMatching(matchPattern, this.connection) == 0L) {
            throw new SharedAccessException("Did not find shared access object with ID '" + sharedAccessId + "'.");
        }
        
        final SharedAccessState clientDeleteAccessPattern = new SharedAccessState();
        clientDeleteAccessPattern.setSharedAccessId(sharedAccessId);
        
        // Removes the state rows of every user for this shared access. The count is only logged.
        final long deletedAccessState = BusinessLogicRegistry.getInstance(SharedAccessStateDao.class).deleteMatching(clientDeleteAccessPattern, this.connection);
        Logger.logVerbose("Deleted " + deletedAccessState + " entries in SharedAccessState.");
        
        final long deleteCount = sharedAccessDao().deleteMatching(matchPattern, this.connection);
        
        // A zero count here means the object was gone between the count above and this delete.
        if (deleteCount == 0) {
            throw new SharedAccessException("Did not find shared access object with ID '" + sharedAccessId + "'.");
        }
        
        // More than one deleted row breaks the rule that an ID names exactly one object, and it is
        // reported even though the rows are already deleted.
        if (deleteCount != 1) {
            throw new SharedAccessException("Deleted " + deleteCount + " shared access objects with ID '" + sharedAccessId + "'. Must be exactly 1.");
        }
    }
    
    /**
     * Checks whether a {@link SharedAccess} exists on the folder with ID {@code folderId}, in the organization with ID {@code orgId}, for the user with ID {@code userId}.
     * It checks whether the shared access is explicitly given to the user, and not to a group.
     * 
     * @param userId The user id of the user.
     * @param folderId The folder id of the folder.
     * @param orgId The org id of the organization.
     * @return {@code true} if and only if the given user has shared access on the specified folder in the organization.
     * @throws SQLException If there a problem executing the query.
     */
    public boolean hasFolderAccess(@NotNull final Long userId, @NotNull final Long folderId, @NotNull final Long orgId) throws SQLException {
        Objects.requireNonNull(userId, "Cannot check if shared access exists on folder for user. UserIdId is null.");
        Objects.requireNonNull(folderId, "Cannot check if shared access exists on folder for user. FolderId is null.");
        Objects.requireNonNull(orgId, "Cannot check if shared access exists on folder for user. OrgId is null.");
        final SharedAccess matchPattern = new SharedAccess();
        // Only the user ID is set, so shares made to a group the user belongs to do not count.
        matchPattern.setUserId(userId);
        matchPattern.setFolderId(folderId);
        matchPattern.setOrgId(orgId);
        return sharedAccessDao().countMatching(matchPattern, this.connection) > 0L;
    }
    
    /**
     * Checks whether a {@link SharedAccess} exists on the document with ID {@code documentId}, in the organization with ID {@code orgId}, for the user with ID {@code userId}.
     * It checks whether the shared access is explicitly given to the user, and not to a group.
     * 
     * @param userId The user id of the user.
     * @param documentId The document id of the document.
     * @param orgId The org id of the organization.
     * @return {@code true} if and only if the given user has shared access on the specified document in the organization.
     * @throws SQLException If there a problem executing the query.
     */
    public boolean hasDocumentAccess(@NotNull final Long userId, @NotNull final Long documentId, @NotNull final Long orgId) throws SQLException {
        Objects.requireNonNull(userId, "Cannot check if shared access exists on document for user. UserIdId is null.");
        Objects.requireNonNull(documentId, "Cannot check if shared access exists on document for user. DocumentId is null.");
        Objects.requireNonNull(orgId, "Cannot check if shared access exists on document for user. OrgId is null.");
        final SharedAccess matchPattern = new SharedAccess();
        matchPattern.setUserId(userId);
        matchPattern.setDocumentId(documentId);
        matchPattern.setOrgId(orgId);
        return sharedAccessDao().countMatching(matchPattern, this.connection) > 0L;
    }
    
    /**
     * Checks whether a {@link SharedAccess} exists on the folder with ID {@code folderId}, in the organization with ID {@code orgId}, for the group with ID {@code groupId}.
     * 
     * @param groupId The group id of the group.
     * @param folderId The folder id of the folder.
     * @param orgId The org id of the organization.
     * @return {@code true} if and only if the specified group of users has shared access on the folder in the organization.
     * @throws SQLException If there a problem executing the query.
     */
    public boolean hasFolderGroupAccess(@NotNull final Long groupId, @NotNull final Long folderId, @NotNull final Long orgId) throws SQLException {
        Objects.requireNonNull(groupId, "Cannot check if shared access exists on folder for group. GenericUserGroupId is null.");
        Objects.requireNonNull(folderId, "Cannot check if shared access exists on folder for group. DocumentId is null.");
        Objects.requireNonNull(orgId, "Cannot check if shared access exists on folder for group. OrgId is null.");
        final SharedAccess matchPattern = new SharedAccess();
        // The group ID goes into the GenericUserGroupId field, the same field the union patterns
        // fill for group shares.
        matchPattern.setGenericUserGroupId(groupId);
        matchPattern.setFolderId(folderId);
        matchPattern.setOrgId(orgId);
        return sharedAccessDao().countMatching(matchPattern, this.connection) > 0L;
    }
    
    /**
     * Checks whether a {@link SharedAccess} exists on the document with ID {@code documentId}, in the organization with ID {@code orgId}, for the group with ID {@code groupId}.
     * 
     * @param groupId The group id of the group.
     * @param documentId The document id of the document.
     * @param orgId The org id of the organization.
     * @return {@code true} if and only if the specified group of users has shared access on the document in the organization.
     * @throws SQLException If there a problem executing the query.
     */
    public boolean hasDocumentGroupAccess(@NotNull final Long groupId, @NotNull final Long documentId, @NotNull final Long orgId) throws SQLException {
        Objects.requireNonNull(groupId, "Cannot check if shared access exists on document for group. GenericUserGroupId is null.");
        Objects.requireNonNull(documentId, "Cannot check if shared access exists on document for group. DocumentId is null.");
        Objects.requireNonNull(orgId, "Cannot check if shared access exists on document for group. OrgId is null.");
        final SharedAccess matchPattern = new SharedAccess();
        matchPattern.setGenericUserGroupId(groupId);
        matchPattern.setDocumentId(documentId);
        matchPattern.setOrgId(orgId);
        return sharedAccessDao().countMatching(matchPattern, this.connection) > 0L;
    }
    
    /**
     * Returns an accessible {@link SharedAccess} object for the logged-in user on the folder with ID {@code folderId} in the organization with ID {@code orgId}.
     * 
     * <p>
     * The returned {@link SharedAccess} object corresponds to the {@link SharedAccess} object,
     * that was directly shared explicitly on to the logged-in user or a group that the logged-in user is a member of.
     * </p>
     * 
     * @param folderId The folder ID.
     * @param userId The user ID of the logged-in user.
     * @param orgId The organization ID.
     * @return An accessible {@link SharedAccess} object.
     * Returns {@code null} if no shared access on that folder can be found.
     * @throws SQLException If there was a database error.
     * @throws StatusException If there was a database error.
     * @throws ErrorCodeException If there was a database error.
     */
    @Nullable
    public SharedAccess getAccessibleSharedAccess(@NotNull final Long folderId, @NotNull final Long userId, @NotNull final Long orgId)
            throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(folderId, "Cannot get accessible shared access. FolderId is null.");
        Objects.requireNonNull(userId, "Cannot get accessible shared access. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot get accessible shared access. OrgId is null.");
        // Of several accessible shares on the folder, only the first from the query result is
        // returned.
        return CollectionUtils.first(findAccessibleSharedAccess(folderId, userId, orgId));
    }
    
    /**
     * Returns a {@link List} of accessible {@link SharedAccess} objects for the logged-in user in the organization with ID {@code orgId}.
     * 
     * @param userId The user id of the logged-in user.
     * @param orgId The org id.
     * @return A {@link List} of matching {@link SharedAccess} objects.
     * @throws SQLException If there was a database error.
     * @throws StatusException If there was a database error.
     * @throws ErrorCodeException If there was a database error.
     */
    public List<SharedAccess> listAccessibleSharedAccess(@NotNull final Long userId, @NotNull final Long orgId) throws SQLException, StatusException, ErrorCodeException {
        Objects.requireNonNull(userId, "Cannot get accessible shared access. UserIdId is null.");
        Objects.requireNonNull(orgId, "Cannot get accessible shared access. OrgId is null.");
        // A null folder ID means no folder filter, so shares on every folder are listed.
        return findAccessibleSharedAccess(null, userId, orgId);
    }
    
    /**
     * Finds and returns a {@link List} of accessible {@link SharedAccess} objects for the logged-in user in the organization with ID {@code orgId}.
     * 
     * <p>
     * A {@link SharedAccess} object for a user is <em>accessible</em> if the {@link SharedAccess} object has a {@link SharedAccessState} for the user.
     * </p>
     * 
     * @param folderId The folder id.
     * @param userId The user id of the logged-in user.
     * @param orgId The org id.
     * @return A {@link List} of matching {@link SharedAccess} objects.
     * @throws SQLException If there was a database error.
     * @throws ErrorCodeException If there was a database error.
     * @throws StatusException If there was a database error.
     */
    private final List<SharedAccess> findAccessibleSharedAccess(
            @Nullable final Long folderId,
            @NotNull final Long userId,
            @NotNull final Long orgId) throws StatusException, ErrorCodeException, SQLException {
        // Only states the user has accepted count. Without any, the shared access query is
        // skipped.
        final List<SharedAccessState> matchingSharedAccessStates = BusinessLogicRegistry.getInstance(SharedAccessStateDao.class).findMatching(createAccessState(userId), this.connection);
        if (matchingSharedAccessStates.isEmpty()) {
            return Collections.emptyList();
        }
        
        final SharedAccess basicMatchPattern = new SharedAccess();
        basicMatchPattern.setUserId(userId);
        basicMatchPattern.setOrgId(orgId);
        if (folderId != null) {
            // The folder is set only when given, so a null leaves this pattern unfiltered by
            // folder.
            basicMatchPattern.setFolderId(folderId);
        }
        
        final SharedAccess usedMatchPattern;
        final SharedAccess fullAccessPattern = new SharedAccess();
        // The resolver adds one pattern per related ID the lambda returns. A null ID yields no
        // pattern.
        if (unionResolver.addPatternForUserId(userId, fullAccessPattern, (log, otherUserId, orgIdForPattern) -> {
            final SharedAccess patternInOrg = new SharedAccess();
            patternInOrg.setOrgId(orgId);
            patternInOrg.setFolderId(folderId);
            if (otherUserId != null) {
                patternInOrg.setGenericUserGroupId(otherUserId);
                return patternInOrg;
            }
            
            return null;
        })) {
            try {
                // The union keeps the user's own shares next to the group shares.
                fullAccessPattern.unionWith(basicMatchPattern);
                usedMatchPattern = fullAccessPattern;
            } catch (BoException ignored) {
                // BoException is checked, so it is wrapped to leave the method as
                // SharedAccessException.
                throw new SharedAccessException("Cannot set union pattern for shared access : " + ignored.getMessage(), ignored);
            }
        } else {
            usedMatchPattern = basicMatchPattern;
        }
        
        
        // Shares without an accepted state of this user are dropped, even if the patterns above
        // match them.
        final Set<Long> allowedIds = BusinessLogic.extractKeys(matchingSharedAccessStates, SharedAccessState::getSharedAccessId);
        
        return sharedAccessDao().findMatching(usedMatchPattern, this.connection).stream().filter(s -> allowedIds.contains(s.getId())).collect(Collectors.toList());
    }
    
    @NotNull
    private final SharedAccessState createAccessState(@NotNull final Long userId) {
        final SharedAccessState delState = new SharedAccessState();
        delState.setSharedAccessId(1L);
        
        // Creates access state for the user.
        final SharedAccessState clientAccessPattern = new SharedAccessState();
        // Pattern for the user's accepted states. The table name is set explicitly for the DAO
        // query.
        clientAccessPattern.setUserId(userId);
        clientAccessPattern.setAccepted(Boolean.TRUE);
        clientAccessPattern.setParentPattern(delState);
        
        clientAccessPattern.setTableName("SharedAccessState");
        return clientAccessPattern;
    }
}
