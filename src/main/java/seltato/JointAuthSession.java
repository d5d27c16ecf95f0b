package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

/**
 * Session of a joint authentication in which several participants
 * confirm or deny the same transaction.
 */
public class JointAuthSession extends OidcSession {

    /**
     * The jwt token containing the short term token payload
     */
    private TokenPayload shortTermPayload;
    /**
     * The jwt token containing the long term token payload
     */
    private TokenPayload longTermPayload;

    /**
     * Index 0 is the primary participant.
     */
    private List<AuthSession2> participants;

    /**
     * Stays null while pending. Only the outcomes 3, 4 and 8 are cached, so a pending session is
     * recounted on each check.
     */
    private Integer jointAuthState;

    /**
     * Filled when the session reaches state 3, one entry per confirmer in participant order.
     * Consumed by getLongTermPayload(true).
     */
    private List<String> additionalPersonIds;

    /**
     * Creates a joint auth session.
     *
     * @param sessionId the unique session id (key)
     * @param state     the state of the session
     * @param ip        the ip address of the client
     * @param userAgent the user agent of the client
     * @param userId    the id of the user
     */
    public JointAuthSession(String sessionId, String state, InetAddress ip, String userAgent, Long userId) {
        super(sessionId, state, ip, userAgent, userId);
    }

    @Override
    public int getType() {
        return 8;
    }



    /**
     * Binds the short term token payload to the session.
     *
     * @param payload the token payload to be bound
     * @throws ErrorCodeException if the short term token payload is already bound
     */
    public void bindShortTermPayload(TokenPayload payload) throws ErrorCodeException {
        if (shortTermPayload != null) {
            throw new ErrorCodeException("Cannot bind the short term token payload to session. A short term token payload already exists!");
        }
        shortTermPayload = payload;

        // set expiry time to difference between short term expiry time and issue time
        this.sessionTimeout = Long.parseLong(String.valueOf(shortTermPayload.getClaim("exp"))) -
                      Long.parseLong(String.valueOf(shortTermPayload.getClaim("iat")));
    }

    public TokenPayload getShortTermPayload() {
        if (shortTermPayload == null) {
            return null;
        }

        // Callers get a copy and never the bound instance.
        return shortTermPayload.copy();
    }



    /**
     * Returns the nonce of the short term token payload
     *
     * @return the nonce
     */
    public String getShortTermNonce() {
        if (shortTermPayload != null && shortTermPayload.getClaim("nonce") != null) {
            return String.valueOf(shortTermPayload.getClaim("nonce"));
        }
        return null;
    }

    /**
     * Returns The expiration unix time stamp of the short term token
     *
     * @return the expiration unix time
     */
    public long getShortTermExpiry() {
        if (shortTermPayload != null && shortTermPayload.getClaim("exp") != null) {
            return Long.parseLong(String.valueOf(shortTermPayload.getClaim("exp")));
        }
        return 0L;
    }

    /**
     * Resets the short term exp value to 0 so that any other client
     * trying to retrieve that value will get 0 returned instead of the actual value
     */
    public void resetShortTermExpiry() {
        if(shortTermPayload != null) {
            // Changes the bound payload in place. getShortTermExpiry then returns 0, and
            // bindShortTermPayload still refuses a new payload.
            shortTermPayload.setExpiry(Long.valueOf(0L));
        }
    }

    /**
     * Binds the long term token payload to the session.
     *
     * @param payload the token payload to be bound
     * @throws ErrorCodeException if the long term token payload is already bound
     */
    public void bindLongTermPayload(TokenPayload payload) throws ErrorCodeException {
        if (longTermPayload != null) {
            throw new ErrorCodeException("Cannot bind the long term token payload to session. A long term token payload already exists!");
        }
        longTermPayload = payload;
    }

    /**
     * Retrieves the long term token payload and optionally adjusts its timestamps.
     *
     * @param adjustTimestamps Whether the `exp` (expiry) and `iat` (issued at) timestamps of the long term token
     *                         should be updated to reflect the current server time. If true, the `exp` timestamp
     *                         is recalculated by adding the token's original duration (exp - iat) to the current time,
     *                         and the `iat` timestamp is set to the current time. If false, the original
     *                         timestamps are returned as is.
     * @return A cloned {@link TokenPayload} instance, optionally with updated timestamps, or {@code null} if the
     * long term token is not set.
     */
    public TokenPayload getLongTermPayload(boolean adjustTimestamps) {
        if (longTermPayload == null) {
            return null;
        }

        final TokenPayload lPayload = longTermPayload.copy();
        if(adjustTimestamps) {

            // The original lifetime is kept. With iat 1000, exp 4600 and now 5000, the copy gets
            // iat 5000 and exp 8600.
            long validity = Long.parseLong(String.valueOf(lPayload.getClaim("exp"))) -
                    Long.parseLong(String.valueOf(lPayload.getClaim("iat")));

            final long now = System.currentTimeMillis()/1000L;
            lPayload.setIssuedAt(Long.valueOf(now));
            lPayload.setExpiry(Long.valueOf(now + validity));
        }
        // Each adjusted call consumes the first id. [A, B] gives personId A with
        // additionalPersonIds [B]; the next call gives personId B with an empty list.
        if(adjustTimestamps && additionalPersonIds != null && !additionalPersonIds.isEmpty()) {
            lPayload.setClaim("personId", additionalPersonIds.get(0));
            additionalPersonIds.remove(0);

            lPayload.setClaim("additionalPersonIds", additionalPersonIds);
        }

        return lPayload;
    }



    public List<AuthSession2> getParticipants() {
        return participants;
    }

    public void setParticipants(final List<AuthSession2> participants) {
        this.participants = participants;
        // A null list throws NullPointerException. Every participant is tagged with this session's
        // id.
        for (AuthSession2 participant : this.participants) {
            participant.setJointSessionId(getSessionId());
        }
    }

    public boolean hasParticipants() {
        return getParticipants() != null && !getParticipants().isEmpty();
    }

    @Override
    public AuthSession2 getPrimaryParticipant() {
        if(hasParticipants()) {
            return getParticipants().get(0); //Primary participant of the joint session is index 0.
        } else {
            return super.getPrimaryParticipant();
        }
    }

    /**
     * Synchronized so only one thread counts states and cancels sessions at a time. Any denial
     * gives 4. Otherwise two confirmations give 3. Otherwise too many invalid states give 8.
     * Otherwise the result is 1.
     */
    public synchronized int checkJointAuthState(final Connection connection) throws ErrorCodeException {
        Logger.logVerbose("Checking joint auth session state for PSD2 Server Session " + getSessionId());
        if (this.jointAuthState != null) {
            Logger.logVerbose("joint auth session state was already set to " + SecSignIdStateResponse.describeState(jointAuthState.intValue()));
            return jointAuthState;
        }
        int jointAuthSessionState;

        final AccountService accountService = AppContext.getInstance().getAccountService();
        final List<AuthSession2> confirmers = new LinkedList<>();
        final List<AuthSession2> nonParticipants = new LinkedList<>();

        int confirmCounter = 0;
        int denyCounter = 0;
        int invalidCounter = 0;

        for (final AuthSession2 participant : getParticipants()) {
            SecSignIdStateResponse state = null;
            try {
                state = accountService.getAuthSessionState(participant.getAuthSessionId(), getSessionId(), getCreationTime());
            } catch (CodedAuthException ex) {
                throw new ErrorCodeException("Could not get the authsession state for the session " + participant.getAuthSessionId() + ": " + ex.getMessage(), ex);
            }

            final String secSignIdUsername = state.getUserName();
            Logger.logVerbose("Got auth session state " + SecSignIdStateResponse.describeState(state.getState()) + " '" + state.getState() + "' of auth session '" + participant.getAuthSessionId() + "' for SecSign ID user '" + secSignIdUsername + "'.");

            // 3: confirmed, 4: denied
            if (state.getState() == 3) {
                confirmCounter++;
                confirmers.add(participant);
            } else if (state.getState() == 4) {
                denyCounter++;
            } else {

                nonParticipants.add(participant);

                // Every state other than 3 or 4 lands in nonParticipants, but states 7 and 1 do
                // not count as invalid.
                if(state.getState() != 7 && state.getState() != 1) {
                    invalidCounter++;
                }
            }
        }

        // A single denial wins even when two or more participants have confirmed.
        if (denyCounter >= 1) {
            jointAuthSessionState = 4;
            Logger.logVerbose("This is a JointPOA with " + denyCounter + " denials out of " + getParticipants().size() + " participants -> The transaction is denied.");
        } else if (confirmCounter >= 2) {
            jointAuthSessionState = 3;
            Logger.logVerbose("This is a JointPOA with " + confirmCounter + " confirmations out of " + getParticipants().size() + " participants -> The transaction is authenticated.");
        } else if (invalidCounter > getParticipants().size()-2) {
            jointAuthSessionState = 8;
            Logger.logVerbose("This is a JointPOA with " + invalidCounter + " error states out of " + getParticipants().size() + " participants. Confirmation not possible anymore -> The transaction is invalid.");
        } else {
            Logger.logVerbose("This is a JointPOA with " + confirmCounter + " confirmations and " + denyCounter + " denials out of " + getParticipants().size() + " participants -> The transaction is pending.");
            jointAuthSessionState = 1;
        }

        // The outcome is cached only once the work below has been done, so if a lookup or cancel
        // throws, a later call counts the states and repeats it.
        if (jointAuthSessionState == 3) {
            this.additionalPersonIds = new LinkedList<>();
            SecSignIdBL sBL = new SecSignIdBL(AppContext.getInstance(), null);
            for(AuthSession2 confirmerSession: confirmers) {
                try {
                    ExtPersonData personData = sBL.getExtPersonDataForSecSignId(confirmerSession.getSecSignIdName(), getCreationTime(), 14L, connection);
                    additionalPersonIds.add(personData.getContent());
                } catch(Exception ex) {
                    throw new ErrorCodeException("Could not get the personId of the confirmer SecSign ID" + confirmerSession.getSecSignIdName() + ": " + ex.getMessage(), ex);
                }
            }
        }

        // Auth sessions of everyone who neither confirmed nor denied are cancelled. A failed
        // cancel throws, while a failed notification is only logged.
        if (jointAuthSessionState == 3 || jointAuthSessionState == 4) {
            // Cancel the auth sessions of the non participants and notify them
            SecSignIdBL secSignIdBL = new SecSignIdBL(AppContext.getInstance(), null);
            List<SecSignID> nonParticipantsSecSignIds = new LinkedList<>();

            for(AuthSession2 auth2 : nonParticipants) {
                try {
                    nonParticipantsSecSignIds.add(secSignIdBL.findByUsername(auth2.getSecSignIdName(), auth2.getOrgId(), true, connection));

                    accountService.cancelAuthSession(auth2.getAuthSessionId(), null, "SecSign ID REST", getCreationTime(), connection);
                } catch(Exception ex) {
                    throw new ErrorCodeException("Can't cancel AuthSession " + auth2.getAuthSessionId() + " because it does not exist", ex);
                }
            }

            try {
                sendInfoNotifications(nonParticipantsSecSignIds, connection);
            } catch(Exception ex) {
                Logger.logException(ex, "Can't send push notification to non-participants of jointPOA");
            }
            this.jointAuthState = jointAuthSessionState;
        }

        // The invalid outcome cancels the remaining sessions without sending any notification.
        if(jointAuthSessionState == 8) {
            for(AuthSession2 auth2 : nonParticipants) {
                try {
                    accountService.cancelAuthSession(auth2.getAuthSessionId(), null, "SecSign ID REST", getCreationTime(), connection);
                } catch(Exception ex) {
                    throw new ErrorCodeException("Can't cancel AuthSession " + auth2.getAuthSessionId() + " because it does not exist", ex);
                }
            }
            this.jointAuthState = jointAuthSessionState;
        }


        return jointAuthSessionState;
    }

    /**
     * All pushes share one expiry 300 seconds from now. Dedupe by device token applies per SecSign
     * ID only, because the set is recreated for each id.
     */
    private static void sendInfoNotifications(List<SecSignID> list, final Connection connection) throws CodedAuthException {
        final AccountService accountService = AppContext.getInstance().getAccountService();
        final Date expiryTime = DateUtils.secondsFromNow(300);

        for (final SecSignID id : list) {
            final MobileDevice[] devList = accountService.getMobileDevices(id, (Long) null, connection);
            if (null == devList) {
                continue;
            }

            final Set<String> restrictedKeys = new HashSet<String>();

            for (final MobileDevice dev : devList) {
                final int devType = dev.getDeviceType().intValue();
                final long sessionIndex = dev.getMobDeviceIndex();

                String message = "The requested 2nd factor was authorized by another person in meantime.";
                // German text only when the device language matches "de"; otherwise English.
                if (dev.getLanguageId() != null && dev.getLanguageId().intValue() == LanguageDao.codeToId("de")) {
                    message = "Der angeforderte 2. Faktor wurde zwischenzeitlich von einer anderen Person autorisiert.";
                }

                final InfoRequest ir = new InfoRequest(id, sessionIndex, expiryTime, message);
                if (dev.getDeviceToken() == null) {
                    Logger.logInfo("Didn't send info push notification for " + id + " because the devicetoken is null (deviceType=" + devType + ", mobDeviceIndex=" + sessionIndex + ")");
                } else if (restrictedKeys.contains(dev.getDeviceToken())) {
                    Logger.logInfo("Didn't send info push notification for " + id + " because the devicetoken already received a notification (deviceType=" + devType + ", mobDeviceIndex=" + sessionIndex + ")");
                } else if (devType == 1) {
                    Logger.logTrace("Adding info push notification to iOS APS queue. (SecSignID=" + id + ", mobDeviceIndex=" + sessionIndex + ")");
                    accountService.getIosPushQueue().enqueue(ir);
                } else if (devType == 3) {
                    Logger.logTrace("Adding info push notification to OS X APS queue. (SecSignID=" + id + ", mobDeviceIndex=" + sessionIndex + ")");
                    accountService.getOsxPushQueue().enqueue(ir);
                } else if (devType == 2) {
                    Logger.logTrace("Adding info push notification to GCM queue. (SecSignID=" + id + ", mobDeviceIndex=" + sessionIndex + ")");
                    accountService.getGcmPushQueue().enqueue(ir);
                }
                // Recorded even when no queue matched the device type, so later devices with the
                // same token are skipped too.
                restrictedKeys.add(dev.getDeviceToken());
            }
        }
    }


}
