/*
 * Handles POST-only email self-registration in three steps chosen by the single path parameter.
 * Register emails a one-time code and records it, Check tests a code without consuming it, and
 * Confirm tests the code, then creates, passwords and enables a new account and returns a JWT.
 * Pending codes live in one static map keyed by the email exactly as sent, shared by every
 * request, so Register must run before Check or Confirm for the same email string. An entry is
 * dropped on expiry, on lock-out or on a successful Confirm, and outdated entries are swept in
 * bulk once the map holds more than 500.
 */
package seltato;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;

public class EmailOnboardingHandler extends RestRequestHandler
{
    private static Map<String, OnboardingAttempt> onboardingAttempts = new ConcurrentHashMap<String, OnboardingAttempt>();

    /**
     * One pending registration: the code that was sent, when it was last sent, and how many wrong
     * codes have been tried against it.
     */
    private class OnboardingAttempt
    {
        public String otp;
        /**
         * Reset on every Register, even when the old code is kept, so a resend restarts the
         * validity window.
         */
        public Date sentAt;
        /**
         * Counts only mismatching codes; checkTan reads and increments it while holding the
         * attempt's monitor.
         */
        public int failedTries;
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        // Only POST reaches executePost; GET and PUT throw method-not-allowed.
        return postOnlyMethods;
    }

    @Override
    protected void executeGet(AppContext ac, Connection con) throws ErrorCodeException
    {
        throw createMethodNotAllowedException();
    }

    @Override
    protected void executePost(AppContext ac, Connection con) throws ErrorCodeException
    {
        String requiredProvider = "welroren.secsignid.rest.boss.v1.EmailOnboarding";

        // The permission check runs before any parameter is read, so an unauthorized caller gets
        // 401 whatever it sends.
        if (!session.hasPermission(requiredProvider, (ProviderSupplier) ac, con))
        {
            throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to call REST request /rest/boss/v1/" +
                    getSimpleClassName(), 401);
        }

        // Exactly one path parameter selects the step; zero or several are rejected before the
        // email is looked up.
        if (getParamCount() != 1)
        {
            throw new ErrorCodeException("Parameters unknown", 400);
        }

        String email = getParameter("email");
        String otp = getParameter("tan");
        String password = getParameter("password");
        String language = getParameter("language");
        String orgId = getParameter("portaluserid");

        // Only Register uses the language, to pick the language of the email template.
        if (language == null)
        {
            language = "en";
        }

        if (email == null)
        {
            throw new ErrorCodeException("Email not given", 400);
        }

        // The lookup uses the lowercased email, so every step, including a Check after a
        // successful Confirm, fails with 409 once the account exists.
        SecSignID signid = findSecSignId(email.toLowerCase(), false, ac, con);
        if (signid != null)
        {
            throw new ErrorCodeException("Email " + email + " is already registered", 409);
        }

        if (getParam(0).equalsIgnoreCase("Register"))
        {
            // start new TAN/OTP request

            try
            {
                AccountService as = getAccountService();
                PinTanAdmin info = as.getPinTanAdmin(getOrganization(), 6, con);

                // When the organization setting is null or true, a resend within the validity
                // window gets a fresh code; when it is false, the still-valid code is reused along
                // with its failed-try count.
                boolean createNewOtp = SoapRequestUtils.isNullOrTrue(info.getAllowKeyProtChange());

                OnboardingAttempt attempt = null;
                OnboardingAttempt existing = onboardingAttempts.get(email);
                if (existing != null) {
                    // Example with a validity of 600 seconds: an attempt sent 700 seconds ago is
                    // before the cutoff and is replaced; one sent 100 seconds ago is kept or
                    // replaced depending on createNewOtp.
                    Date expiryCutoff = getExpiryCutoff(info);
                    if (existing.sentAt.before(expiryCutoff)) {
                        Logger.logVerbose("There is a previous onboarding attempt for the email " + email + " but it's outdated (" + existing.sentAt + ") so we replace it.");
                    } else {
                        Logger.logVerbose("There is a previous onboarding attempt for the email " + email + " and it's still valid (" + existing.sentAt + ")");
                        if (createNewOtp) {
                            Logger.logVerbose("We will create a new OTP for the user");
                        } else {
                            Logger.logVerbose("We will keep the old OTP for the user");
                            attempt = existing;
                        }
                    }
                }

                // A new attempt starts at zero failed tries, while a reused one keeps its count,
                // so resending the same code does not reset a lock-out in progress.
                if (attempt == null) {
                    attempt = new OnboardingAttempt();
                    attempt.otp = AccountService.generateOtp(info);
                    attempt.failedTries = 0;
                }

                // The attempt is stored before the email goes out, so if sending fails the new
                // code still stays in the map.
                attempt.sentAt = new Date();
                onboardingAttempts.put(email, attempt);
                Logger.logVerbose("Started new Onboarding for email " + email);

                Map<String, String> data = new HashMap<String, String>();
                data.put("OTP", attempt.otp);
                data.put("EMAIL_ADDRESS", email);
                data.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(email, "UTF-8"));
                data.put("OTP_LINK", UrlBuilder.create(getOrganization())
                        .addParameter("otp", attempt.otp).addParameter("email", email).build());

                EmailBuilder ep = EmailPatterns.createPattern(42, language, getOrganization());

                // A false return from send becomes a 500, which the catch below wraps once more as
                // "Can't start onboarding".
                if (!ep.addEmailRecipient(email).withPlaceholders(data).send(con))
                {
                    throw new ErrorCodeException("Can't start onboarding because the email can't be sent", 500);
                }

                // The sweep runs only when more than 500 attempts are pending and removes only
                // those older than this organization's validity window, so the map can stay above
                // 500 when all entries are fresh.
                int threshold = 500;
                if (onboardingAttempts.size() > threshold)
                {
                    Logger.logVerbose("Doing a cleanup of the onboarding attempts in /rest/boss/v1/EmailOnboarding because the size of " + onboardingAttempts.size() + " exceeds the threshold of " + threshold);

                    Date expiryCutoff = getExpiryCutoff(info);
                    onboardingAttempts.values().removeIf(entry -> entry.sentAt.before(expiryCutoff));

                    Logger.logVerbose(onboardingAttempts.size() + " remaining onboarding attempts in /rest/boss/v1/EmailOnboarding");
                }
            }
            catch (Exception e)
            {
                // Every failure in Register, including the ErrorCodeException thrown above and
                // URL-encoding errors, reaches the caller as a 500 with the cause attached.
                throw new ErrorCodeException("Can't start onboarding", 500, e);
            }
        }
        else if (getParam(0).equalsIgnoreCase("Confirm"))
        {
            // confirm existing TAN/OTP request and create the actual SecSign ID

            if (otp == null)
            {
                throw new ErrorCodeException("TAN not given", 400);
            }

            if (password == null)
            {
                throw new ErrorCodeException("Password not given", 400);
            }

            AccountService as = getAccountService();

            // validate the password
            try {
                // The password is checked against the policy before the code, so a policy failure
                // returns 400 and does not count as a failed try.
                as.validatePassword(password, null, email, null, 2, getOrganization(), con);
            } catch (Exception e) {
                throw new ErrorCodeException("The password does not match the password policy", 400, e);
            }

            // we need the pin/tan configuration to evaluate how long the OTP is valid and how often an OTP can be tried until it's invalidated
            PinTanAdmin info = null;
            try {
                info = as.getPinTanAdmin(getOrganization(), 6, con);
            } catch (Exception e) {
                throw new ErrorCodeException("Can't confirm onboarding", 500, e);
            }

            // Throws 403 unless a stored, unexpired attempt below the try limit matches the code;
            // only after it returns is the account created.
            checkTan(email, otp, info);

            // TAN is valid, create account

            onboardingAttempts.remove(email);
            // The attempt has already been removed at this point, before the account exists, so if
            // account creation below fails the user must Register again.
            Logger.logVerbose("Email OTP for account registration for email " + email + " is valid.");

            String department = null;

            IdProfile profileData = new IdProfile();
            profileData.setEmailAddress(email);
            profileData.setDepartment(department);

            LoginMethodRef ref =
                    new LoginMethodRef(LoginMethod2.OTHER, "BOSS email onboarding");
            Long objectId = null;

            try
            {
                // The steps depend on each other in this order: create the record, reload it to
                // obtain its id, set the password, enable it, then read the profile that goes into
                // the JWT.
                as.createSecSignId(email.toLowerCase(), objectId, getOrganization(), profileData, true, null, false, null, getClientInfo(), ref, con);

                SecSignID id = findSecSignId(email.toLowerCase(), true, ac, con);

                SecSignIdBL helper = new SecSignIdBL(ac, null);
                helper.updatePassword(id, password, false, con);

                as.enableSecSignId(email.toLowerCase(), id.getId(), true, false, false, null, null, con);

                IdProfileDao profileDao = new IdProfileDao(ac, getServerConfig());
                IdProfile profile = profileDao.getBySecSignId(id, con);

                // add the portal user ID from the request, if given
                if (orgId != null)
                {
                    ExtPersonDataDao dao = new ExtPersonDataDao(ac, null);
                    dao.storeValues(id.getUserIdId(), Long.valueOf(20), new String[] { orgId }, con);
                }

                MobileDevice[] devices = as.getMobileDevices(id, (Long) null, con);
                // The JWT, built from the new account, its devices and its profile, is the only
                // result Confirm returns.
                String jwt = UserStatusRest.createJwt(id, devices, profile);
                resultMap.put("JWT", jwt);
            }
            catch (Exception e)
            {
                // Any failure during creation becomes a 500, and the attempt is not restored.
                throw new ErrorCodeException("Can't confirm onboarding", 500, e);
            }
        }
        else if (getParam(0).equalsIgnoreCase("Check"))
        {
            // check if the TAN/OTP is valid

            if (otp == null)
            {
                throw new ErrorCodeException("TAN not given", 400);
            }

            AccountService as = getAccountService();

            // we need the pin/tan configuration to evaluate how long the OTP is valid and how often an OTP can be tried until it's invalidated
            PinTanAdmin info = null;
            try {
                info = as.getPinTanAdmin(getOrganization(), 6, con);
            } catch (CodedAuthException e) {
                throw new ErrorCodeException("Can't check TAN", 500, e);
            }

            // A correct TAN here leaves the attempt stored and failedTries unchanged, so Confirm
            // can follow.
            checkTan(email, otp, info);

            // TAN is valid
            Logger.logVerbose("Email OTP for account registration for email " + email + " is valid.");

            // A successful Check only reports valid=true; the attempt and its code stay usable for
            // Confirm.
            resultMap.put("valid", Boolean.TRUE);
        }
        else
        {
            throw new ErrorCodeException("Parameters unknown", 400);
        }
    }

    /**
     * Checks the given TAN against the started onboarding attempt of the email, for Confirm and
     * Check, and throws if there is none, it is outdated, its tries are used up or the TAN does
     * not match.
     */
    private static void checkTan(String email, String otp, PinTanAdmin info) throws ErrorCodeException
    {
        // Looked up by the email exactly as given, the same key Register used.
        OnboardingAttempt attempt = onboardingAttempts.get(email);
        if (attempt == null) {
            throw new ErrorCodeException("There is no started onboarding attempt for the email " + email,
                    403);
        }
        // An expired attempt is removed on its first check after expiry, so a retry gets the "no
        // started onboarding attempt" error instead.
        Date expiryCutoff = getExpiryCutoff(info);
        if (attempt.sentAt.before(expiryCutoff)) {
            onboardingAttempts.remove(email);
            throw new ErrorCodeException("There is a previous onboarding attempt for the email " + email + " but it's outdated (" + attempt.sentAt + "). Will remove the onboarding attempt.",
                    403);
        }

        // With the default limit of 5, five wrong codes raise failedTries to 5; the sixth call
        // finds 5 >= 5 and removes the attempt, even when that call brings the right code.
        int maxTries = info.getPinLockLimit() == null ? 5 : info.getPinLockLimit().intValue();
        // Locking the attempt makes the limit check and the increment atomic for concurrent checks
        // of the same attempt, so parallel guesses cannot exceed the limit.
        synchronized (attempt) {
            if (attempt.failedTries >= maxTries) {
                onboardingAttempts.remove(email);
                throw new ErrorCodeException("The number of tries '" + attempt.failedTries + "' exceeds the maximum tries of '" + maxTries + "' for the email " + email
                        + ". Will remove the onboarding attempt.",
                        403);
            } else if (!attempt.otp.equals(otp)) {
                attempt.failedTries++;
                Logger.logWarning("The supplied tan '" + otp + "' does not match the expected tan for the email " + email + " (try " + attempt.failedTries + ")");
                throw new ErrorCodeException("The supplied tan does not match the expected tan for the email " + email + " (try " + attempt.failedTries + ")",
                        403);
            }
        }
    }

    /**
     * Returns now minus the OTP validity, 600 seconds when unset; an attempt counts as expired
     * when sentAt is strictly before it. Example: with 600 seconds, a code sent 601 seconds ago
     * falls before the cutoff, and one sent 599 seconds ago does not.
     */
    private static Date getExpiryCutoff(PinTanAdmin info) {
        int validity = 600; // default validity in seconds
        if (info.getOtpValiditySeconds() != null) {
            validity = info.getOtpValiditySeconds().intValue();
        }
        Date expiryCutoff = DateUtils.secondsFromNow(-validity);
        return expiryCutoff;
    }

    @Override
    protected void executePut(AppContext ac, Connection con) throws ErrorCodeException
    {
        // PUT is not supported for onboarding.
        throw createMethodNotAllowedException();
    }
}
