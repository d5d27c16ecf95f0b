package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Country;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ActiveUser;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Business logic of the user ids (table UserId): loading a user with his person, status, PIN and
 * groups, the login and process access checks, and the clean-up of everything bound to a user.
 */
public class UserIdService2 extends BusinessLogic<UserId> {

	/** A creator or limit id that stands for no user, so no limit applies to it. */
	public static final Long NO_LIMIT = Long.valueOf(-1L);

	/** User status type of an active user; every other type refuses the login. */
	private static final long STATUS_ACTIVE = 1L;

	/** User status type of a user that is not active yet. */
	private static final long STATUS_NOT_ACTIVE = 0L;

	/** Status code sent when the login of a user is refused. */
	private static final int LOGIN_REFUSED = 1014;

	/** User id type of a SecSign ID. */
	private static final long TYPE_SECSIGN_ID = 17L;

	public UserIdService2(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected UserId newBo() {
		return new UserId();
	}

	// ======================= LOADING ================================================

	/** The user id with its type. */
	public UserId getUserId(Long userIdId, Connection connection) throws SQLException, StatusException {
		UserId userId = findById(userIdId, connection);
		if (userId != null) {
			userId.setUserIdType(new UserIdTypeDao2(context, session).findById(userId.getUserIdTypeId(), connection));
		}
		return userId;
	}

	public UserId findUserById(Long userIdId, Connection connection) throws SQLException, StatusException {
		return findById(userIdId, connection);
	}

	public UserId loadUserIdById(Long userIdId, Connection connection) throws SQLException, StatusException {
		return loadUserId(connection, userIdId, false);
	}

	public UserId loadUserId(Long userIdId, Connection connection) throws SQLException, StatusException {
		return loadUserId(connection, userIdId, false);
	}

	public UserId loadUserId(Long userIdId, boolean withGroups, Connection connection) throws SQLException, StatusException {
		return loadUserId(connection, userIdId, withGroups);
	}

	public UserId loadUserIdDetails(Long userIdId, Connection connection) throws SQLException, StatusException {
		return loadUserId(connection, userIdId, true);
	}

	/**
	 * Loads a user id with its person, status and PIN; its groups too when asked. Returns null when
	 * there is no user id of that number.
	 */
	public UserId loadUserId(Connection connection, long userIdId, boolean withGroups) throws SQLException, StatusException {
		UserId userId = findById(Long.valueOf(userIdId), connection);
		if (null == userId) {
			return null;
		}
		if (null != userId.getPersonId()) {
			userId.setPerson(new PersonDao2(context, session).findPerson(userId.getPersonId(), connection));
		}
		// The status may be null; when several status rows exist, findUserStatus takes the last
		// one returned.
		userId.setUserStatus(findUserStatus(userId.getId(), connection));
		Pin pin = new Pin();
		pin.setUserIdId(userId.getId());
		// Only the first PIN account found is kept; a user without one keeps a null PIN.
		List<Pin> pins = findByExample(pin, connection);
		if (!pins.isEmpty()) {
			userId.setPin(pins.get(0));
		}
		// Without withGroups the groups are not loaded.
		if (withGroups) {
			List<UserGroup> groups = new UserGroupDao2(context, session).findByUserId(userId.getId(), connection);
			userId.setUserGroups(groups.toArray(new UserGroup[0]));
		}
		return userId;
	}

	/**
	 * Loads a user id with its groups and logs the groups found.
	 */
	public UserId loadUserIdWithGroupLog(Connection connection, Long userIdId, boolean withDataItems) throws SQLException, StatusException {
		// Groups are not loaded here, as they are read below with the extra options; this way they
		// are read only once.
		UserId userId = loadUserId(connection, userIdId.longValue(), false);
		// Unlike loadUserId, an unknown id throws; a null id fails on longValue before any query.
		if (null == userId) {
			throw new StatusException("No UserID with ID " + userIdId + " found.");
		}
		List<UserGroup> groups = new UserGroupDao2(context, session).findByUserIdWithOptions(userIdId, true, withDataItems, connection);
		userId.setUserGroups(groups.toArray(new UserGroup[0]));
		StringBuilder names = new StringBuilder();
		for (UserGroup group : groups) {
			names.append(names.length() == 0 ? "" : ", ").append(group.getName());
		}
		Logger.logFine("UserID " + userIdId + " is member of the user groups: " + names);
		return userId;
	}

	public UserId findUserIdByPersonId(Long personId, Connection connection) throws SQLException, StatusException {
		UserId pattern = new UserId();
		pattern.setPersonId(personId);
		List<UserId> result = findByExample(pattern, connection);
		// When several user ids share the person, the first one returned is taken.
		return result.isEmpty() ? null : result.get(0);
	}

	public List<UserId> findUserIdList(UserId filter, Connection connection) throws SQLException {
		return findByExample(filter, connection);
	}

	public long countUserIds(UserId filter, Connection connection) throws SQLException {
		return countRows(filter, connection);
	}

	public List<UserId> getUserIdsForExtPersonData(String content, int personDataTypeId, Long orgId, Connection connection) throws StatusException {
		List<UserId> result = new ArrayList<>();
		try {
			ExtPersonData data = new ExtPersonData();
			data.setContent(content);
			data.setPersonDataTypeId(Long.valueOf(personDataTypeId));
			// The result is not deduplicated: a user whose person matches several data entries
			// appears once per entry.
			for (ExtPersonData found : findByExample(data, connection)) {
				UserId pattern = new UserId();
				pattern.setPersonId(found.getPersonId());
				pattern.setOrgId(orgId);
				result.addAll(findByExample(pattern, connection));
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not read the UserIDs of the personal data '" + content + "': " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * The user, his e-mail address and his language (from his ID profile, else from his person).
	 */
	public SourceKey<UserId, String, String> getUserEmailAndLanguage(Long userIdId, Connection connection) throws StatusException {
		try {
			UserId userId = loadUserId(userIdId, connection);
			String email = null;
			String language = null;
			// Only the e-mail address falls back to the person; the language stays null without an
			// ID profile. An empty profile address counts as missing.
			IdProfile profile = findIdProfile(userIdId, connection);
			if (null != profile) {
				email = profile.getEmailAddress();
				language = profile.getLanguage();
			}
			if (StringUtils.isNullOrEmpty(email) && null != userId && null != userId.getPerson()) {
				email = userId.getPerson().getEmail();
			}
			// The user in the result may be null when the id is unknown; that case throws nothing.
			return new SourceKey<>(userId, email, language);
		}
		catch (SQLException e) {
			throw new StatusException("Could not read the e-mail address and language of UserID " + userIdId + ": " + e.getMessage(), e);
		}
	}

	public String getUserEmail(Long userIdId, Connection connection) throws SQLException, StatusException {
		return getUserEmailAndLanguage(userIdId, connection).getEmail();
	}

	/**
	 * The login name of the user in the directories: his SecSign ID, else the name of his PIN
	 * account, else the user name of his ID profile. Null when he has none.
	 */
	public String getUserSecret(Long userIdId, Connection connection) throws SQLException {
		if (null == userIdId) {
			return null;
		}
		SecSignID pattern = new SecSignID();
		pattern.setUserIdId(userIdId);
		// Precedence is SecSign ID, then PIN account, then ID profile; the first hit of each
		// lookup wins.
		List<SecSignID> secSignIds = findByExample(pattern, connection);
		if (!secSignIds.isEmpty()) {
			return secSignIds.get(0).getUserName();
		}
		welroren.pintan.bo.Pin pin = new welroren.pintan.bo.Pin();
		pin.setUserIdId(userIdId);
		List<welroren.pintan.bo.Pin> pins = new PinAccountManager(context, null).findByExample(pin, connection);
		if (!pins.isEmpty()) {
			return pins.get(0).getAccountName();
		}
		IdProfile profile = findIdProfile(userIdId, connection);
		return null == profile ? null : profile.getUserName();
	}

	public Long getCountryId(String country, Connection connection) throws SQLException {
		if (StringUtils.isNullOrEmpty(country)) {
			return null;
		}
		// Reads every country on each call. The match ignores case and compares the code and all
		// three short names; the first matching country wins.
		for (Country c : findByExample(new Country(), connection)) {
			if (country.equalsIgnoreCase(c.getCode()) || country.equalsIgnoreCase(c.getShortName())
					|| country.equalsIgnoreCase(c.getShortName2()) || country.equalsIgnoreCase(c.getShortName3())) {
				return c.getCountryId();
			}
		}
		return null;
	}

	public List<UserCertificate> findCertificatesOfUserId(UserCertificate pattern, Long userIdId, UserCrtBelongsToDao belongsToDao,
			Connection connection) throws SQLException, StatusException {
		// The caller's pattern is changed: its user id is overwritten with userIdId.
		pattern.setUserIdId(userIdId);
		List<UserCertificate> result = new ArrayList<>(findByExample(pattern, connection));
		Set<Long> hashes = new HashSet<>();
		for (UserCertificate cert : result) {
			hashes.add(cert.getHashCertificate());
		}
		UserCrtBelongsTo belongs = new UserCrtBelongsTo();
		belongs.setUserIdId(userIdId);
		for (UserCrtBelongsTo link : belongsToDao.findByExample(belongs, connection)) {
			// add returns false for a hash already seen, so a certificate that is both owned and
			// linked, or linked twice, is read once.
			if (!hashes.add(link.getHashCertificate())) {
				continue;
			}
			UserCertificate byHash = new UserCertificate();
			byHash.setHashCertificate(link.getHashCertificate());
			// One hash may match several certificate rows; all of them are added.
			result.addAll(findByExample(byHash, connection));
		}
		return result;
	}

	// ======================= CHECKS ================================================

	/**
	 * Returns why the user may not log in, or null when he may.
	 */
	public String checkLoginStatus(Connection connection, Long userIdId, boolean isLoginRequest) throws SQLException, StatusException {
		// The order of the checks decides which reason is returned: missing id, then missing
		// status, then inactive status.
		if (null == userIdId) {
			return "No UserID given.";
		}
		UserStatus status = findUserStatus(userIdId, connection);
		if (null == status || null == status.getUserStatusTypeId()) {
			return "UserID " + userIdId + " has no user status.";
		}
		// Any status type other than 1 refuses the login, the not-active type 0 included.
		if (status.getUserStatusTypeId().longValue() != STATUS_ACTIVE) {
			return "UserID " + userIdId + " is not active (user status " + status.getUserStatusTypeId() + ").";
		}
		// Only login requests log the allowed login; checkLogin logs a refusal.
		if (isLoginRequest) {
			Logger.logFine("Login of UserID " + userIdId + " allowed.");
		}
		return null;
	}

	/**
	 * Returns an error response when the user may not log in, or null when he may.
	 */
	public PinTanFlagsResponse checkLogin(Connection connection, Long userIdId, boolean isLoginRequest) throws StatusException {
		String reason;
		try {
			reason = checkLoginStatus(connection, userIdId, isLoginRequest);
		}
		catch (SQLException e) {
			throw new StatusException("Could not check the login of UserID " + userIdId + ": " + e.getMessage(), e);
		}
		// Null means the login is allowed, so callers must test for null rather than for a status
		// code.
		if (null == reason) {
			return null;
		}
		Logger.logWarning(reason);
		PinTanFlagsResponse response = new PinTanFlagsResponse();
		response.setStatusCode(LOGIN_REFUSED);
		response.setStatusMsg(reason);
		return response;
	}

	public boolean isSysAdmin(UserId userId, Connection connection) throws SQLException, StatusException {
		if (null == userId || null == userId.getId()) {
			return false;
		}
		// Only the system administrators of the user's own organisation count.
		return new UserGroupDao2(context, session).findSysAdminIds(userId.getOrgId(), connection).contains(userId.getId());
	}

	/**
	 * Same as {@link #checkProcessAccess(UserId, String, boolean, InetAddress, Connection)} for the
	 * user with the given database id.
	 */
	public ProcessSnapshot checkProcessAccess(Long userIdId, String dotComName, boolean notify, InetAddress clientAddress,
			Connection connection) throws SQLException, StatusException, BoException {
		return checkProcessAccess(getUserId(userIdId, connection), dotComName, notify, clientAddress, connection);
	}

	/**
	 * Checks whether one of the user's groups (Anonymous included) grants the data process of the
	 * given class name from the given address.
	 */
	public ProcessSnapshot checkProcessAccess(UserId userId, String dotComName, boolean notify, InetAddress clientAddress,
			Connection connection) throws SQLException, StatusException, BoException {
		DataProcess dataProcess = (DataProcess) new DataProcessService(context, session).resolveDotComName(dotComName, connection);
		// A null user is looked up with a null id.
		List<UserGroup> groups = new UserGroupDao2(context, session).findByUserId(null == userId ? null : userId.getId(), connection);
		return checkGroupsAccess(groups, dataProcess, clientAddress, null, connection, notify);
	}

	public ProcessSnapshot checkGroupsAccess(Collection<UserGroup> groups, DataProcess dataProcess, InetAddress clientAddress,
			Map<String, AbstractTransferObject> hierarchyCache, Connection connection) throws SQLException, BoException {
		// This overload always notifies.
		return checkGroupsAccess(groups, dataProcess, clientAddress, hierarchyCache, connection, true);
	}

	private ProcessSnapshot checkGroupsAccess(Collection<UserGroup> groups, DataProcess dataProcess, InetAddress clientAddress,
			Map<String, AbstractTransferObject> hierarchyCache, Connection connection, boolean notify) throws SQLException, BoException {
		UserGroupDao2 groupDao = new UserGroupDao2(context, session);
		// The first group that grants access decides; with no groups the snapshot is inactive.
		for (UserGroup group : groups) {
			if (groupDao.hasProcessAccess(group, dataProcess, clientAddress, null, connection)) {
				return new ProcessSnapshot(dataProcess, notify, true);
			}
		}
		return new ProcessSnapshot(dataProcess, notify, false);
	}

	public PinTanFlagsResponse loadSigningConfig(Connection connection, Long userIdId, boolean throwIfMissing) throws StatusException {
		try {
			// A null userIdId fails on longValue. The groups are loaded too.
			UserId userId = loadUserId(connection, userIdId.longValue(), true);
			if (null == userId) {
				if (throwIfMissing) {
					throw new StatusException("No UserID with ID " + userIdId + " found.");
				}
				return null;
			}
			PinTanFlagsResponse response = new PinTanFlagsResponse();
			// The expression short-circuits: the query for linked certificates runs only when the
			// user has neither a PIN nor loaded certificates.
			response.setFlag(Boolean.valueOf(null != userId.getPin() || !userId.getUserCertificates().isEmpty()
					|| !findCertificatesOfUserId(new UserCertificate(), userIdId, new UserCrtBelongsToDao(context, session), connection).isEmpty()));
			response.setTimestamp(Long.valueOf(System.currentTimeMillis()));
			// Status 0 with a false flag means the user exists but has nothing to sign with.
			response.setStatusCode(0);
			return response;
		}
		catch (SQLException e) {
			throw new StatusException("Could not load the signing configuration of UserID " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The usage figures the licence limits apply to: the user ids by kind, the external users and
	 * the organisations from the database, and the counts of the current counting year from the
	 * licence counters.
	 */
	public LicenceInformation getLicenceInformation(Connection connection, LicenceInformationRequest request) throws SQLException {
		LicenceInformation info = new LicenceInformation();
		// Counts user ids of every type, so the available accounts below depend on this total, not
		// on the per-type counts.
		long total = countAll(connection);
		info.setTotalAccounts(total);
		info.setSmartcardAccounts(countUserIdsOfType(1L, connection));
		info.setPinAccounts(countUserIdsOfType(4L, connection));
		info.setMobileAccounts(countUserIdsOfType(TYPE_SECSIGN_ID, connection));
		ExternalUserService externalUsers = new ExternalUserService(context, session);
		info.setExternalUsers(externalUsers.countAllUsers(connection));
		info.setActiveExternalUsers(externalUsers.countActiveLastYear(connection));
		info.setOrgs(new OrgDao(context, session).countOrgs(connection));
		// no limit (0 or less) leaves the available accounts null
		long limit = context.getLicenceConfig().getUserIdLimit();
		// Example: a limit of 100 gives 0 with 120 users and 70 with 30 users.
		info.setAvailableAccounts(limit > 0 ? Long.valueOf(Math.max(0L, limit - total)) : null);
		info.setCountYearStart(LicenceConfig.getCurrentYearStartDate());
		LicenceCounters counters = LicenceCounters.getInstance();
		// Without licence counters the counting-year figures are left unset.
		if (counters != null) {
			// The sum in setCreatedSigs reads these values back, so each of its parts must be set
			// before it. The simple local signatures are not part of that sum.
			info.setVerifiedSigs(counters.getSignatureVerifications());
			info.setNumPagesOfVerifiedSigs(counters.getSignedPages());
			info.setVerifiedEmailSigs(counters.getEmailSignatureVerifications());
			info.setCreatedSimpleSigs(counters.getSimpleSignatureCreations());
			info.setCreatedAdvancedSigs(counters.getAdvancedSignatureCreations());
			info.setRmtIdentifications(counters.getRemoteIdentifications());
			info.setEidIdentifications(counters.getEIdIdentifications());
			info.setCreatedAdvancedSealSigs(counters.getAdvancedSealSignatures());
			info.setCreatedQualifiedSealIdSigs(counters.getQualifiedSealIdSignatures());
			info.setCreatedQualifiedSigs(counters.getQualifiedSignatures());
			info.setCreatedQualifiedSealSigs(counters.getQualifiedSealSignatures());
			info.setCreatedSimpleRmtSigs(counters.getSimpleRemoteSignatures());
			info.setCreatedAdvancedRmtSigs(counters.getAdvancedRemoteSignatures());
			info.setCreatedQualifiedRmtSigs(counters.getQualifiedRemoteSignatures());
			info.setCreatedQualifiedRmtSealSigs(counters.getQualifiedRemoteSealSignatures());
			// local and remote signatures, as the licence counts them together
			info.setCreatedSigs(info.getCreatedAdvancedSigs() + info.getCreatedAdvancedSealSigs() + info.getCreatedQualifiedSealIdSigs()
					+ info.getCreatedQualifiedSigs() + info.getCreatedQualifiedSealSigs() + info.getCreatedSimpleRmtSigs()
					+ info.getCreatedAdvancedRmtSigs() + info.getCreatedQualifiedRmtSigs() + info.getCreatedQualifiedRmtSealSigs());
			info.setSecSignIdLogins(counters.getSecSignIdLogIns());
			info.setPasswordLogins(counters.getPasswordLogIns());
			info.setFidoLogins(counters.getFidoLogIns());
			info.setTotpLogins(counters.getTotpLogIns());
			info.setMailOtpLogins(counters.getMailOtpLogIns());
			info.setSmsCount(counters.getSmsCount());
		}
		return info;
	}

	private long countUserIdsOfType(long userIdTypeId, Connection connection) throws SQLException {
		UserId pattern = new UserId();
		pattern.setUserIdTypeId(Long.valueOf(userIdTypeId));
		return countRows(pattern, connection);
	}

	/**
	 * Throws when the licence allows no further user.
	 */
	public void checkUserLicenceLimit(Connection connection) throws StatusException {
		LicenceConfig licence = context.getLicenceConfig();
		// A missing, unset or expired licence refuses every creation, whatever its limit.
		if (null == licence || !licence.isLicenceSet() || licence.isExpired()) {
			throw new StatusException("No valid licence: no user can be created.");
		}
		long max = licence.getUserIdLimit();
		try {
			// Example: with a limit of 50 and 50 user ids, the next user is refused. A limit of 0
			// or less means no limit. The count and the later insert are separate statements.
			if (max > 0 && countAll(connection) >= max) {
				throw new StatusException("The licence allows no more than " + max + " users.");
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not count the users: " + e.getMessage(), e);
		}
	}

	/**
	 * Throws when the organization has reached its maximum number of SecSign ID users.
	 */
	public void checkOrgUserRestriction(Long orgId, Connection connection) throws StatusException {
		try {
			OrgRestriction restriction = new OrgRestrictionDao(context, session).findRestriction(orgId, connection);
			Long max = null == restriction ? null : restriction.getMaxSecSignUsers();
			// A missing restriction or a negative maximum means no limit; a maximum of 0 refuses
			// every further SecSign ID user.
			if (null == max || max.longValue() < 0) {
				return;
			}
			if (countActiveSecSignIds(orgId, connection) >= max.longValue()) {
				throw new StatusException("The organization " + orgId + " may not have more than " + max + " SecSign ID users.");
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not count the users of organization " + orgId + ": " + e.getMessage(), e);
		}
	}

	/** The number of user ids of the organisation. */
	public long countUsers(Long orgId, Connection connection) throws SQLException {
		UserId pattern = new UserId();
		pattern.setOrgId(orgId);
		return countRows(pattern, connection);
	}

	public long countActiveSecSignIds(Long orgId, Connection connection) throws SQLException {
		// Counts only user ids of type 17 that have an active status and a SecSign ID row; orgId
		// must not be null.
		String sql = "SELECT COUNT(*) FROM " + getQualifiedTableName(new SecSignID()) + " s JOIN " + getQualifiedTableName(new UserId())
				+ " u ON u.userIdId = s.userIdId JOIN " + getQualifiedTableName(new UserStatus()) + " st ON st.userIdId = u.userIdId"
				+ " WHERE u.orgId = ? AND u.userIdTypeId = ? AND st.userStatusTypeId = ?";
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setLong(1, orgId.longValue());
			ps.setLong(2, TYPE_SECSIGN_ID);
			ps.setLong(3, STATUS_ACTIVE);
			try (ResultSet rs = ps.executeQuery()) {
				// COUNT(*) returns one row; the fallback 0 only covers an empty result.
				return rs.next() ? rs.getLong(1) : 0L;
			}
		}
	}

	// ======================= CREATION ================================================

	public void insert(UserId userId, Connection connection) throws StatusException, SQLException {
		// The generated id is written back, so dependent rows can refer to the object right after.
		userId.setId(insertAndGetId(userId, userId.getIdColumnName(), connection));
	}

	/**
	 * Creates a user id of type SecSign ID without person in the given organization.
	 */
	public UserId createUserIdTemplate(Long orgId, Connection connection) throws ErrorCodeException {
		UserId userId = new UserId();
		userId.setOrgId(orgId);
		// No person and no status row are created here.
		userId.setUserIdTypeId(TYPE_SECSIGN_ID);
		try {
			insert(userId, connection);
		}
		catch (StatusException | SQLException e) {
			throw new ErrorCodeException("Could not create a UserID in organization " + orgId + ": " + e.getMessage(), e);
		}
		return userId;
	}

	/**
	 * Creates a certificate user (user id type 1) in the organisation of the request: his person
	 * from the attributes Vorname and Nachname, his status from the attribute UserStatus ("active",
	 * else not active), his signature (type 1), authentication (type 2) and encryption (type 3)
	 * certificates, and the given PIN account.
	 *
	 * @param pin          a PIN account to bind to the new user, or null
	 * @param checkLicence whether the licence and the organisation must allow one more user
	 * @param verified     whether the response marks the user as verified
	 */
	public UserPinResponse insertUserInternal(UserCertificateRequest2 request, Pin pin, boolean checkLicence, boolean verified,
			Connection connection) throws StatusException, SQLException, BoException {
		Long orgId = request.getOrgId();
		// An explicit org id wins over the short name.
		if (null == orgId && null != request.getOrgShortName()) {
			orgId = OrgDao.findIdByShortName(request.getOrgShortName(), connection);
		}
		if (null == orgId) {
			// Nothing has been written yet when status 114 is returned.
			return new UserPinResponse(114, "The organisation '" + request.getOrgShortName() + "' of the new user does not exist.");
		}
		if (checkLicence) {
			// Both checks run before the first insert, so a refusal leaves no rows behind.
			checkUserLicenceLimit(connection);
			checkOrgUserRestriction(orgId, connection);
		}
		Person person = new Person();
		person.setFirstName(request.getAttribute("Vorname"));
		// without a name attribute, the user is named after the common name of his certificate
		person.setLastName(null != request.getAttribute("Nachname") ? request.getAttribute("Nachname") : commonNameOf(request));
		// The person comes first because the user id row takes its id.
		new PersonDao2(context, session).upsertBo(person, connection);

		UserId userId = new UserId();
		userId.setOrgId(orgId);
		userId.setUserIdTypeId(1L);
		userId.setPersonId(person.getId());
		// The status and certificate rows below need the generated user id.
		insert(userId, connection);

		UserStatus status = new UserStatus();
		status.setUserIdId(userId.getId());
		// Any value other than "active" in any letter case, and a missing attribute, give status
		// 0.
		status.setUserStatusTypeId("active".equalsIgnoreCase(request.getAttribute("UserStatus")) ? STATUS_ACTIVE : STATUS_NOT_ACTIVE);
		status.setStatusChangeDate(new java.util.Date());
		insertNewOrGenerated(status, connection);

		UserCertificateManager certificates = new UserCertificateManager(context, session);
		byte[][] certs = {request.getSignatureCertificate(), request.getAuthenticationCertificate(), request.getEncryptionCertificate()};
		for (int i = 0; i < certs.length; i++) {
			if (null == certs[i]) {
				continue;
			}
			UserCertificate cert = new UserCertificate();
			cert.setCertificate(certs[i]);
			// The array position fixes the type: signature 1, authentication 2, encryption 3. A
			// missing certificate is skipped without shifting the others.
			cert.setCertificateTypeId(Long.valueOf(i + 1L));
			cert.setUserIdId(userId.getId());
			certificates.insertUserCertificate(cert, true, connection);
			userId.addUserCertificate(cert);
		}
		if (null != pin) {
			// attachPin does not insert the user again, as it already has its id.
			attachPin(connection, userId, pin);
		}
		UserPinResponse response = new UserPinResponse(0, "OK");
		response.setUser(userId);
		response.setPin(pin);
		if (verified) {
			response.markVerified();
		}
		return response;
	}

	/** The common name of the first certificate of the request (signature, authentication, encryption); null for none. */
	private static String commonNameOf(UserCertificateRequest2 request) throws StatusException {
		// The first certificate present is used; if it cannot be read, this throws instead of
		// trying the next one.
		for (byte[] certificate : new byte[][] {request.getSignatureCertificate(), request.getAuthenticationCertificate(), request.getEncryptionCertificate()}) {
			if (null != certificate) {
				try {
					return new X509CertImpl(certificate).getSubject().getCommonName();
				} catch (Exception e) {
					throw new StatusException("The certificate of the new user cannot be read: " + e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Stores the certificate of the update as the user's certificate of its key usage (1
	 * signature, 2 authentication, 3 encryption). With nullCertificate the user's certificates of
	 * that key usage are removed instead; with globalDelete they are removed before the new one is
	 * stored.
	 */
	public void updateUserCertificate(UserCertificateUpdate update, boolean nullCertificate, Boolean globalDelete, Connection connection)
			throws StatusException, SQLException, BoException {
		Long userIdId = null == update.getUserIdId() ? null : Long.valueOf(update.getUserIdId().longValue());
		// A missing key usage means 1, signature.
		Integer keyUsage = null == update.getKeyUsage() ? Integer.valueOf(1) : update.getKeyUsage();
		if (null == userIdId) {
			throw new StatusException("Cannot update a user certificate without a UserID.");
		}
		// A null globalDelete counts as false.
		if (nullCertificate || Boolean.TRUE.equals(globalDelete)) {
			removeCertificateAssignments(userIdId, keyUsage, null, connection);
		}
		// With nullCertificate nothing is stored; without a certificate and without either flag,
		// the call changes nothing.
		if (nullCertificate || null == update.getCertificate()) {
			return;
		}
		UserCertificate cert = new UserCertificate();
		cert.setCertificate(update.getCertificate());
		cert.setCertificateTypeId(Long.valueOf(keyUsage.longValue()));
		cert.setUserIdId(userIdId);
		// The hash must be set before the removal below, which matches on it.
		CertificateHashUtil.setHash(cert);
		// Removes only this user's link to this very certificate in this key usage. Other
		// certificates of the key usage stay linked unless globalDelete removed them above.
		removeCertificateAssignments(userIdId, keyUsage, cert.getHashCertificate(), connection);
		new UserCertificateManager(context, session).insertUserCertificate(cert, true, connection);
		if (!update.isNoLog()) {
			Logger.logInfo("Stored a certificate of key usage " + keyUsage + " for UserID " + userIdId + ".");
		}
	}

	private void insertNewOrGenerated(Entity bo, Connection connection) throws StatusException, SQLException {
		// The database generates the id, which is set on the object for later rows.
		bo.setId(((SqlDatabaseAccess) getDatabaseAccess()).insertAndReturnId(bo, getQualifiedTableName(bo), bo.defAttributes(),
				bo.getIdColumnName(), connection));
	}

	/**
	 * Whether the user may sign in the given data process: one of his groups grants it.
	 */
	public IsSignatureEnabledResponse checkSignatureEnabled(UserId userId, String dataProcess, boolean notify, InetAddress clientAddress,
			Connection connection) throws StatusException {
		IsSignatureEnabledResponse response = new IsSignatureEnabledResponse(0, "OK");
		try {
			response.setEnabled(checkProcessAccess(userId, dataProcess, notify, clientAddress, connection).isActive());
		}
		catch (SQLException | BoException e) {
			throw new StatusException("Could not check whether UserID " + (null == userId ? null : userId.getId()) + " may sign in "
					+ dataProcess + ": " + e.getMessage(), e);
		}
		return response;
	}

	/**
	 * Inserts the user id and binds the PIN account to it.
	 */
	public void attachPin(Connection connection, UserId userId, Pin pin) throws StatusException, SQLException, LookupException {
		// An unsaved user id is inserted first, since the PIN account takes its id.
		if (null == userId.getId()) {
			insert(userId, connection);
		}
		pin.setUserIdId(userId.getId());
		pin.setOrgId(userId.getOrgId());
		if (null == pin.getId()) {
			new PinAccountManager(context, session).insert(pin, connection);
		}
		else {
			// An existing PIN account is only reassigned: just its user id and organisation
			// columns are updated, matched by its id.
			getDatabaseAccess().updateRow(pin, getQualifiedTableName(pin), new String[] {"userIdId", "orgId"},
					new String[] {pin.getIdAttributeName()}, connection);
		}
		userId.setPin(pin);
	}

	// ======================= CLEAN-UP ================================================

	/**
	 * Clears the personal fields of the user's ID profile; the profile itself stays.
	 */
	public void resetIdProfile(Long userIdId, Connection connection) throws SQLException {
		// Only these columns are cleared. Other columns, such as those behind the e-mail address,
		// language and user name, keep their values.
		String[] columns = {"firstName", "lastName", "middleName", "title", "salutation", "birthDate", "birthPlace", "birthCountry",
				"nationality", "address1", "address2", "zipCode", "city", "state", "country", "mobilPhoneNr", "landlineNr", "companyName",
				"department", "position"};
		StringBuilder sql = new StringBuilder("UPDATE ").append(getQualifiedTableName(new IdProfile())).append(" SET ");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(columns[i]).append(" = NULL");
		}
		// Example: UPDATE table SET firstName = NULL, lastName = NULL, ... WHERE userIdId = ?.
		// Every profile of the user is reset.
		sql.append(" WHERE userIdId = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
			ps.setLong(1, userIdId.longValue());
			Logger.logFine(ps.executeUpdate() + " ID profiles of UserID " + userIdId + " reset.");
		}
	}

	/**
	 * Removes the additional personal data of the person in the given organization.
	 */
	public void resetPersonData(Long personId, Long orgId, Connection connection) throws SQLException, StatusException {
		ExtPersonData data = new ExtPersonData();
		data.setPersonId(personId);
		long count = getDatabaseAccess().deleteRow(data, getQualifiedTableName(data), new String[] {"personId"}, connection);
		Logger.logFine(count + " personal data entries of person " + personId + " in organization " + orgId + " removed.");
	}

	public void deleteLoginHistory(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new UserStatusHistory(), userIdId, connection);
	}

	/** Deletes the records of the user's authentication sessions, as the user or as the PIN account asking. */
	public void deleteAuthenticationHistory(Long userIdId, Connection connection) throws SQLException, StatusException {
		new TransRelHstryBl(context, session).deleteTransactionHistoryOfUser(userIdId, connection);
	}

	public void deleteSignatureHistory(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new RemoteSigHstry(), userIdId, connection);
	}

	public void deleteSessionHistory(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new ActiveUser(), userIdId, connection);
	}

	public void deleteActivityHistory(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new WorkflowHistory(), userIdId, connection);
	}

	public void deleteRemSigProvAccounts(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new RemSigProvAccnt(), userIdId, connection);
	}

	public void deleteWorkflowData(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new WorkflowHistory(), userIdId, connection);
	}

	public void deleteSoftKeys(Long userIdId, Connection connection) throws SQLException {
		deleteOfUser(new SoftSignUnit(), userIdId, connection);
	}

	/** Deletes the user's links to certificates and the certificates that belong to no other user. */
	public void deleteCertificates(Long userIdId, Connection connection) throws SQLException {
		String links = getQualifiedTableName(new UserCrtBelongsTo());
		// The certificates go before the links, as both subqueries read the links. A certificate
		// still linked to another user stays.
		try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + getQualifiedTableName(new UserCertificate())
				+ " WHERE hashCertificate IN (SELECT hashCertificate FROM " + links + " WHERE userIdId = ?)"
				+ " AND hashCertificate NOT IN (SELECT hashCertificate FROM " + links + " WHERE userIdId <> ?)")) {
			ps.setLong(1, userIdId.longValue());
			ps.setLong(2, userIdId.longValue());
			Logger.logFine(ps.executeUpdate() + " certificates of UserID " + userIdId + " deleted.");
		}
		// The user's links are removed in any case, also those to certificates kept for other
		// users.
		deleteOfUser(new UserCrtBelongsTo(), userIdId, connection);
	}

	/**
	 * Removes the user's links to certificates: all, those to certificates of the given type, or
	 * the one to the certificate of the given hash.
	 */
	public void removeCertificateAssignments(Long userIdId, Integer certificateTypeId, Long hashCertificate, Connection connection)
			throws StatusException, SQLException {
		// Example: with both type and hash given, the statement is "... WHERE userIdId = ? AND
		// hashCertificate IN (... WHERE certificateTypeId = ?) AND hashCertificate = ?".
		String sql = "DELETE FROM " + getQualifiedTableName(new UserCrtBelongsTo()) + " WHERE userIdId = ?"
				+ (null == certificateTypeId ? "" : " AND hashCertificate IN (SELECT hashCertificate FROM "
						+ getQualifiedTableName(new UserCertificate()) + " WHERE certificateTypeId = ?)")
				+ (null == hashCertificate ? "" : " AND hashCertificate = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// The parameter index follows the optional clauses in order, so a hash given without a
			// type is bound to index 2.
			int i = 1;
			ps.setLong(i++, userIdId.longValue());
			if (null != certificateTypeId) {
				ps.setLong(i++, certificateTypeId.longValue());
			}
			if (null != hashCertificate) {
				ps.setLong(i, hashCertificate.longValue());
			}
			Logger.logInfo(ps.executeUpdate() + " links of UserID " + userIdId + " to certificates removed.");
		}
	}

	/**
	 * Deletes the user of the request with its status, ID profile and certificates. A request
	 * without a user id is answered with status 1300, an unknown user with 1200, success with 0.
	 */
	public UserIdResponse deleteUserId(UserIdDeleteRequest request, Connection connection) throws DatabaseException2 {
		if (null == request || null == request.getUserIdId()) {
			// Checked before any query; only a successful deletion returns a response carrying the
			// id.
			return new UserIdResponse(1300, "missing request data: userId not found");
		}
		Long userIdId = Long.valueOf(request.getUserIdId().longValue());
		try {
			if (null == findById(userIdId, connection)) {
				return new UserIdResponse(1200, "UserID " + userIdId + " not found");
			}
			// Rows that refer to the user by userIdId go first, and the user id row itself last.
			// All deletes run on the given connection, so whether they form one transaction
			// depends on its commit mode.
			deleteOfUser(new UserStatus(), userIdId, connection);
			deleteOfUser(new IdProfile(), userIdId, connection);
			deleteCertificates(userIdId, connection);
			deleteOfUser(new UserId(), userIdId, connection);
		}
		catch (SQLException | StatusException e) {
			// In auto-commit mode, a failure here may leave the rows deleted before it already
			// gone.
			throw new DatabaseException2("Cannot delete UserID " + userIdId + ": " + e.getMessage(), 0, e);
		}
		Logger.logInfo("UserID " + userIdId + " deleted.");
		UserIdResponse response = new UserIdResponse(0, "UserID deleted");
		response.setUserIdId(userIdId);
		return response;
	}

	// ======================= HELPERS ================================================

	private UserStatus findUserStatus(Long userIdId, Connection connection) throws SQLException {
		UserStatus pattern = new UserStatus();
		pattern.setUserIdId(userIdId);
		List<UserStatus> result = findByExample(pattern, connection);
		// With several status rows, the last one returned counts as current; with none, the result
		// is null.
		return result.isEmpty() ? null : result.get(result.size() - 1);
	}

	private IdProfile findIdProfile(Long userIdId, Connection connection) throws SQLException {
		IdProfile pattern = new IdProfile();
		pattern.setUserIdId(userIdId);
		List<IdProfile> result = findByExample(pattern, connection);
		// The first profile returned is used.
		return result.isEmpty() ? null : result.get(0);
	}

	private void deleteOfUser(Entity bo, Long userIdId, Connection connection) throws SQLException {
		// The entity's table must have a userIdId column. Zero matching rows is not an error, and
		// a null id fails on longValue.
		String sql = "DELETE FROM " + getQualifiedTableName(bo) + " WHERE userIdId = ?";
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setLong(1, userIdId.longValue());
			int count = ps.executeUpdate();
			Logger.logFine(count + " rows of " + bo.getClass().getSimpleName() + " of UserID " + userIdId + " deleted.");
		}
	}
}
