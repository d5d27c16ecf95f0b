/*
 * Lists and searches the contact entries a user may see. It fetches entries through
 * entryRepository and does the matching and sorting in memory. A search with an empty pattern
 * returns nothing. Otherwise it loads all of the user's contacts, keeps those where any of seven
 * fields contains the pattern, and optionally sorts them by one field's lowercased text, reversing
 * for descending order. The two public search methods split that result into entries with a
 * SecSignId and entries with only an email address.
 */
package seltato;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactEntrySearchService {

    @Injectable
    private ContactDirEntryCollectorService entryRepository;

    /**
     * Returns the entries of the directory the user can see.
     */
    @NotNull
    public List<ContactResultTO> getEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId)
                                            throws ErrorCodeException, StatusException {
        // A plain pass-through with no null checks or filtering of its own.
        return entryRepository.getContactDirEntriesForUser(orgId, userId, contactDirectoryId);
    }

    /**
     * Returns the directory entry the user can see.
     */
    public ContactResultTO getEntry(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirEntryId)
                                    throws ErrorCodeException, StatusException {
        return entryRepository.getContactDirEntry(orgId, userId, contactDirEntryId);
    }

    /**
     * Returns the matching entries that have a SecSignId.
     */
    @NotNull
    public List<ContactResultTO> searchForUserEntries(@NotNull Long orgId, @NotNull Long userId,
                                                      String searchPattern, @Nullable String sortBy, boolean ascending)
                                                      throws ErrorCodeException, StatusException {
        Objects.requireNonNull(orgId, "searchForUserEntries: orgId is null");
        Objects.requireNonNull(userId, "searchForUserEntries: orgId is null");

        // Filtering runs after the sort, so the order chosen by sortBy is kept.
        return searchForEntries(orgId, userId, searchPattern, sortBy, ascending).stream().
          filter(contactResultTO -> StringUtils.isNotEmpty(contactResultTO.getSecSignId()))
          .collect(Collectors.toList());
    }

    /**
     * Returns the matching entries that have no SecSignId but an email address.
     */
    @NotNull
    public List<ContactResultTO> searchForExternalEntries(@NotNull Long orgId, @NotNull Long userId,
                                                          String searchPattern, @Nullable String sortBy, boolean ascending)
                                                          throws ErrorCodeException, StatusException {
        Objects.requireNonNull(orgId, "searchForExternalEntries: orgId is null");
        Objects.requireNonNull(userId, "searchForExternalEntries: orgId is null");

        // An entry with neither a SecSignId nor an email address appears in neither this list nor
        // the user-entry list.
        return searchForEntries(orgId, userId, searchPattern, sortBy, ascending).stream().
          filter(contactResultTO -> StringUtils.isEmpty(contactResultTO.getSecSignId()))
          .filter(contactResultTO -> StringUtils.isNotEmpty(contactResultTO.getEmailAddress()))
          .collect(Collectors.toList());
    }

    @NotNull
    private final List<ContactResultTO> searchForEntries(@NotNull Long orgId, @NotNull Long userId,
                                  String searchPattern, @Nullable String sortBy, boolean ascending)
                                  throws ErrorCodeException, StatusException {
        Objects.requireNonNull(orgId, "searchForEntry: orgId is null");
        Objects.requireNonNull(userId, "searchForEntry: orgId is null");
        // An empty pattern returns an empty list without calling the repository, so it never lists
        // all contacts.
        if (StringUtils.isEmpty(searchPattern)) {
            return Collections.emptyList();
        }

        // All contacts visible to the user are loaded and then filtered here, not in the query.
        List<ContactResultTO> entries = entryRepository.getContactsForUser(orgId, userId).stream()
                                            .filter(entry -> matchesSearchPattern(entry, searchPattern))
                                            .collect(Collectors.toList());

        if (StringUtils.isNotEmpty(sortBy)) {
            // An unknown sortBy throws ErrorCodeException, so the caller gets an error instead of
            // an unsorted list.
            final Function<ContactResultTO, String> getValueFunction = getEntrySortGetter(sortBy);
            // Null field values compare as "". For example, the values "bob", null and "Alice"
            // sort ascending as null, "Alice", "bob".
            entries.sort(Comparator.comparing(e -> Objects.toString(getValueFunction.apply(e), "").toLowerCase()));

            if (!ascending) {
                // Reversing the stable ascending sort also reverses ties, so entries with equal
                // keys come back in the opposite of their loaded order.
                Collections.reverse(entries);
            }
        }

        return entries;
    }

    @NotNull
    private static Function<ContactResultTO, String> getEntrySortGetter(@NotNull String sortByColumn)
      throws ErrorCodeException {
        Objects.requireNonNull(sortByColumn, "getEntrySortByGetter: sortByColumn is null");

        if ("secSignId".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getSecSignId;

        } else if ("title".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getFirstName;

        } else if ("firstName".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getUserName;

        } else if ("lastName".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getOrganization;

        } else if ("emailAddress".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getEmailAddress;

        } else if ("department".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getTitle;

        } else if ("companyName".equalsIgnoreCase(sortByColumn)) {
            return ContactResultTO::getCountry;
        }

        throw new ErrorCodeException(
                "Error while trying to sort search results for a contact directory entry: sortByColumn "
                        + sortByColumn + " cannot be mapped to a suitable getter.");
    }

    /**
     * Tests seven fields in a fixed order and returns true at the first field that contains the
     * pattern.
     */
    private static boolean matchesSearchPattern(@NotNull ContactResultTO contactResultTO, @NotNull String searchPattern) {
        Objects.requireNonNull(contactResultTO, "matchesSearchPattern: contactResultTO is null");
        Objects.requireNonNull(searchPattern, "matchesSearchPattern: searchPattern is null");

        if(StringUtils.containsPattern(contactResultTO.getSecSignId(), searchPattern)){
            return true;
        }else if (StringUtils.containsPattern(contactResultTO.getFirstName(), searchPattern)){
            return true;
        }else if (StringUtils.containsPattern(contactResultTO.getUserName(), searchPattern)){
            return true;
        }else if (StringUtils.containsPattern(contactResultTO.getOrganization(), searchPattern)){
            return true;
        }else if (StringUtils.containsPattern(contactResultTO.getEmailAddress(), searchPattern)){
            return true;
        }else if (StringUtils.containsPattern(contactResultTO.getTitle(), searchPattern)){
            return true;
        }else if (StringUtils.containsPattern(contactResultTO.getCountry(), searchPattern)){
            return true;
        }

        return false;
    }
}
