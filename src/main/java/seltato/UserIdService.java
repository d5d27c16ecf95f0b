package seltato;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

public interface UserIdService {
    /**
     * Same as getUserIdStrict with throwIfNotFound set.
     */
    UserId findUserId(final Long userIdId, @NotNull final Long orgId) throws ApiException;

    UserId getUserId(final Long userIdId) throws ApiException;

    /**
     * throwIfNotFound only governs a missing user; a user found in another org always throws.
     */
    UserId getUserIdStrict(final Long userIdId, @NotNull final Long orgId, boolean throwIfNotFound) throws ApiException;

    void checkUserOrg(final UserId userId, @NotNull final Long orgId) throws ApiException;

    /**
     * Returns the tenant id of the external user with the given e-mail address, creating a user id if none is linked yet.
     *
     * @param emailAddress emailAddress
     * @param orgId        orgId
     * @return userIdId/tenantId
     * @throws ApiException if the external user cannot be created
     */
    TenantIdTO createExternalUser(final String emailAddress, final Long orgId) throws ApiException;

    String describeUser(final Long userId) throws SQLException, ApiException, ServiceException;

    String describeProfile(final ProfileData profile);
}
