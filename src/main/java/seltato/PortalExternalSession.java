/*
 * A server session for external portal access, identified by a link secret rather than by a user.
 * It reports type 25, which PortalRequestHandler checks to skip root-folder setup. The link secret
 * serves as the session secret and, hashed to a long, as the link-secret ID. User name and
 * secondary ID are null, last-login info is empty, and releaseConnection does nothing. The shared
 * access is set after construction.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;

public class PortalExternalSession extends AbstractServerSession {

    @NotNull
    private final String linkSecret;

    private SharedAccess sharedAccess;

    public PortalExternalSession(final String id, final String linkSecret,
                                 final InetAddress clientAddress,
                                 final String clientId, final Long organisationId) throws ErrorCodeException {
        super(id, null,
                clientAddress, clientId, organisationId);

        // A null link secret fails construction with a NullPointerException, so the @NotNull
        // getters never return null.
        this.linkSecret = Objects.requireNonNull(linkSecret, "Cannot create portal external session. Link secret is null.");
    }

    @Override
    public int getType() {
        return 25;
    }

    @Override
    protected void releaseConnection(final Connection sqlConnection) {}

    @Override
    protected String getSessionName() {
        return "secsign-server-portal-session-id";
    }

    @Override
    public Map<String, Object> getLastLoginInfo(final AppContext appContext, final Connection sqlConnection) {
        return new HashMap<>();
    }

    public SharedAccess getSharedAccess() {
        return sharedAccess;
    }

    public void setSharedAccess(SharedAccess sharedAccess) {
        this.sharedAccess = sharedAccess;
    }

    @NotNull
    public String getLinkSecret() {
        return linkSecret;
    }

    @Override
    public @NotNull String getSessionSecret() {
        return getLinkSecret();
    }

    @Override
    public final @NotNull Long getLinkSecretId() {
        // The ID is hashed from the secret again on each call, so the same secret always yields
        // the same ID.
        return hashToLong(linkSecret);
    }

    @Override
    public Long getSecondaryId() {
        return null;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public boolean isPortalSession() {
        return true;
    }

}
