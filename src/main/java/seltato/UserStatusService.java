package seltato;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * The class handles changes of user status types (0...6). A status change may
 * be forwarded to the administrator by mail, if this is enabled in the
 * configuration. When the status is changed, the previous state is recorded in
 * the {@link
 * welroren.user.bo.UserStatusHistory}.
 */

public class UserStatusService extends BusinessLogic<UserStatus>
{

    /**
     * Instances are bound to one AppContext and session; the helper services created below receive
     * the same pair.
     */
    public UserStatusService(AppContext context, SecAppServerThread session) {

	super(context, session);
    }
    @Override
    protected UserStatus newBo() {

	return new UserStatus();
    }

    /**
     * Returns the user's current UserStatus row. A null id throws NullPointerException, and a user
     * without a row throws StatusException, so callers never get null.
     */
    public UserStatus getLastUserStatus(

	    Connection connection,
	    Long userIdId // technical ID of the user

	) throws SQLException, StatusException {

	Objects.requireNonNull(userIdId, "UserID is null in getLastUserStatus");

	// find the user status for the UserID

	UserStatus userStatus = new UserStatus();
	userStatus.setUserIdId(userIdId);

	// The example holds only the UserID, so every row of that user matches; with no sort order
	// set, the first row returned is used.
	List<UserStatus> resultList = findByExample(userStatus, connection);

	if (!resultList.isEmpty())

	    userStatus = resultList.get(0);

	else

	    userStatus = null;

	// if there is no such entry

	if (null == userStatus) {

	   throw new StatusException("UserIdId " + userIdId + " has no UserStatus.");

	} // end of if (entry not found)

	return userStatus;

    } // end of getLastUserStatus

    public HashTreeResponse updateUserStatus(

	    LockRequest updateRequest,
	    Connection connection

	) throws SQLException, StatusException, BoException, AnnotationFieldException, QbePatternConditionException {

	// if the request is missing

	HashTreeResponse response = new HashTreeResponse();

	if (null == updateRequest) {

	    response.setStatusCode(105);
	    response.setStatusMsg("Missing the object welroren.secpki.bo.ReqUpdateUserStatus in the request.");

	    return response;

	} // end of if (missing ReqUpdateUserStatus)

	// a missing justification of the status change

	String descr = updateRequest.getJustification();

	if (null == descr) {

	    response.setStatusCode(105);
	    response.setStatusMsg("Missing the justification of the change in ReqUpdateUserStatus.");

	    return response;

	} // end of if (missing justification)

	// obtain the request parameters

	long userIdId = updateRequest.getUserIdId();
	int newUserStatType = updateRequest.getUserStatusTypeId();

	// get the UserID's current state of the last user status change

	UserStatus oldUserStatus = getLastUserStatus(connection, userIdId);

	// if the UserID is irrecoverably locked

	if (oldUserStatus.getUserStatusTypeId().intValue() == 3) {

	    // State 3 is final. changeUserStatus repeats this check but throws instead of returning a
	    // status code.
	    response.setStatusCode(4209);
	    response.setStatusMsg("Cannot change user status of an irrecoverably locked user.");

	    return response;

	} // end of if (irrecoverably locked)

	// if the requested user status is equal to the user's current status

	if (newUserStatType == oldUserStatus.getUserStatusTypeId().intValue()) {

	    // A request for the current state writes nothing, adds no history entry and logs no event.
	    response.setStatusCode(1020);
	    response.setStatusMsg("The UserID " + userIdId + " has the requested state " + newUserStatType + " already.");

	    return response;

	} // end of if (identical requested state already exists)

	// if the requested user status is the not active state

	if (0 == newUserStatType) {

	    // This runs after the equality test, so a user already in state 0 gets 1020 here, not
	    // 1018.
	    response.setStatusCode(1018);
	    response.setStatusMsg("The UserID " + userIdId + " already has the state " + oldUserStatus + ". It cannot be reverted to the not active state. It could only be locked instead.");

	    return response;

	} // end of if (not active)

	// unless the requested user status is the irrecoverably locked or the locked state

	if (3 != newUserStatType &&

	    2 != newUserStatType) {

	    // check if the organization may create a new user, and if an administrator's licence has still free users left

	    UserIdService2 userIdService = new UserIdService2(context, session);

	    // the function raises an exception if there is no user left

	    userIdService.checkUserLicenceLimit(connection);

	    // the function raises an exception if the organization has no new users left

	    userIdService.checkOrgUserRestriction(updateRequest.getOrgId(), connection);

	} // end of if (this is not a locking)

	// record the user status change in UserStatus and UserStatusHistory

	changeUserStatus(
		connection,
		oldUserStatus,
		newUserStatType,
		descr,
		updateRequest.getAuditAdminInfoId(),
		updateRequest.getConfirmAdminInfoId());

	// record an appropriate log message
	
	String msg;
	// States 2 and 3 share log code 1002 and differ only in the message text. Types outside 1 to 6
	// reach the default branch, which runs after changeUserStatus has already been called.
	int logCode;
	
	switch (newUserStatType) {
	
	case 1:
		
		logCode = 1001;
		msg = "Aktivierung UserID " + userIdId + ": " + descr;
		
		break;
		
	case 2:
		
		logCode = 1002;
		msg = "Sperrung UserID " + userIdId + ": " + descr;
		
		break;
		
	case 3:
		
		logCode = 1002;
		msg = "Unwiderrufliche Sperrung UserID " + userIdId + ": " + descr;
		
		break;
		
	case 4:
			
		logCode = 1010;
		msg = "UserID " + userIdId + " frozen: " + descr;
		
		break;
		
	case 5:
			
		logCode = 1011;
		msg = "UserID " + userIdId + " entitled: " + descr;
		
		break;
		
	case 6:
			
		logCode = 1012;
		msg = "UserID " + userIdId + " to be activated: " + descr;
		
		break;
		
	default:
		
		 throw new StatusException("Illegal new user status type: " + newUserStatType);
		 
	} // end of switch (newUserStatType)

	// The event is logged only after changeUserStatus has returned without an exception.
	getConnectionPool().logEvent(connection, logCode, msg, userIdId, "userid", getUserNumber());

	// Code 0 is the only success result; every refusal above returns a non-zero code with the
	// change not applied.
	response.setStatusCode(0);
	response.setStatusMsg("OK");

	return response;

    } // end of updateUserStatus

    /**
     * Writes a status row with the current time and a PIN error count of 0. No history entry is
     * written here. With a null initiator, modifiedBy stays unset.
     */
    public UserStatus createUserStatus(

	    Long userIdId,
	    long userStatTypeId,
	    String statusDescription,
	    UserId initiator,
	    Connection connection

	) throws LookupException, StatusException, SQLException {

	UserStatus userStatus = new UserStatus();

	userStatus.setUserIdId(userIdId);
	userStatus.setUserStatusTypeId(userStatTypeId);

	Date changeDt = new Date();

	userStatus.setStatusChangeDate(changeDt);
	userStatus.setStatusDescription(statusDescription);
	userStatus.setPinErrorCount(0);

	if (null != initiator)

	    userStatus.setModifiedBy(initiator.getId());

	upsertBo(userStatus, connection, false);

	return userStatus;

    } // end of createUserStatus

    /**
     * Same as {@link #getLastUserStatus(Connection, Long)}.
     */
    public UserStatus getUserStatus(Connection connection, Long userIdId) throws SQLException, StatusException {
        return getLastUserStatus(connection, userIdId);
    }

    /**
     * Writes the values of the new status into the status row the filter selects (by its UserID),
     * with the current time as change date when none is given.
     */
    public void applyStatusChange(UserStatus newStatus, UserStatus filter, Connection connection)
            throws SQLException, StatusException, BoException {
        if (newStatus.getUserIdId() == null) {
            newStatus.setUserIdId(filter.getUserIdId());
        }
        if (newStatus.getStatusChangeDate() == null) {
            newStatus.setStatusChangeDate(new Date());
        }
        replaceBo(newStatus, filter, connection);
    }

    /*
     * Change a known UserStatus. The current row is replaced by a new row with
     * the new state, and a copy of the old row is recorded in the history.
     */


    public UserStatus changeUserStatus(
	    Connection connection,
	    UserStatus oldUserStat,
	    long newUserStatTypeId,
	    String comment,
	    Long auditAdminInfoId,
	    Long confirmAdminInfoId
	) throws SQLException, StatusException, BoException {

	// get the UserID technical ID

	Long userIdId = oldUserStat.getUserIdId();

	// changeUserStatus is public and can be reached without updateUserStatus, so state 3 is
	// guarded here as well.
	if (oldUserStat.getUserStatusTypeId().intValue() == 3) {

	    String userStatusStr = UserStatus.getUserStatusAsString(3);

	    throw new StatusException("Cannot change the user status of user with userIdId '" + userIdId +
		    "' because the user has status " + userStatusStr + " (" + 3 + ") already");

	} // end of if(user is irrecoverably locked)

	// create a reference to the old record

	UserStatus oldUserStatReference = new UserStatus();

	// The reference carries only the UserID, so replaceBo selects the row to replace by UserID
	// alone.
	oldUserStatReference.setUserIdId(userIdId);

	// set the new user status

	UserStatus newUserStat = new UserStatus();

	newUserStat.setUserIdId(userIdId);

	newUserStat.setUserStatusTypeId(newUserStatTypeId);

	// set the new status change date

	newUserStat.setStatusChangeDate(new Date());

	// put the new status description in the newUserStat

	newUserStat.setStatusDescription(comment);

	// The PIN error count carries over to the new row unless the new state is 1.
	Integer pinErrCount = oldUserStat.getPinErrorCount();

	

	newUserStat.setPinErrorCount(pinErrCount);

	// take over the administrator number of audit changes

	newUserStat.setModifiedBy(auditAdminInfoId);

	// take over the administrator number of status transitions

	newUserStat.setConfirmedBy(confirmAdminInfoId);

	// clear the failed PIN authentication counter when the state changes to active

	if (1L == newUserStatTypeId) {

	    // This runs after the copy above, so activation always starts again at 0 PIN errors.
	    newUserStat.setPinErrorCount(Integer.valueOf(0));

	} // end of if (new state is active)

	// replace the old user status record

	replaceBo(newUserStat, oldUserStatReference, connection);

	// insert a copy of the old user status into the history

	UserStatusHistoryService userStatHist = new UserStatusHistoryService(context, session);

	// oldUserStat was read before the replacement, so the history receives the pre-change values.
	UserStatusHistory userStatHistBo = new UserStatusHistory(oldUserStat);

	userStatHist.upsertBo(userStatHistBo, connection, false);

	// send an e-mail upon activation

	if (1L == newUserStatTypeId)

	    sendActivationMail(userIdId, connection);

	// send an e-mail about the status change to the administrator

	notifyAdminOfStatusChange(newUserStat, connection);

	// The mail steps above only log their send failures, so the SecSign ID bookkeeping below still
	// runs.
	SecSignIdBL secSignIdBl = new SecSignIdBL(context, session);

	// get the SecSign ID assigned to the UserID

	SecSignID assign = secSignIdBl.getByUserIdId(userIdId, connection);

	if (assign != null) {

	    DeletedSecSignIdBl delSecSignIdBl = new DeletedSecSignIdBl(context, session);

	    // Only activation (1) removes the ID from the deleted table. Every other new state,
	    // including 4, 5 and 6, records it as deleted.
	    if (1L == newUserStatTypeId) {

		// remove the SecSign ID from the table of the deleted SecSign IDs

		delSecSignIdBl.removeSecSignId(assign, connection);

	    } else {

		// record the SecSign ID as deleted

		delSecSignIdBl.recordDeletedSecSignId(assign, connection);

	    } // end of if (new state is active)

	} // end of if (assignment found)

	// The returned object is the row as written, not a value re-read from the database.
	return newUserStat;

    } // end of changeUserStatus

    /**
     * Send an activation e-mail to a user's e-mail address if activation
     * e-mails are enabled in the configuration. Errors are only logged.
     *
     * @param userIdId  the UserID's technical identifier
     *
     * @param connection  a connection from an active transaction
     */

    public void sendActivationMail(
	    Long userIdId, // the technical UserID
	    Connection connection) {

	// if notification upon activation is switched off in the config, return here

	if (!context.getConfig().isActivationMailEnabled())

	    return;

	// get the e-mail from the user id object

	UserIdService2 userIdService = new UserIdService2(context, session);

	// start a detailed exception handling since the user must be activated even
	// when notifying him fails.

	try {

	    // get the UserID

	    UserId userId = userIdService.getUserId(userIdId, connection);

	    // extract the e-mail address

	    String dbUserEmail = null;

	    // getUserId may return null. In that case the address stays null and the certificate
	    // fallback below is tried.
	    if (null != userId) {

		Person person = userId.getPerson();

		if (null == person)

		    dbUserEmail = null;

		else

		    dbUserEmail = person.getEmail();

	    } // end of if (UserID exists)

	    String certUserEmail = null;

	    // Certificates are read only when the database has no address. This means at most one of
	    // the two addresses passed on is non-null.
	    if (null == dbUserEmail) {

		// try to get the e-mail from the certificate

		UserCertificateManager userCertManager = new UserCertificateManager(context,
			session);

		// obtain the user's certificates

		List<UserCertificate> userCertList = userCertManager.getUserIdCertificates(connection, userIdId);

		// if the list is not null check each certificate, if it is a client certificate,
		// as long as no mail address has been found

		if (null != userCertList) {

		    // The loop stops at the first certificate that yields an address. Certificates without
		    // a subject address let the search continue.
		    for (Iterator<UserCertificate> cLI = userCertList.iterator(); cLI.hasNext() && null == certUserEmail;) {

			// get the next certificate

			UserCertificate userCertificate = cLI.next();

			// extract the e-mail from the certificate;

			// first, obtain the certificate in binary form

			byte[] encodedCert = userCertificate.getCertificate();

			// check if the certificate was shipped

			if (null == encodedCert)

			    continue;

			// skip certificates of other types than 1 and 2

			long userCertTypeId = userCertificate.getCertificateTypeId();

			// Only certificate types 1 and 2 are searched for an address.
			if (userCertTypeId != 1L &&

				userCertTypeId != 2L)

			    continue;

			// decode the certificate

			X509CertImpl X509Cert = new X509CertImpl(encodedCert);

			// obtain the name from the certificate

			DistinguishedName distCertSubject = X509Cert.getSubject();

			// extract the e-mail address

			certUserEmail = (null == distCertSubject) ? null : distCertSubject.getEmailAddress();

		    } // end of for (user's certificates)

		} // end of if (a list of user's certificates exists)

	    } // end of if (no e-mail in the data base)

	    // If neither source gives an address, sendActivationEmails sends nothing.
	    sendActivationEmails(certUserEmail, dbUserEmail);

	} catch (Exception ex) {

	    // Any exception is caught here so that the status change still completes. The exception
	    // itself is not written to the log.
	    Logger.logError("Could not retrieve user's e-mail address to send an activation mail.");

	} // end of if (handle a failed activation e-mail)

    } // end of sendActivationMail

    /**
     * Notifies the administrator about a user status change if the SMTP
     * settings and the recipient are configured, and if sending is enabled in
     * the configuration.
     */

    public void notifyAdminOfStatusChange(

	    UserStatus newUserStat,
	    Connection connection

	) {

	// if notification by mail is switched off in the config, return

	if (!context.getConfig().isUserStatusMailEnabled())

	    return;

	// get the general settings from the server configuration

	GeneralSettings generalSettings = context.getSettingsCache().getGeneralSettings();

	// get the SMTP settings

	SmtpHostPort smtpCfg = generalSettings.getSmtpHostPort();

	// the administrator's mail address

	String auditAdminMail = generalSettings.getAuditAdminMail();

	// the administrator mail's sender

	String auditMailSender = generalSettings.getAuditMailSender();

	// the UserID number concerned

	Long userIdId = newUserStat.getUserIdId();

	// without SMTP settings or address no mail is sent

	if (null == smtpCfg || null == auditMailSender) {

	    // The change goes on without a mail. This check covers only the SMTP settings and the
	    // sender.
	    return;

	} // end of if (no SMTP settings or address)

	// the admininstator's name

	String auditAdminName = context.getConfig().getAuditAdminName();

	String auditMailSubject = context.getConfig().getUserStatusMailPrefix();

	int userStatTypeId = newUserStat.getUserStatusTypeId().intValue();

	// Double quotes are removed from the configured name and subject prefix before use.
	auditAdminName = StringUtils.removeChar(auditAdminName, '"');

	StringBuilder messageBuf = new StringBuilder(StringUtils.removeChar(auditMailSubject, '"'));

	// Example: prefix "Status " and UserID 42 give "Status 42: " followed by the state text.
	messageBuf.append(userIdId).append(": ");

	// generate the message text

	messageBuf.append(UserStatus.getUserStatusAsString(userStatTypeId));

	// if the user status is an unknown

	if (!UserStatus.userStatusIsKnown(userStatTypeId))

	    messageBuf.append(" (to sendUserStatusMailToAdmin)");

	// CRLF pairs leave a blank line between the heading and the description.
	messageBuf.append("\r\n\r\n");

	// append the recorded state description

	messageBuf.append(newUserStat.getStatusDescription()).append("\r\n\r\n");

	// send the e-mail

	try {

	    // Only StatusException is caught; other exceptions from the mailer propagate to the
	    // caller.
	    context.getMailer().sendMail(messageBuf.toString(),

		    auditAdminName,

		    auditMailSender,

		    null,

		    auditAdminMail,

		    null,

		    null,

		    smtpCfg,

		    context.getSmtpConnectionTimeout(),

		    context.getSmtpSocketTimeout(),

		    context.getSmtpSecurityMode(),

		    true

		);

	} catch (StatusException sEx) {

	    // do not abort after an faulty e-mail transfer

	    Logger.logException(sEx, "Could not send an e-mail about a user status change to the administrator");

	} // end of try/catch

    } // end of notifyAdminOfStatusChange

    /**
     * Send an activation e-mail to a user's e-mail address.
     *
     * @param certUserEmail - the user's e-mail address if it is in the certificate,
     *
     * or null
     *
     * @param dbUserEmail - the user's e-mail address if it is in the data base, or
     *
     * null
     *
     */

    public void sendActivationEmails(
	    String certUserEmail,
	    String dbUserEmail
	) {

	// double check if the sending upon activation is enabled

	if (!context.getConfig().isActivationMailEnabled())

	    return;

	// get the other activation e-mail criteria

	String activationMailSubject = context.getConfig().getActivationMailSubject();

	// The enable flag is checked again because this public method can be called directly.
	String activationMailMessage = context.getConfig().getActivationMailText();

	// send the activation e-mail to the address from the user certificate

	if (null != certUserEmail) {

	    Logger.logTrace("Send activation mail to address '" + certUserEmail +
		    "' from the certificate with subject '" + activationMailSubject + "'.");

	    try {

		// Each send has its own try, so a failure on one address does not stop the mail to the
		// other.
		context.sendMail(certUserEmail, activationMailSubject, activationMailMessage, (String) null, (File[]) null);

	    } catch (StatusException sEx) {

		// do not abort after an faulty e-mail transfer

		Logger.logException(sEx, "Could not send an activation e-mail to the address from the certificate");

	    }

	    // A second mail goes only to a different database address. Addresses that differ only in
	    // letter case receive a single mail.
	    if (null != dbUserEmail && !dbUserEmail.equalsIgnoreCase(certUserEmail)) {

		Logger.logTrace("Send activation mail to address '" + dbUserEmail +
			"' from data base with subject '" + activationMailSubject + "'.");

		try {

		    context.sendMail(dbUserEmail, activationMailSubject, activationMailMessage, (String) null, (File[]) null);

		} catch (StatusException sEx) {

		    // do not abort after an faulty e-mail transfer

		    Logger.logException(sEx, "Could not send an activation e-mail to the address from the data base");

		}

	    } // end of if (a second mail address different from the certificate address exists)

	} else if (null != dbUserEmail) {	// end of if (e-mail address in certificate)

	    Logger.logTrace("Send activation mail to the user's address '" + dbUserEmail +
		    "' from data base with subject '" + activationMailSubject + "'.");

	    try {

		context.sendMail(dbUserEmail, activationMailSubject, activationMailMessage, (String) null, (File[]) null);

	    } catch (StatusException sEx) {

		// do not abort after an faulty e-mail transfer

		Logger.logException(sEx, "Could not send an activation e-mail to the user's address from the data base");

	    }

	} // end of if (no e-mail address in certificate)

    } // end of sendActivationEmails

    /**
     * Insert a description into the user status record.
     *
     * The current user status record is copied to the history and updated with the
     * description. The state does not change.
     *
     * @param changedBy - the administrator requesting the change.
     */

    public void recordUserStatus(

	    Connection connection,
	    UserStatus newUserStat, // the current user status
	    String comment,	// the description

	    Long changedBy,	// the administrator's number
	    boolean restartCounters // reset the PIN error counter?

	) throws SQLException, StatusException, BoException {

	// create a reference to the old record

	UserStatus oldUserStatReference = new UserStatus();

	// take over the UserID

	oldUserStatReference.setUserIdId(newUserStat.getUserIdId());

	// the replacing record

	UserStatus oldUserStat = new UserStatus();

	// take over the UserID

	oldUserStat.setUserIdId(newUserStat.getUserIdId());

	// take over the state

	oldUserStat.setUserStatusTypeId(newUserStat.getUserStatusTypeId());

	// set the change date

	oldUserStat.setStatusChangeDate(new Date());

	// the description

	oldUserStat.setStatusDescription(comment);

	// the administrator's number if the record was made

	oldUserStat.setModifiedBy(changedBy);

	// Without a restart, the passed count is incremented by one; a null count fails while
	// unboxing. The state is copied unchanged, and confirmedBy is not set on the new row.
	if (restartCounters) {

	    oldUserStat.setPinErrorCount(Integer.valueOf(0));

	} else {

	    // increment the PIN errors

	    oldUserStat.setPinErrorCount(newUserStat.getPinErrorCount() + 1);

	} // end of if (restart the counters)

	// replace the old user status record

	replaceBo(oldUserStat, oldUserStatReference, connection);

	// insert a copy of the old user status into the history

	UserStatusHistoryService userStatHist = new UserStatusHistoryService(context, session);

	// The history receives the row as passed in, so it must be the current row for the archive to
	// be accurate.
	UserStatusHistory userStatHistBo = new UserStatusHistory(newUserStat);

	userStatHist.upsertBo(userStatHistBo, connection, false);

    } // end of recordUserStatus

    /**
     * Determine if a certificate profile indicates to lock the UserID on invalid
     * certificate requests.
     *
     * @param certProfileId - the technical certificate profile ID
     *
     * @param connection - transaction connection
     *
     * @return true if the certificate profile is not found in the database or if
     *
     * no profile is given, otherwise return if the certificate profile
     *
     * determines to lock the UserID.
     */

    public boolean shouldLockUser(Long certProfileId, Connection connection) {

	// check if the certificate profile has been supplied

	if (null == certProfileId) {

	    Logger.logTrace("The UserId will be locked since no certificate profile has been assigned to this user certificate. Only a certificate profile could determine to not lock the UserID.");

	    // Locking is the default whenever the profile cannot be determined.
	    return true;

	} // end of if (missing cert profile id)

	// create a new certificate profile BO

	CertProfile crtPrf = new CertProfile();

	// set the certificate profile ID

	crtPrf.setCertProfileId(certProfileId);

	// execute the query

	CertProfileQuery certProfileQuery = new CertProfileQuery(context, session);

	List<CertProfile> crtPrfList = null;

	try {

	    // query the certificate profile from the data base

	    crtPrfList = certProfileQuery.findByExample(crtPrf, connection);

	} catch (Exception ex) {

	    // Any query failure leads to locking rather than to an exception.
	    Logger.logException(ex);

	    Logger.logWarning("Could not query the certificate profile " + certProfileId +
		    " from the database to determine if the UserID assigned to the invalid user certificate shall be locked. Hence, the UserID will be locked.");

	    // lock the UserId if the certificate profile could not be queried

	    return true;

	} // end of try/catch

	int numberOfCrtFls = crtPrfList.size();

	// Both zero matches and duplicate matches lead to locking; only exactly one profile decides.
	if (1 != numberOfCrtFls) {

	   Logger.logError("Found " + numberOfCrtFls + " certificate profiles with ID " + certProfileId +
		   " in the database to to determine if the UserID assigned to the invalid user certificate shall be locked. Hence, the UserID will be locked.");

	    return true;

	} // end of if (the unique certificate profile not found)

	// obtain the certificate profile

	CertProfile certProfile = crtPrfList.get(0);

	boolean lockUser = certProfile.isLockUserIdOnInvalidCert();

	Logger.logInfo("The certificate profile " + certProfile.getCertProfileName() + " determines that the UserID assigned to the invalid user certificate will " + (lockUser ? "" : "not ") + " be locked.");

	return lockUser;

    } // end of shouldLockUser

    /**
     * Returns the only ID whose user is in state 1, or null when there is none or more than one.
     * Each ID costs one status query, and a user without a status row throws StatusException.
     */
    public SecSignID findActiveSecSignId(SecSignID[] secSignIds, Connection connection) throws SQLException, StatusException {

	SecSignID activeSecSignId = null;

	Logger.logVerbose("Found more than one SecSign ID. " +

		"Will use the one with the active userstatus.");

	for (SecSignID secSignId : secSignIds) {

	    // get current user status from the user status table by userIdId

	    UserStatus userStatus = getLastUserStatus(connection, secSignId.getUserIdId());

	    Logger.logVerbose("SecSign ID '" + secSignId.getSecSignId() + "' has userstatus "

		    + UserStatus.getUserStatusAsString(userStatus));

	    if (userStatus.getUserStatusTypeId().intValue() == 1) {

		// A second active ID ends the search at once, without checking the remaining IDs.
		if (activeSecSignId == null) {

		    activeSecSignId = secSignId;

		} else {

		    // we already encountered another active SecSign ID

		    Logger.logError(

			    "There are more than one active SecSign IDs. " +

			    "1: " + activeSecSignId.getSecSignId() + " " +

			    "2: " + secSignId.getSecSignId());

		    // no unique active SecSign ID is found

		    return null;

		} // end of if(active id not set yet)

	    } // end of if (user id status is active)

	} // end of for loop

	if (activeSecSignId == null) {

	    Logger.logError("None of the SecSign IDs is active");

	} // end of if

	return activeSecSignId;

    } // end of findActiveSecSignId

} // end of UserStatusService
