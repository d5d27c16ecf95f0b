/*
 * Declares user search and listing operations that return maps keyed by string, shared lists of
 * field names, and a case-insensitive lookup helper for those lists. Its default methods add more
 * names for the abstract operations and forward their arguments to them by position, so a
 * maintainer changing a parameter order in one signature must check the forwarding method that
 * feeds it.
 */
package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

public interface UserSearchService {

  /**
   * Interface fields are implicitly public static final, so these arrays are shared constants that
   * containsIgnoreCase can test requested field names against, e.g. "username" is found in
   * usernameFields.
   */
  String[] usernameFields = new String[]{"Username"};
  String[] searchableFields = new String[]{"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};
  String[] profileFields = new String[]{"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

  /**
   * A static interface method, called as UserSearchService.containsIgnoreCase; a null array gives
   * false, null entries are skipped, and a null item never matches because equalsIgnoreCase(null)
   * is false.
   */
  static boolean containsIgnoreCase(String[] arr, String item) {
    if (arr == null) {
      return false;
    }

    for (String entry : arr) {

      if (entry != null && entry.equalsIgnoreCase(item))
        return true;

    }

    return false;
  }

  Map<String, Object> searchUser(String[] requestedFields, String value, String compareMode,
                                 List<AddressBookType> types)
          throws StatusException, ErrorCodeException, SQLException;

  Map<String, Map<String, Object>> searchUsers(String searchValue,
                                               Integer limit,
                                               String compareMode,
                                               List<AddressBookType> types)
          throws StatusException, ErrorCodeException;

  Map<String, Map<String, Object>> listUsers(String searchValue,
                                             Integer limit,
                                             String compareMode,
                                             List<AddressBookType> types)
          throws StatusException;

  Map<String, Map<String, Object>> listUserSummaries(String searchValue,
                                                     Integer limit,
                                                     String compareMode);

  Map<String, Map<String, Object>> listUserDetails(String searchValue,
                                                   Integer limit,
                                                   String compareMode);

  Map<String, Map<String, Object>> searchUsersByName(String searchText,
                                                     String firstNameCompare,
                                                     List<AddressBookType> types)
          throws StatusException;

  Map<String, Object> buildProfileMap(boolean includeLastNameInName,
                                      String userName,
                                      String userEmail,
                                      IdProfile example);

  Map<String, Object> mergeProfileMaps(String max, Map<String, Map<String, Object>> profiles);

  /** SecSign ID profiles matching the search; same as {@link #searchUsers}. */
  default Map<String, Map<String, Object>> searchUserProfiles(String search, Integer action, String sortBy, List<AddressBookType> scopes)
          throws StatusException, ErrorCodeException {
    // Arguments pass by position: action becomes the limit, sortBy the compare mode and scopes the
    // address book types.
    return searchUsers(search, action, sortBy, scopes);
  }

  /** User groups matching the search; same as {@link #listUsers}. */
  default Map<String, Map<String, Object>> searchUserGroups(String search, Integer action, String sortBy, List<AddressBookType> scopes)
          throws StatusException {
    // Forwards by position as well, with action as limit and sortBy as compare mode.
    return listUsers(search, action, sortBy, scopes);
  }

  /** External user groups matching the search; same as {@link #listUserSummaries}. */
  default Map<String, Map<String, Object>> searchExternalUserGroups(String search, Integer action, String sortBy) {
    // Forwards with action as limit and sortBy as compare mode; there is no types argument here.
    return listUserSummaries(search, action, sortBy);
  }

  /** External users matching the search; same as {@link #listUserDetails}. */
  default Map<String, Map<String, Object>> searchExternalUsers(String search, Integer action, String sortBy) {
    return listUserDetails(search, action, sortBy);
  }

  /** External signers by e-mail address; same as {@link #searchUsersByName}. */
  default Map<String, Map<String, Object>> searchExternalEmailAddresses(String search, String sortBy, List<AddressBookType> scopes)
          throws StatusException {
    // sortBy is passed as the firstNameCompare argument of searchUsersByName.
    return searchUsersByName(search, sortBy, scopes);
  }

  /** The found entries ordered by how well they match the search; same as {@link #mergeProfileMaps}. */
  default Map<String, Object> sortResults(String search, Map<String, Map<String, Object>> entries) {
    // The search text is passed as the max argument of mergeProfileMaps.
    return mergeProfileMaps(search, entries);
  }
}
