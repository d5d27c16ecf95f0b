package seltato;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Data access for the link between certificates, identified by hash, and UserIds.
 */
public class UserCrtBelongsToDao extends BusinessLogic<UserCrtBelongsTo> {

    /******************************************************************************
     ***************               Constructors             ***********************
     ******************************************************************************/

    public UserCrtBelongsToDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }


    /******************************************************************************
     ***************           BusinessLogic functions       **********************
     ******************************************************************************/


    @Override
    protected UserCrtBelongsTo newBo() {
        return new UserCrtBelongsTo();
    }


    /**
     * Get a list of UserIds that have a certificate that matches the Certificate with the given hash.
     *
     * @param hashCertificate {@link Long} hash of the Certificate the UserIds belong to.
     * @param connection      database connection
     * @return list of {@link UserId}
     * @throws StatusException if it fails
     */
    @NotNull
    public List<UserId> getUserIdsByCertHash(Long hashCertificate, Connection connection) throws StatusException {
        try {
            UserId queryBO = new UserId();
            UserCrtBelongsTo queryBelongsTo = new UserCrtBelongsTo();
            queryBelongsTo.setHashCertificate(hashCertificate);
            // Inner join on userIdId. The hash filter sits on the joined pattern, so only UserIds
            // linked to that certificate hash are returned.
            queryBO.addInnerJoinPattern(queryBelongsTo, new String[]{"userIdId"}, new String[]{"userIdId"});
            UserCrtBelongsTo selectList = new UserCrtBelongsTo();
            // An empty select-list pattern is set on the joined table. The result rows are UserId
            // objects loaded through UserIdService2.
            queryBelongsTo.setSelectListPattern(selectList);
            // Create Service
            UserIdService2 service = new UserIdService2(context, session);
            return service.findByExample(queryBO, connection);
        } catch (Exception e) {
            // Every exception, including runtime ones, becomes a StatusException. Only the cause's
            // text is kept, not the cause itself.
            throw new StatusException("getUserIdList: " + e);
        }
    }
}
