package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An authentication session of a SecSign ID: the request to a user's mobile device to confirm a
 * login or a transaction. States are those of {@link MessageNames#getSessionStateName(int)}:
 * 0 no state, 1 pending, 2 expired, 3 authenticated, 4 denied, 5 suspended, 6 canceled,
 * 7 fetched, 8 invalid.
 */
public class AuthSession2 {

	/** The number of pass icons one of which is shown to the user for a session. */
	private static final int ICON_COUNT = 12;
	/**
	 * Filled lazily by getIcon and shared by all sessions. It is only written inside the
	 * synchronized getIcon.
	 */
	private static final byte[][] ICONS = new byte[ICON_COUNT][];

	private final long authSessionId;
	private String sessionName;
	private String userName;
	private String loginName;
	private Long orgId;
	/**
	 * A new session starts pending (1), so isEligible holds for it right away.
	 */
	private int state = 1;
	private int stateNum;
	private int sessionType;
	private boolean pending;
	private boolean remember;
	private Boolean localUser;
	private Date createdAt = new Date();
	private Date expiryTime;
	private String serviceName;
	private String serviceAddress;
	private String serverUrl;
	private String serverSessionId;
	private String jointSessionId;
	private byte[] passIcons;
	private byte[] iconData;
	private byte[] challengeImage;
	private LocalizedStrings localized;
	private List<String> parameters;
	private List<String> infoTags;
	private List<String[]> transactionMetaInfo;
	private List<AuthSessionAction> actions;
	private Date authenticatedAt;
	private String loginOtp;
	private InetAddress mobileDeviceAddress;
	private InetAddress browserAddress;
	private String userAgent;
	private TransactionInfo transactionInfo;
	private boolean showAccessPass = true;

	public AuthSession2(long authSessionId, String userName, Long orgId) {
		this.authSessionId = authSessionId;
		this.userName = userName;
		// The login name starts as the user name; setUserName does not change it afterwards.
		this.loginName = userName;
		this.orgId = orgId;
		// The session name defaults to the decimal id, e.g. 42 gives "42".
		this.sessionName = String.valueOf(authSessionId);
	}

	/**
	 * Gets the number of pass icons.
	 */
	public static int getIconCount() {
		return ICON_COUNT;
	}

	/**
	 * Gets the PNG data of a pass icon. The icons are read once from the class path
	 * ({@code passicons/<index>.png}).
	 * @param index The icon index, 0 to {@link #getIconCount()} - 1.
	 * @return The PNG data.
	 * @throws IOException if the icon cannot be read
	 */
	public static synchronized byte[] getIcon(int index) throws IOException {
		// Any index, negative or too large, is mapped into 0 to 11, e.g. -1 gives 11 and 13 gives
		// 1.
		int i = Math.floorMod(index, ICON_COUNT);
		if (ICONS[i] == null) {
			// If reading throws, the slot stays null and the next call tries again.
			ICONS[i] = ResourceLoader.readResource("/passicons/" + i + ".png");
		}
		// The cached array itself is returned, so a caller changing it changes the icon for every
		// later caller.
		return ICONS[i];
	}

	/**
	 * Tells whether a session is still waiting for the user: it exists and is pending or fetched.
	 */
	public static boolean isEligible(AuthSession2 session) {
		// States 1 (pending) and 7 (fetched) count as waiting; null counts as not waiting.
		return session != null && session.isStateIn(1, 7);
	}

	/**
	 * False when called with no states.
	 */
	public boolean isStateIn(int... states) {
		for (int s : states) {
			if (s == state) {
				return true;
			}
		}
		return false;
	}

	public long getAuthSessionId() {
		return authSessionId;
	}

	/**
	 * getId and getSessionId both return the same id as getAuthSessionId.
	 */
	public long getId() {
		return authSessionId;
	}

	public long getSessionId() {
		return authSessionId;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * getSecSignId and getSecSignIdName both return the user name.
	 */
	public String getSecSignId() {
		return userName;
	}

	public String getSecSignIdName() {
		return userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * The same value as getState.
	 */
	public int getStatus() {
		return state;
	}

	/**
	 * Gets the index of the pass icon of this session.
	 */
	public int getStateNum() {
		return stateNum;
	}

	public void setStateNum(int stateNum) {
		this.stateNum = stateNum;
	}

	public int getSessionType() {
		return sessionType;
	}

	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}

	public Boolean isLocalUser() {
		return localUser;
	}

	public void setLocalUser(Boolean localUser) {
		this.localUser = localUser;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getExpiryTime() {
		return expiryTime;
	}

	public Date getExpiryDate() {
		return getExpiryTime();
	}

	public void setExpiryTime(Date expiryTime) {
		this.expiryTime = expiryTime;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public void setServiceAddress(String serviceAddress) {
		this.serviceAddress = serviceAddress;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerSessionId() {
		return serverSessionId;
	}

	public void setServerSessionId(String serverSessionId) {
		this.serverSessionId = serverSessionId;
	}

	public String getJointSessionId() {
		return jointSessionId;
	}

	public void setJointSessionId(String jointSessionId) {
		this.jointSessionId = jointSessionId;
	}

	/**
	 * Gets the PNG data of the pass icon shown to the user.
	 */
	public byte[] getPassIcons() {
		return passIcons;
	}

	public void setPassIcons(byte[] passIcons) {
		this.passIcons = passIcons;
	}

	public byte[] getIconData() {
		// Falls back to the pass icons while no icon data was set.
		return iconData != null ? iconData : passIcons;
	}

	public void setIconData(byte[] iconData) {
		this.iconData = iconData;
	}

	public byte[] getChallengeImage() {
		return challengeImage;
	}

	public void setChallengeImage(byte[] challengeImage) {
		this.challengeImage = challengeImage;
	}

	public LocalizedStrings getLocalized() {
		return localized;
	}

	public void setLocalized(LocalizedStrings localized) {
		this.localized = localized;
	}

	/**
	 * Gets the parameters of the session: pairs of a name and a value in one list.
	 */
	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * The same list as getParameters, not a copy.
	 */
	public List<String> getAttributes() {
		return parameters;
	}

	public List<String> getInfoTags() {
		return infoTags;
	}

	public void setInfoTags(List<String> infoTags) {
		this.infoTags = infoTags;
	}

	public List<String[]> getTransactionMetaInfo() {
		return transactionMetaInfo;
	}

	public void setTransactionMetaInfo(List<String[]> transactionMetaInfo) {
		this.transactionMetaInfo = transactionMetaInfo;
	}

	public List<AuthSessionAction> getActions() {
		// While no actions are set, each call returns a new empty list, so adding to it is lost.
		// Once actions are set, the stored list itself is returned.
		return actions == null ? new ArrayList<>() : actions;
	}

	public void setActions(List<? extends AuthSessionAction> actions) {
		// Copied, so later changes to the caller's list do not reach the session; null stays null.
		this.actions = actions == null ? null : new ArrayList<>(actions);
	}

	/** The hashes of the session that the user is asked to sign, with their signatures once signed. */
	public List<SignedHash> getHashes() {
		// Only the actions that are SignedHash, in the order of the actions; empty when there are
		// none.
		List<SignedHash> hashes = new ArrayList<>();
		for (AuthSessionAction action : getActions()) {
			if (action instanceof SignedHash) {
				hashes.add((SignedHash) action);
			}
		}
		return hashes;
	}

	/** The time the user confirmed the session on the mobile device, or null. */
	public Date getAuthenticatedAt() {
		return authenticatedAt;
	}

	public void setAuthenticatedAt(Date authenticatedAt) {
		this.authenticatedAt = authenticatedAt;
	}

	/** The one-time password shown for a login, or null. */
	public String getLoginOtp() {
		return loginOtp;
	}

	public void setLoginOtp(String loginOtp) {
		this.loginOtp = loginOtp;
	}

	/** The address of the mobile device that answered the session, or null. */
	public InetAddress getMobileDeviceAddress() {
		return mobileDeviceAddress;
	}

	public void setMobileDeviceAddress(InetAddress mobileDeviceAddress) {
		this.mobileDeviceAddress = mobileDeviceAddress;
	}

	/** The address of the browser that started the session, or null. */
	public InetAddress getBrowserAddress() {
		return browserAddress;
	}

	public void setBrowserAddress(InetAddress browserAddress) {
		this.browserAddress = browserAddress;
	}

	/** The user agent of the browser that started the session, or null. */
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/** The transaction the user is asked to confirm, or null for a plain login. */
	public TransactionInfo getTransactionInfo() {
		return transactionInfo;
	}

	public void setTransactionInfo(TransactionInfo transactionInfo) {
		this.transactionInfo = transactionInfo;
	}

	public boolean hasTransactionData() {
		// True whenever transaction info was set, even if it holds no data.
		return transactionInfo != null;
	}

	/** Whether the access pass icon is shown to the user to pick on the device. */
	public boolean isShowAccessPass() {
		return showAccessPass;
	}

	public void setShowAccessPass(boolean showAccessPass) {
		this.showAccessPass = showAccessPass;
	}

	@Override
	public String toString() {
		return "AuthSession " + authSessionId + " of " + userName + " (" + MessageNames.getSessionStateName(state) + ")";
	}
}
