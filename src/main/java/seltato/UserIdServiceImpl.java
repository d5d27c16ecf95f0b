/*
 * Loads user ids through a per-class cache, checks that they belong to an organisation, creates
 * external users on demand and renders users and profiles as display text. findUserId and
 * getUserIdStrict go through getUserId, which reads the cache and falls back to UserIdService2,
 * then through checkUserOrg and isUserInOrg for the organisation check. describeUser picks a text
 * source by the user's type id, and describeUser and describeProfile both use
 * describeProfileDetails to join the title, the names and, for describeProfile, the e-mail
 * address. Every lookup uses the one injected connection of the request-scoped service.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.Person;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserIdServiceImpl implements UserIdService {

  @Injectable
  private Connection connection;

  @Override
  public UserId findUserId(final Long userIdId, @NotNull final Long orgId) throws ErrorCodeException {
    // Always passes throwIfNotFound as true, so a missing id ends in ErrorCodeException 404 and
    // never in a null result.
    return getUserIdStrict(userIdId, orgId, true);
  }

  @Override
  public UserId getUserIdStrict(final Long userIdId, @NotNull final Long orgId,
      boolean throwIfNotFound)
      throws ErrorCodeException {
    Objects.requireNonNull(userIdId, "Cannot get UserId. UserId ID is null");
    Objects.requireNonNull(orgId, "Cannot get UserId. Org ID is null");
    // A null here means either no such user or a failed load, because getUserId logs load errors
    // instead of throwing them.
    UserId userId = getUserId(userIdId);

    if (userId == null && throwIfNotFound) {
      throw new ErrorCodeException("UserId '" + userIdId + "' not found.", 404);
    }

    // The org check runs only for a found user; with throwIfNotFound false a missing id returns
    // null, while a user of another org still throws 404.
    if (userId != null) {
      checkUserOrg(userId, orgId);
    }

    return userId;
  }

  @Override
  public UserId getUserId(final Long userIdId) throws ErrorCodeException {
    Objects.requireNonNull(userIdId, "Cannot get UserId. UserId ID is null");

    UserId userId;
    // The cache is keyed by the user id id; only non-null results are put, so an id that is not
    // found is loaded again on every call.
    final Cache cache = CacheManager.getInstance().requestCache(getClass(), Long.class, UserId.class);
    userId = (UserId) cache.get(userIdId);
    if (userId == null) {
      try {
        userId = ServiceLocator.getInstance(UserIdService2.class)
                .loadUserId(userIdId, false, connection);
      } catch (Exception e) {
        // Any exception from loading is reduced to a warning and the call reports the user as not
        // found.
        Logger.logWarning("Could not get user for userIdid '" + userIdId + "': " + e.getMessage());
      }
      if (userId != null) {
        cache.put(userIdId, userId);
      }
    }
    return userId;
  }

  @Override
  public void checkUserOrg(final UserId userId, @NotNull final Long orgId) throws ErrorCodeException {
    isUserInOrg(userId, orgId, true);
  }

  /**
   * A null user gives false before orgId is checked, so a null user with a null orgId does not
   * throw.
   */
  private final boolean isUserInOrg(final UserId userId,
                              @NotNull final Long orgId,
                              boolean throwIfNot) throws ErrorCodeException {
    if (userId == null) {
      return false;
    }
    Objects.requireNonNull(orgId, "Cannot check UserId. Org ID is null");
    if (BooleanUtils.bothNonNullEqual(userId.getOrgId(), orgId)) {
      return true;
    } else {
      if (throwIfNot) {
        // Uses the same 404 code as a missing user, so callers of checkUserOrg cannot tell a
        // missing user from one of another organisation.
        throw new ErrorCodeException("User with ID '" + userId.getId() + "' could not be found.", 404);
      } else {
        return false;
      }
    }
  }

  @Override
  public TenantIdTO createExternalUser(final String emailAddress, final Long orgId) throws ErrorCodeException {
    try {
      ExternalUser externalUser = ServiceLocator.getInstance(ExternalUserService.class)
              .getOrCreateUser(emailAddress, orgId, connection);
      TenantIdTO tenantIdTO = new TenantIdTO();
      // A template user id is created and linked by email hash only when none is linked yet; its
      // getUserIdId becomes the tenant id. Any failure, including an ErrorCodeException, is wrapped in a
      // new ErrorCodeException.
      if (externalUser.getUserIdId() == null) {
        UserId userId = ServiceLocator.getInstance(UserIdService2.class)
                .createUserIdTemplate(orgId, connection);
        tenantIdTO.setTenantId(userId.getUserIdId());
        // The link uses the new user id's getId, while the tenant id set above is its getUserIdId;
        // the two are different fields.
        ServiceLocator.getInstance(ExternalUserService.class)
                .linkUserByEmailHash(externalUser.getEmailAddressSha256(), userId.getId(), connection);
      } else {
        tenantIdTO.setTenantId(externalUser.getUserIdId());
      }
      return tenantIdTO;
    } catch (Exception e) {
      throw new ErrorCodeException("Error while creating external user", e);
    }
  }

  @Override
  public String describeUser(final Long userId) throws SQLException, ErrorCodeException, StatusException {
    // A null id yields placeholder text rather than an exception, so describing an absent user
    // stays safe to log.
    if (userId == null) {
      return "(userIdId is null)";
    }

    final UserId user = ServiceLocator.getInstance(UserIdService2.class)
            .loadUserIdDetails(userId, connection);
    if (user == null) {
      throw new ErrorCodeException("No userId found for ID '" + userId + "'.", 500);
    }

    StringBuilder sb = new StringBuilder();

    // Type id 4 is described by its pin value, which is loaded by user id and org when the loaded
    // user has none.
    if (user.getUserIdTypeId().intValue() == 4) {
      if (user.getPin() == null) {
        user.setPin(
                ServiceLocator.getInstance(PinAccountManager.class)
                        .findPinByUserIdAndOrg(user.getId(), user.getOrgId(), connection));
      }
      sb.append(user.getPin().getValue());
    } else {
      // For type id 17 the profile text is tried first; the username fallback applies only when
      // the profile exists but has no title or names, since a null profile yields the non-empty
      // text "(profileData is null)".
      if (user.getUserIdTypeId().intValue() == 17) {
        SecSignID secSignID = ServiceLocator.getInstance(SecSignIdBL.class)
                .findSecSignIdById(userId, connection);

        if (secSignID != null) {
          ProfileData idProfile = ServiceLocator.getInstance(IdProfileDao.class)
                  .getByUserIdId(userId, connection);
          sb.append(describeProfileDetails(idProfile, false, false));
          if (sb.length() < 1) {
            // no profile, fallback to username
            sb.append(secSignID.getUserName());
          }
        } else {
          // no SecSignID found, fallback to user
          sb.append(user);
        }
      } else {
        Person person = ServiceLocator.getInstance(PersonDao.class)
                .findPerson(user.getPersonId(), connection);
        user.setPerson(person);
        // A missing person gives the "(profileData is null)" text, which is not empty, so the
        // fallback to the user below is not taken then.
        sb.append(describeProfileDetails(person == null ? null : IdProfileDao.fromPerson(person), false, false));
        if (sb.length() < 1) {
          // fallback
          sb.append(user);
        }
      }
    }
    return sb.toString();
  }

  @Override
  public String describeProfile(final ProfileData profileData) {
    return describeProfileDetails(profileData, true, true);
  }

  /**
   * Example: title "Dr", first name "Ann", blank last name and e-mail "a@x" give "Dr Ann (a@x)"
   * with includeEmail; with only the e-mail set the result is just "a@x".
   */
  private final String describeProfileDetails(final ProfileData profileData, boolean includeEmail, boolean alwaysReturn) {
    if (profileData == null) {
      return "(profileData is null)";
    }
    StringBuilder sb = new StringBuilder();
    if (StringUtils.isNotBlank(profileData.getTitle())) {
      sb.append(profileData.getTitle());
    }
    if (StringUtils.isNotBlank(profileData.getFirstName())) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(profileData.getFirstName());
    }
    if (StringUtils.isNotBlank(profileData.getLastName())) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(profileData.getLastName());
    }
    if (includeEmail) {
      if (StringUtils.isNotBlank(profileData.getEmailAddress())) {
        if (sb.length() > 0) {
          sb.append(" (").append(profileData.getEmailAddress()).append(")");
        } else {
          sb.append(profileData.getEmailAddress());
        }
      }
    }
    // With alwaysReturn the profile's own toString is used when no title, name or e-mail text was
    // found, so describeProfile never returns an empty string.
    if (alwaysReturn && sb.length() < 1) {
      // fallback
      sb.append(profileData);
    }
    return sb.toString();
  }
}
