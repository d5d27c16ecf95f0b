package seltato;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

public interface UserIdService {
    /**
     * Same as getUserIdStrict with throwIfNotFound set.
     */
    UserId findUserId(final Long userIdId, @NotNull final Long orgId) throws ErrorCodeException;

    UserId getUserId(final Long userIdId) throws ErrorCodeException;

    /**
     * throwIfNotFound only governs a missing user; a user found in another org always throws.
     */
    UserId getUserIdStrict(final Long userIdId, @NotNull final Long orgId, boolean throwIfNotFound) throws ErrorCodeException;

    void checkUserOrg(final UserId userId, @NotNull final Long orgId) throws ErrorCodeException;

    /**
     * Returns the tenant id of the external user with the given e-mail address, creating a user id if none is linked yet.
     *
     * @param emailAddress emailAddress
     * @param orgId        orgId
     * @return userIdId/tenantId
     * @throws ErrorCodeException if the external user cannot be created
     */
    TenantIdTO createExternalUser(final String emailAddress, final Long orgId) throws ErrorCodeException;

    String describeUser(final Long userId) throws SQLException, ErrorCodeException, StatusException;

    /**
     * The external user that stands for the given key (an e-mail address, a permalink) in the
     * organisation, created on first use; same as {@link #createExternalUser(String, Long)}.
     */
    default TenantIdTO findTenant(final String key, final Long orgId) throws ErrorCodeException {
        return createExternalUser(key, orgId);
    }

    /** Same as {@link #describeUser(Long)}: the user as text, for messages. */
    default String getUserName(final Long userId) throws SQLException, ErrorCodeException, StatusException {
        return describeUser(userId);
    }

    /** The display name of the user's profile. */
    default String getFullName(final Long userId) throws SQLException, ErrorCodeException, StatusException {
        return SecPkiSessionRegistry.getInstance().getIdProfileLookup().getDisplayName(userId);
    }

    /** Same as {@link #getUserId(Long)}. */
    default UserId getUser(final Long userId) throws ErrorCodeException {
        return getUserId(userId);
    }

    String describeProfile(final ProfileData profile);
}
