package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

public interface UserSearchService {

  /**
   * Interface fields are implicitly public static final; only the reference is fixed, and the
   * array elements can still be changed.
   */
  String[] usernameFields = new String[]{"Username"};
  /**
   * Entries here differ in letter case from profileFields, so membership tests go through
   * containsIgnoreCase.
   */
  String[] searchableFields = new String[]{"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};
  String[] profileFields = new String[]{"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

  /**
   * A null array gives false, and null entries are skipped. A null item never matches, because
   * equalsIgnoreCase(null) is false.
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
}
