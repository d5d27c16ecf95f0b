package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * Searches in the archived user status in the {@link
 * welroren.user.bo.UserStatusHistory} to find the last state with the
 * requested user status.
 */

public class UserStatusHistoryService extends BusinessLogic<UserStatusHistory>
{

    public UserStatusHistoryService(AppContext context, SecAppServerThread session) {
	
	super(context, session);
    }
    @Override
    protected UserStatusHistory newBo() {

	return new UserStatusHistory();
    }
    
    /*
     * find the UserID's last UserStatus 1, the active state
     */
    
   public UserStatus getLastActiveUserStatus(

       Connection connection,
       Long userIdId // technical UserID from table UserId

   ) throws SQLException {

       Objects.requireNonNull(userIdId, "UserID is null in getLastActiveUserStatus");

       // Shorthand for type 1; the same rules and null result apply.
       return getLastUserStatusOfType(1, connection, userIdId);

   } // end of getLastActiveUserStatus

    /**
     * Find the UserID's last UserStatus of a requested type in the
     * {@link welroren.user.bo.UserStatusHistory} archive. If no
     * entry with the  UserID exists, return null.
     *
     * @return the last UserStatus of the requested type for the UserID.
     */

    public UserStatus getLastUserStatusOfType(

	    int userStatusTypeId, // requested status type
	    Connection connection,
	    Long userIdId // technical UserID from table UserId

	) throws SQLException {

	Objects.requireNonNull(userIdId, "UserID is null in getLastUserStatusOfType");

	// find the user status for the UserID

	UserStatusHistory userStatus = new UserStatusHistory();

	userStatus.setUserIdId(userIdId);

	// set the status type

	userStatus.setUserStatusTypeId((long) userStatusTypeId);

	// sort descending so that the last UserStatusHistory record of this type goes
	// first

	userStatus.setSortOrder("statusChangeDate DESC");

	// limit the result to one state history record

	userStatus.setMaxBoNr(1L);

	// Descending date order with at most one row makes this the latest archived entry of the type.
	List<UserStatusHistory> resultList = findByExample(userStatus, connection);

	if (!resultList.isEmpty()) {

	    // The caller receives a UserStatus filled by copyAll, not the history object.
	    UserStatus returnedUserStatus = new UserStatus();

	    // convert to a UserStatus object

	    return copyAll(

		    resultList.get(0),
		    returnedUserStatus

		);

	}

	// The history holds only replaced rows, so a type present only in the current UserStatus row
	// gives null here.
	return null;

    } // end of getLastUserStatusOfType
    
   /**
	 * Find the first user status history entry for a user ID after a given date.
	 *
	 * @param userStatusTypeId
	 *            - the user status type ID, e.g. 1 for an already activated UserID
	 *
	 * @return null if no entry exists, otherwise the first entry
	 *
	 * @param connection
	 *            - the transaction connection
	 *
	 * @param userIdId
	 *            - the UserID technical key
	 */

    public UserStatus getFirstUserStatusOfTypeAfter(

	    int userStatusTypeId, // the requested status type
	    Date afterDate, // find status changes after 'afterDate'
	    Connection connection,
	    Long userIdId) throws SQLException, BoException, AnnotationFieldException, QbePatternConditionException {

	Objects.requireNonNull(userIdId, "UserID is null in getFirstUserStatusOfTypeAfter");

	// set the state history data object for the query

	UserStatusHistory userStatus = new UserStatusHistory();

	userStatus.setUserIdId(userIdId);
	userStatus.setUserStatusTypeId((long) userStatusTypeId);
	// Ascending order makes get(0) the earliest match. No row limit is set, so every match is
	// loaded.
	userStatus.setSortOrder("statusChangeDate ASC");

	// the status change date must follow the given date

	userStatus.addPatternCondition("statusChangeDate",
		6,

		afterDate);

	// execute the query

	List<UserStatusHistory> resultList = findByExample(userStatus, connection);

	// if an entry exists

	if (!resultList.isEmpty()) {

	    UserStatusHistory userStatusHist = resultList.get(0);

	    // Only these seven fields are copied; any other UserStatus field stays unset.
	    UserStatus firstUserStatus = new UserStatus();

	    firstUserStatus.setUserIdId(userStatusHist.getUserIdId());
	    firstUserStatus.setUserStatusTypeId(userStatusHist.getUserStatusTypeId());
	    firstUserStatus.setStatusChangeDate(userStatusHist.getStatusChangeDate());
	    firstUserStatus.setStatusDescription(userStatusHist.getStatusDescription());
	    firstUserStatus.setPinErrorCount(userStatusHist.getPinErrorCount());
	    firstUserStatus.setModifiedBy(userStatusHist.getModifiedBy());
	    firstUserStatus.setConfirmedBy(userStatusHist.getConfirmedBy());

	    return firstUserStatus;

	}

	return null;

    } // end of getFirstUserStatusOfTypeAfter

}
