/*
 * Declares lookups of identity profiles by user name, SecSign ID, a set of user id ids or the
 * current session. It also covers reading and writing profile data as Certificate objects,
 * building display names and flattening profiles into maps of named fields. Several results are
 * annotated @NotNull, and most operations declare checked StatusException, ErrorCodeException or
 * SQLException.
 */
package seltato;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.ProfileData;

public interface IdProfileLookup {
    IdProfile findIdProfile(String username, Long userIdId2);

    @NotNull
    IdProfile findIdProfileMerged(String username, Long userIdId2, boolean merged)
            throws StatusException, ErrorCodeException;

    @NotNull
    IdProfile getIdProfileBySecSignId(SecSignID secSignId) throws ErrorCodeException;

    /**
     * Takes a set of user id ids and returns a set of profiles that is marked never null.
     */
    @NotNull
    Set<IdProfile> getIdProfiles(Set<Long> userIdId) throws ErrorCodeException, StatusException;

    void updateIdProfile(Long userIdId, Certificate idProfile) throws ErrorCodeException;

    /** Same as {@link #updateIdProfile(Long, Certificate)}. */
    default void store(Long userIdId, Certificate idProfile) throws ErrorCodeException {
        updateIdProfile(userIdId, idProfile);
    }

    Certificate getProfileData(Long userIdId) throws ErrorCodeException;

    String getDisplayName(Long userIdId) throws SQLException, ErrorCodeException, StatusException;

    String getDisplayNameDetailed(Long userIdId) throws SQLException, ErrorCodeException, StatusException;

    @NotNull
    IdProfile getCurrentIdProfile() throws StatusException, SQLException, ErrorCodeException;

    Map<String, Object> getNamedUserInfoMap(String namespace, Long userIdId)
            throws SQLException, StatusException, ErrorCodeException;

    Map<String, Object> getUserInfoMap(String namespace, Long userIdId, Predicate<String> allowedFields)
            throws SQLException, StatusException, ErrorCodeException;

    Map<String, Object> getUserInfo(Long userIdId) throws SQLException, StatusException, ErrorCodeException;

    /**
     * Declares no checked exceptions, unlike the other map-building methods.
     */
    Map<String, Object> toMap(ProfileData profile);

    <T extends ProfileData> T fillProfileData(@NotNull String username, @NotNull Long userIdId2, @NotNull T profileData)
            throws StatusException, ErrorCodeException;

}
