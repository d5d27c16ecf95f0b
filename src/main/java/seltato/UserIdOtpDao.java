package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserIdOtp;

/**
 * DAO for UserIdOtp rows. Lookups and deletes are built from an example object, and the fields set
 * on it form the match.
 */
public class UserIdOtpDao extends BusinessLogic<UserIdOtp> {

    /**
     * Constructor.
     *
     * @param appContext  application context (configuration data).
     * @param secSession Currently active session object.
     */
    public UserIdOtpDao(final AppContext appContext, final SecAppServerThread secSession) {
        super(appContext, secSession);
    }
    @Override
    protected UserIdOtp newBo() {
        return new UserIdOtp();
    }

    /**
     * Find all OTP's by OTP Value
     *
     * @param otpValue  OTP Value to search for
     * @param connection SQL connection
     * @throws StatusException if any error occurred
     */
    @NotNull
    public List<UserIdOtp> findByOtp(final String otpValue, final Connection connection)
            throws StatusException
    {
        // Only the otp field is set, so rows for any user, use case or organization match. The
        // list may hold several entries.
        final UserIdOtp exampleOtp = new UserIdOtp();
        exampleOtp.setOtp(otpValue);
        try {
            return findByExample(exampleOtp, connection);
        } catch (SQLException e) {
            throw new StatusException("Could not find the Otp" + e.getMessage(), e);
        }
    }

    /**
     * Find all OTP's by use case and organization ID.
     *
     * @param useCaseId  use case to search for.
     * @param connection SQL connection
     * @throws StatusException if any error occurred
     */
    public List<UserIdOtp> findByUsecaseAndOrg(final Long useCaseId,
            final Long orgId, final Connection connection) throws StatusException
    {
        // Both keys are required. A null for either fails with StatusException before any query
        // runs.
        if (useCaseId == null || orgId == null) {
            throw new StatusException("Can't find an active otps for the provided values!");
        }
        UserIdOtp exampleOtp = new UserIdOtp();
        exampleOtp.setUsecase(useCaseId);
        exampleOtp.setOrgId(orgId);

        try {
            return findByExample(exampleOtp, connection);
        } catch (SQLException e) {
            throw new StatusException(
                    "Could not find Otps for the usecase '" + useCaseId + "':" + e.getMessage(), e);
        }
    }

    /**
     * Removes all OTP's by UserIdId.
     *
     * @param userIdId   user ID.
     * @param connection SQL connection
     * @return number of entrie that have been removed.
     * @throws StatusException if any error occurred
     */
    public long deleteByUserIdId(Long userIdId, Connection connection)
            throws StatusException, SQLException
    {
        // A null user ID is rejected before the delete is built.
        if (userIdId == null) {
            throw new StatusException("A userIdId must be provided when deleting otps");
        }
        UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUserIdId(userIdId);
        // Returns the count reported by the delete, which is 0 if the user has no OTPs.
        return deleteBoCount(userIdOtp, connection);
    }

    /**
     * Creates an otp for an useridid and usecase.
     *
     * @param otp         the otp to create..
     * @param userIdId    the user ID.
     * @param useCaseId   the use id for which the otp is created.
     * @param orgId       the organization ID.
     * @param email       current e-mail address.
     * @param connection  SQL connection
     * @return UserIdOtp  the created otp.
     * @throws StatusException if any error occurred
     */
    private final UserIdOtp createOtp(final String otp, final Long userIdId,
            final Long useCaseId, final Long orgId, final String email,
            final Connection connection)
            throws StatusException, SQLException, BoException
    {

        // The row is stamped with the current time at creation and written with upsertBo. Failures
        // surface as BoException.
        UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUserIdId(userIdId);
        userIdOtp.setUsecase(useCaseId);
        userIdOtp.setOtp(otp);
        userIdOtp.setDateCreated(new Date());
        userIdOtp.setOrgId(orgId);
        userIdOtp.setEmail(email);
        upsertBo(userIdOtp, connection);
        return userIdOtp;
    }

    /**
     * Generates an OTP for the create user mail.
     *
     * @param userIdId    current user ID.
     * @param email       current e-mail address.
     * @param orgId       organization ID.
     * @param connection  SQL connection
     * @return            generated One Time Password (OTP).
     * @throws StatusException if any error occurred
     */
    public String generateOtpForUserMail(
            @NotNull Long userIdId, @NotNull String email, @NotNull Long orgId, final Connection connection)
            throws StatusException, SQLException
    {
        // These checks fail with NullPointerException before any database access.
        Objects.requireNonNull(userIdId, "Can't generate a otp for the create user mail because userIdId is null");
        Objects.requireNonNull(email, "Can't generate a otp for the create user mail because email is null");
        Objects.requireNonNull(orgId, "Can't generate a otp for the create user mail because orgId is null");

        // Use case 1: create user mail
        Set<String> usedOtps = findByUsecaseAndOrg(1L, orgId, connection)
                        .stream().map(UserIdOtp::getOtp)
                        .collect(Collectors.toSet());

        // Use case 1 is hard-coded both in the lookup above and in createOtp below. Both must name
        // the same use case, or the collision check compares against the wrong set.
        String randomOtpString = "";
        boolean foundOtp = false;
        boolean retry = true;
        // Draw random OTPs until one is found that is not yet in use
        int lengthForRandomOtp =21;
        while (retry) {
            // 21 bytes is a multiple of 3, so the Base64 form is exactly 28 characters with no
            // padding (21 / 3 * 4 = 28).
            randomOtpString =  Base64Codec.encodeToString(RandomBytes.generate(lengthForRandomOtp));
            // The used set is read once before the loop, so the check covers only OTPs that
            // existed for use case 1 and this organization at that moment.
            foundOtp = !usedOtps.contains(randomOtpString);
            if (foundOtp) {
                Logger.logVerbose("Found an unused otp. " + "Attempts to write otp + useridid + usecase to the database.");
                try {
                    createOtp(randomOtpString, userIdId, 1L, orgId, email, connection);
                } catch (BoException e) {
                    throw new StatusException(
                            "Failed to save the otp for the created user mail.", e);
                }
                Logger.logVerbose("Otp was successfully written to the database "
                        + "for :" + userIdId);
                // This break is the only way out of the loop, because retry is never set to false.
                break;
            }
        }

        // Returns the value that was written, not the one read back from the database.
        return randomOtpString;
    }

}
