/*
 * Request-scoped implementation of ContactRequestDao2 that supplies the ContactRequest queries the
 * interface leaves abstract. Each one builds query-by-example ContactRequest objects with the user
 * on the requester or recipient side, joins them with or, and passes the result to findMatching or
 * count. A failure to combine the patterns becomes a DaoException, except in getAllRequests, which
 * throws ErrorCodeException.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;

/**
 * Implementation for a dao to access the contact_request table
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactRequestDaoImpl extends AbstractCrudService<ContactRequest>
    implements ContactRequestDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<ContactRequest> getDao() {
        // The business logic is looked up by ContactRequestDao, not by the ContactRequestDao2
        // interface implemented here.
        return BusinessLogicRegistry.getInstance(ContactRequestDao.class);
    }


    @Override
    protected ContactRequest newEntity() {
        return new ContactRequest();
    }


    @Override
    protected Connection getConnection() {
        return connection;
    }


    /**
     * Matches requests in which the user is requester or recipient and returns the long that the
     * inherited count gives for that filter.
     */
    @Override
    public long deleteAllContactRequestsOfUser(@NotNull Long userIdId) throws DaoException {
        Objects.requireNonNull(userIdId, "deleteAllContactRequestsOfUserIdId: userIdId must not be null");
        final ContactRequest reqSide = new ContactRequest();
        reqSide.setRequesterUserIdId(userIdId);
        final ContactRequest recipientSide = new ContactRequest();
        recipientSide.setRecipientUserIdId(userIdId);

        try {
            // reqSide becomes the combined filter, requester = user or recipient = user, and
            // recipientSide is used only through it.
            reqSide.or(recipientSide);
        }
        catch (QbePatternConditionException e) {
            throw new DaoException("Error while building SQL query for deleting all contact requests of userIdId " + userIdId, e);
        }
        return count(reqSide);
    }


    /**
     * Both directions are covered: for users 7 and 9 the filter is (requester 7, recipient 9) or
     * (requester 9, recipient 7), so a request sent either way is returned.
     */
    @Override
    @NotNull
    public List<ContactRequest> findRequestsBetweenUsers(@NotNull Long userIdIdA, @NotNull Long userIdIdB)
        throws DaoException
    {
        Objects.requireNonNull(userIdIdA, "findRequestsBetweenUsers: userIdIdA must not be null");
        Objects.requireNonNull(userIdIdB, "findRequestsBetweenUsers: userIdIdB must not be null");
        final ContactRequest reqSideA = new ContactRequest();
        reqSideA.setRequesterUserIdId(userIdIdA);
        reqSideA.setRecipientUserIdId(userIdIdB);

        final ContactRequest reqSideB = new ContactRequest();
        reqSideB.setRequesterUserIdId(userIdIdB);
        reqSideB.setRecipientUserIdId(userIdIdA);

        // filterBo sets no fields itself and gains both patterns only through or.
        final ContactRequest filterBo = new ContactRequest();

        try {
            filterBo.or(reqSideA);
            filterBo.or(reqSideB);
        }
        catch (QbePatternConditionException e) {
            throw new DaoException("Could not build SQL for finding contact requests between userIdId " + userIdIdA + " and userIdId " + userIdIdB, e);
        }

        return findMatching(filterBo);
    }


    @Override
    @NotNull
    public List<ContactRequest> getAllRequests(@NotNull Long userIdId)
        throws ErrorCodeException, DaoException
    {
        Objects.requireNonNull(userIdId, "getAllRequests: userIdId must not be null");

        final ContactRequest reqSideA = new ContactRequest();
        reqSideA.setRequesterUserIdId(userIdId);
        final ContactRequest reqSideB = new ContactRequest();
        reqSideB.setRecipientUserIdId(userIdId);

        try {
            reqSideA.or(reqSideB);
        }
        catch (QbePatternConditionException e) {
           // This is reported as ErrorCodeException, which this signature declares, instead of the
           // DaoException the other methods use.
           throw new ErrorCodeException("Could not build SQL for finding all requests of userIdId "+userIdId, e);
        }
        return findMatching(reqSideA);
    }


    /**
     * Despite the parameter name, the user may be on either side: both patterns require
     * CNT_REQ_STATUS_2, the status acceptContactRequests sets, with the user as recipient in one
     * and as requester in the other.
     */
    @Override
    @NotNull
    public List<ContactRequest> getAllAcceptedRequests(@NotNull Long userIdIdRecipient)
        throws DaoException
    {
        Objects.requireNonNull(userIdIdRecipient, "getAllAcceptedRequests: userIdId must not be null");
        final ContactRequest accReqReqSide = new ContactRequest();
        accReqReqSide.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_2);
        accReqReqSide.setRecipientUserIdId(userIdIdRecipient);

        final ContactRequest accReqRecSide = new ContactRequest();
        accReqRecSide.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_2);
        accReqRecSide.setRequesterUserIdId(userIdIdRecipient);

        final ContactRequest filterBo = new ContactRequest();

        try {
            filterBo.or(accReqReqSide);
            filterBo.or(accReqRecSide);
        }
        catch (QbePatternConditionException e) {
            throw new DaoException("Error while building query for getAllAccepted", e);
        }
        return findMatching(filterBo);
    }
}
