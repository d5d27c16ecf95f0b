package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserIdTrustedId;

/**
 * DAO for UserIdTrustedId rows, which map a user ID to a random trusted ID and a user agent.
 */
public class UserTrustedIdDao extends BusinessLogic<UserIdTrustedId>{

    /**
     * Constructor.
     *
     * @param appContext currently active application context.
     * @param secSession currently active session object.
     */
    public UserTrustedIdDao(final AppContext appContext, final SecAppServerThread secSession) {
        super(appContext, secSession);
    }

    @Override
    protected UserIdTrustedId newBo() {
        return new UserIdTrustedId();
    }

    /**
     * generates a random 30 bytes TrustedID.
     * @param userAgent given UserAgent of
     * @param userIdId given UserIdId
     * @param connection current DB connection
     * @return String with 30 bytes random Value in Base 64 Encoded form
     * @throws SQLException thrown if searching for existing TrustedID fails
     * @throws BoException if Upserting the new TrustedID does not work
     * @throws StatusException
     */
    public String generateTrustedId(
            final String userAgent, final Long userIdId, final Connection connection)
            throws SQLException, BoException, StatusException
    {
        String trustedID = "";
        byte[] trustedIdInBytes;
        boolean noExistingEntry = false;
        // The loop repeats until no row holds the candidate, and each attempt costs one query.
        while(!noExistingEntry){
            trustedIdInBytes = RandomBytes.generate(30);
            // 30 bytes is a multiple of 3, so the Base64 form is 40 characters with no padding.
            trustedID = new String(Base64Codec.encodeBytes(trustedIdInBytes, false), StandardCharsets.UTF_8);
            noExistingEntry = findByTrustedId(trustedID, connection).isEmpty();
            if(noExistingEntry)
                Logger.logVerbose("Found a free trustedId that can be used for '" + userIdId + "'");
        }
        UserIdTrustedId userIdToTrustedId = new UserIdTrustedId();
        userIdToTrustedId.setUserIdId(userIdId);
        // The delete runs while only userIdId is set on the example. trustedId and userAgent are
        // set afterwards so they don't narrow the deletion of the user's older entries.
        deleteBoCount(userIdToTrustedId, connection);
        Logger.logVerbose("Deleted old trustedId entries for the user :" + userIdId);
        userIdToTrustedId.setTrustedId(trustedID);
        userIdToTrustedId.setUserAgent(userAgent);
        // The same object is reused as the new row, now carrying user ID, trusted ID and user
        // agent.
        upsertBo(userIdToTrustedId, connection);
        Logger.logVerbose("Saved the new trustedId for the user: " + userIdId);
        return trustedID;
    }

    /**
     * searches all existing entries for the given trustedId
     * @param trustedId the value that will be searched for
     * @param connection the current DB connection
     * @return returns a list of all entries that already hold the given trustedId
     * @throws SQLException thrown if searching for the trustedId fails
     */
    @NotNull
    public List<UserIdTrustedId> findByTrustedId(final String trustedId, final Connection connection)
            throws SQLException
    {
        UserIdTrustedId userIdTrustedId = new UserIdTrustedId();
        userIdTrustedId.setTrustedId(trustedId);
        return findByExample(userIdTrustedId, connection);
    }
}
