/*
 * Builds contact lists for a user, either from the contact directory entries the user may see or
 * from the user's contact requests, and fills each contact with identity profile data according to
 * that profile's visibility settings. Directory lookups create a ContactDirEntryCollectorQuery
 * whose mode (single entry, group, directory or all) decides both which directories are fetched
 * and which entries are loaded. getContactsByQuery then runs a fixed sequence: directories,
 * entries, id resolution, profile enrichment and directory naming. Request lookups skip the
 * directory steps: they build unsaved entries that point at the other party of each request and
 * pass them straight to the profile step. Id resolution writes missing user ids or SecSignIds back
 * through the entry repository, so a read can also update stored entries.
 */
package seltato;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.VisibilityType;

/**
 * The service keeps no state of its own apart from the injected collaborators, so each call builds
 * its result from fresh repository reads.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirEntryCollectorService {

	/**
	 * Supplies the directories a user may see as SecSignStatusTO values; their requestId is used
	 * as the directory id and their status as the directory name.
	 */
	@Injectable
	private ContactDirectoryShareService contactDirectoryRepository;
	@Injectable
	private ContactDirEntryRepository contactDirEntryRepository;
	/**
	 * Used only in GROUP mode, to find the directory that a group belongs to.
	 */
	@Injectable
	private ContactDirGroupRepository contactDirGroupRepository;
	@Injectable
	private IdProfileLookup idProfileRepository;
	/**
	 * Converts between a user id and a SecSignId name for entries that carry only one of the two.
	 */
	@Injectable
	private SecSignIdService2 secSignIdService;
	/**
	 * Provides the user's accepted, rejected, pending and complete request lists; the chosen list
	 * decides which profile fields each internal contact shows.
	 */
	@Injectable
	private ContactRequestService contactRequestRepository;

	public ContactDirEntryCollectorService() {}


	/**
	 * Runs an ENTRY-mode query and requires exactly one result: both zero and more than one end in
	 * an ErrorCodeException, so the method never returns null and never picks the first of several
	 * matches.
	 */
	public ContactResultTO getContactDirEntry(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirEntryId)
			throws ErrorCodeException, StatusException {

		Objects.requireNonNull(orgId, () -> "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: orgId is null");
		Objects.requireNonNull(userIdId, () -> "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: userIdId is null");
		Objects.requireNonNull(contactDirEntryId, () -> "ContactDirEntryCollectorService: Cannot getContactDirEntryForUser: contactDirEntryId is null");

		final List<ContactResultTO> contacts = getContactsByQuery(ContactDirEntryCollectorQuery.createForEntry(orgId, userIdId, contactDirEntryId));

		if (contacts.isEmpty()) {
			throw new ErrorCodeException("ContactDirEntryCollectorService: Did not find any contact directory entry for contactDirEntryId " + contactDirEntryId);
		} else if (contacts.size() > 1) {
			throw new ErrorCodeException("ContactDirEntryCollectorService: Found " + contacts.size() + "  contact directory entries for contactDirEntryId " + contactDirEntryId + " " +
					"- Expected exactly one!");
		}

		return contacts.get(0);
	}

	/**
	 * Lists the other party of each accepted request; the requests keep their stored status, so
	 * fields with CONTACTS visibility are shown for them.
	 */
	public List<ContactResultTO> getAllAcceptedContacts(@NotNull final Long userIdId)
			throws ErrorCodeException, StatusException {
		Objects.requireNonNull(userIdId, "getAllAcceptedContacts: userIdId must not be null");
		final List<ContactRequestTO> acceptedContactRequests = contactRequestRepository.getAcceptedRequests(userIdId);
		return readContactsWithoutEntry(userIdId, acceptedContactRequests);
	}

	/**
	 * Covers rejected requests where the user is the recipient. Their status is set to ACCEPTED in
	 * memory before reading, so readFromIdProfile handles them like accepted contacts: CONTACTS
	 * fields are filled, the PRIVATE clearing is skipped and each result's parentId carries
	 * ACCEPTED.
	 */
	public List<ContactResultTO> getAllContactsForRejectedContactRequest(@NotNull final Long userIdId)
			throws ErrorCodeException, StatusException {
		Objects.requireNonNull(userIdId, "getAllContactsForRejectedContactRequest: userIdId must not be null");
		final List<ContactRequestTO> rejectedRequests = contactRequestRepository.getRejectedRequestsForRecipient(userIdId);
		// Must run before readContactsWithoutEntry, because the status is read there; it changes
		// the very request objects the repository returned.
		setStatusToAccepted(rejectedRequests);
		return readContactsWithoutEntry(userIdId, rejectedRequests);
	}

	/**
	 * Same flow as the rejected case, for pending requests where the user is the recipient,
	 * including the in-memory switch to ACCEPTED.
	 */
	public List<ContactResultTO> getAllContactsForPendingContactRequests(@NotNull final Long userIdId)
			throws ErrorCodeException, StatusException {
		Objects.requireNonNull(userIdId, "getAllContactsForPendingContactRequests: userIdId must not be null");
		final List<ContactRequestTO> pendingRequests = contactRequestRepository.getPendingRequestsForRecipient(userIdId);
		setStatusToAccepted(pendingRequests);
		return readContactsWithoutEntry(userIdId, pendingRequests);
	}

	/**
	 * Copies the results into a new list typed by the supertype ContactEntry, so changes to the
	 * returned list do not reach the list built by the delegate.
	 */
	public List<ContactEntry> findPendingRequests(@NotNull final Long userIdId) throws ErrorCodeException, StatusException {
		return new ArrayList<ContactEntry>(getAllContactsForPendingContactRequests(userIdId));
	}

	public List<ContactEntry> findApprovedRequests(@NotNull final Long userIdId) throws ErrorCodeException, StatusException {
		return new ArrayList<ContactEntry>(getAllAcceptedContacts(userIdId));
	}

	public List<ContactEntry> findRejectedRequests(@NotNull final Long userIdId) throws ErrorCodeException, StatusException {
		return new ArrayList<ContactEntry>(getAllContactsForRejectedContactRequest(userIdId));
	}

	/** Same as {@link #getContactDirEntry(Long, Long, Long)}. */
	public ContactEntry findRequest(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirEntryId)
			throws ErrorCodeException, StatusException {
		return getContactDirEntry(orgId, userIdId, contactDirEntryId);
	}

	/**
	 * Only sets the status on each request object; this method calls no repository, so nothing is
	 * stored.
	 */
	private final void setStatusToAccepted(@NotNull List<ContactRequestTO> contactRequests) {
		Objects.requireNonNull(contactRequests, "setStatusToAccepted: contactRequests must not be null");
		contactRequests.forEach(contactRequest -> contactRequest.setStatus(CntReqStatusType.ACCEPTED));
	}

	/**
	 * Builds one unsaved ContactDirEntry per request, with sourceType 1 and the other party's user
	 * id, and passes the same requests on, so each entry finds its request in the lookup map. For
	 * example, user 7 with requests 7→9 and 4→7 gets entries for users 9 and 4. These entries have
	 * no id and no directory, and no directory name is set for them.
	 */
	private final List<ContactResultTO> readContactsWithoutEntry(@NotNull final Long userIdId, @NotNull final List<ContactRequestTO> allRejectedRequests)
			throws ErrorCodeException, StatusException {
		Objects.requireNonNull(userIdId, "readFromIdProfileWithoutContactDirEntry: userIdId must not be null");
		Objects.requireNonNull(allRejectedRequests, "readFromIdProfileWithoutContactDirEntry: contactRequests must not be null");

		final List<ContactDirEntry> contactDirEntries = allRejectedRequests.stream()
				.map(request -> getContactUserIdId(userIdId, request))
				.map(id -> {
							ContactDirEntry entry = new ContactDirEntry();
							entry.setSourceType(1L);
							entry.setUserIdId(id);
							return entry;
						}
				)
				.collect(Collectors.toList());

		return readFromIdProfile(userIdId, contactDirEntries, allRejectedRequests);
	}

	@NotNull
	private final Long getContactUserIdId(@NotNull final Long userIdId, @NotNull final ContactRequestTO request) {
		Objects.requireNonNull(userIdId, "getContactUserIdId: userIdId must not be null");
		Objects.requireNonNull(request, "getContactUserIdId: contactRequest must not be null");

		if (request.getRequesterId().equals(userIdId)) {
			return request.getRecipientId();
		} else {
			return request.getRequesterId();
		}
	}

	/**
	 * DIRECTORY mode: returns every entry of that one directory, fetched as the user sees it, with
	 * the directory's name attached to each result.
	 */
	public List<ContactResultTO> getContactDirEntriesForUser(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId)
			throws ErrorCodeException, StatusException {

		Objects.requireNonNull(orgId, () -> "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser orgId is null");
		Objects.requireNonNull(userIdId, () -> "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser userIdId is null");
		Objects.requireNonNull(contactDirectoryId, () -> "ContactDirEntryCollectorService: Cannot getContactDirEntriesForUser contactDirectoryId is null");

		return getContactsByQuery(ContactDirEntryCollectorQuery.createForDirectory(orgId, userIdId, contactDirectoryId));
	}

	/**
	 * ALL mode: returns every entry of every directory the user may see; unlike the other entry
	 * points, this method does not check its arguments for null.
	 */
	public List<ContactResultTO> getContactsForUser(@NotNull final Long orgId, @NotNull final Long userIdId)
			throws ErrorCodeException, StatusException {

		return getContactsByQuery(ContactDirEntryCollectorQuery.createAll(orgId, userIdId));
	}

	/**
	 * GROUP mode: the entries of one group, checked against the directory that the group belongs
	 * to.
	 */
	public List<ContactResultTO> getContactsForEntry(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long groupId)
			throws ErrorCodeException, StatusException {

		return getContactsByQuery(ContactDirEntryCollectorQuery.createForGroup(orgId, userIdId, groupId));
	}

	/** Same as {@link #getContactsForEntry(Long, Long, Long)}: the contacts of a group. */
	public List<ContactResultTO> listGroupEntries(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long groupId)
			throws ErrorCodeException, StatusException {
		return getContactsForEntry(orgId, userIdId, groupId);
	}

	/**
	 * The contacts of the group groupId that the user userIdId of org orgId may see.
	 */
	public List<ContactEntry> getEntries(@NotNull final Long userIdId, @NotNull final Long orgId, @NotNull final Long groupId)
			throws ErrorCodeException, StatusException {

		// The argument order differs from getContactsForEntry, since userIdId comes first here;
		// this call swaps orgId and userIdId back.
		return new ArrayList<ContactEntry>(getContactsForEntry(orgId, userIdId, groupId));
	}

	/**
	 * The directory list must come first: DIRECTORY and ALL modes take their entry ids from it,
	 * and the last step looks up each result's directory name in it.
	 */
	private final List<ContactResultTO> getContactsByQuery(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException, StatusException {
		Objects.requireNonNull(query, "Cannot getEntries: query is null");

		Logger.logVerbose("ContactDirEntryCollectorService: Getting all contact directories user " + query.getUserId() + " is allowed to see");
		final List<SecSignStatusTO> directoryList = getContactDirectories(query);

		// ENTRY and GROUP modes ignore these ids and load by entry or group id instead.
		final List<ContactDirEntry> contacts = loadContactDirEntries(query, directoryList.stream().map(SecSignStatusTO::getRequestId).collect(Collectors.toList()));

		final List<ContactResultTO> userEntries = enrichContactsWithIdProfileData(query.getUserId(), contacts);

		//set name of contact directory
		for (ContactResultTO contactResult : userEntries) {
			// Each result takes the status text of the first directory whose requestId equals the
			// result's contactId. A result with no matching directory aborts the whole call with
			// an ErrorCodeException, and the results built so far are discarded.
			contactResult.setContactDirectoryName(directoryList.stream()
					.filter(entry -> entry.getRequestId().equals(contactResult.getContactId()))
					.findFirst()
					.orElseThrow(() -> new ErrorCodeException("ContactDirEntryCollectorService: Did not find contact directory for ContactDirEntry " + contactResult.getUserId()))
					.getStatus());
		}
		return userEntries;
	}

	@NotNull
	private final List<ContactResultTO> enrichContactsWithIdProfileData(@NotNull final Long userIdId, @NotNull final List<ContactDirEntry> contactDirEntries)
			throws ErrorCodeException, StatusException {
		Objects.requireNonNull(userIdId, () -> "ContactDirEntryCollectorService: Cannot enrichContactsWithIdProfileData: contactResultTO is null");
		Objects.requireNonNull(contactDirEntries, () -> "ContactDirEntryCollectorService: Cannot enrichContactsWithIdProfileData: contactResultTO is null");

		// partitioningBy always produces both the true key and the false key, so the two get calls
		// below return lists, possibly empty, and never null.
		Map<Boolean, List<ContactDirEntry>> splitEntries = contactDirEntries.stream()
				.collect(Collectors.partitioningBy(entry -> entry.getUserIdId() != null));
		final List<ContactDirEntry> externalContacts = splitEntries.get(Boolean.FALSE);
		Logger.logVerbose("ContactDirEntryCollectorService: Found " + externalContacts.size() + " external contacts for userIdId " + userIdId);
		final List<ContactDirEntry> internalContacts = splitEntries.get(Boolean.TRUE);
		Logger.logVerbose("ContactDirEntryCollectorService: Found " + internalContacts.size() + " internal contacts for userIdId " + userIdId);

		// External entries are copied as they are, with no profile data. Internal results are
		// appended after them, so all external contacts come first.
		final List<ContactResultTO> userEntries = TransferObject.convertList(externalContacts, ContactResultTO::new);
		if(!internalContacts.isEmpty()) {
			//Read all IdProfiles and set data in order of visibility
			final List<ContactRequestTO> allRequests = contactRequestRepository.getAllRequests(userIdId);
			final List<ContactResultTO> internalContactResults = readFromIdProfile(userIdId, internalContacts, allRequests);
			userEntries.addAll(internalContactResults);
		}
		return userEntries;
	}

	@NotNull
	private final List<ContactDirEntry> loadContactDirEntries(@NotNull final ContactDirEntryCollectorQuery query, @NotNull final List<Long> contactDirectoryIds) throws
			ErrorCodeException {
		Objects.requireNonNull(query, () -> "ContactDirEntryCollectorService: Cannot loadContactDirEntries: query is null");
		Objects.requireNonNull(contactDirectoryIds, () -> "ContactDirEntryCollectorService: Cannot loadContactDirEntries: contactDirectoryIds is null");

		// The default branch guards against any mode not listed here by throwing an
		// IllegalStateException instead of returning an empty list.
		final List<ContactDirEntry> entries = switch (query.getMode()) {
			case ENTRY -> loadSingleContactDirEntry(query);
			case GROUP -> loadGroupContactDirEntries(query);
			case DIRECTORY, ALL -> loadDirectoryContactDirEntries(contactDirectoryIds);
			default -> throw new IllegalStateException("ContactDirEntryCollectorService: Could not load contact directory entries: Given query object uses an unknown mode");
		};

		Logger.logVerbose("ContactDirEntryCollectorService: Checking if a userIdId needs to be set for any found ContactDirEntry");
		// Only entries with a SecSignId or a user id are resolved. This runs before enrichment, so
		// an entry that carries only a SecSignId and resolves gains a user id and is then handled
		// as internal.
		setUserIdIdForSecSignId(query.getOrgId(), entries.stream().filter(entry -> entry.getSecSignId() != null || entry.getUserIdId() != null).collect(Collectors.toList()));

		return entries;
	}

	@NotNull
	private final List<ContactDirEntry> loadSingleContactDirEntry(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "loadSingleContactDirEntry: query must not be null");

		try {
			Logger.logVerbose("ContactDirEntryCollectorService: Getting single ContactDirEntry " + query.getEntryId());
			// The ErrorCodeException thrown here is not caught by the DaoException handler below;
			// it leaves the method as it is.
			if (query.getEntryId() == null) {
				final String errorMsg = "ContactDirEntryCollectorService: Unexpected error: query.getEntryId is null even though mode is ENTRY";

				throw new ErrorCodeException(errorMsg);
			}
			assert query.getEntryId() != null;
			return Collections.singletonList(contactDirEntryRepository.findById(query.getEntryId()));
		} catch (DaoException e) {
			throw new ErrorCodeException("ContactDirEntryCollectorService: Error while trying to get contactDirEntry " + query.getEntryId(), e);
		}
	}

	@NotNull
	private final List<ContactDirEntry> loadGroupContactDirEntries(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "loadGroupContactDirEntries: query must not be null");

		try {
			Logger.logFine("ContactDirEntryCollectorService: Getting ContactDirEntries for group " + query.getGroupId());
			if (query.getGroupId() == null) {
				final String errorMsg = "ContactDirEntryCollectorService: Unexpected error: query.getGroupId is null even though mode is GROUP";

				throw new ErrorCodeException(errorMsg);
			}
			assert query.getGroupId() != null;
			return contactDirEntryRepository.findByGroupIds(Collections.singleton(query.getGroupId()));
		} catch (DaoException e) {
			throw new ErrorCodeException("ContactDirEntryCollectorService: Error while trying to get ContactDirEntries for group " + query.getGroupId(), e);
		}
	}

	@NotNull
	private final List<ContactDirEntry> loadDirectoryContactDirEntries(@NotNull final List<Long> contactDirectoryIds) throws ErrorCodeException {
		Objects.requireNonNull(contactDirectoryIds, "loadDirectoryContactDirEntries: contactDirectoryIds must not be null");

		try {
			Logger.logVerbose("ContactDirEntryCollectorService: Getting all ContactDirEntries from directories " + contactDirectoryIds);
			return contactDirEntryRepository.findByDirectoryIds(contactDirectoryIds);
		} catch (DaoException e) {
			throw new ErrorCodeException("ContactDirEntryCollectorService: Error while trying to get contact directories", e);
		}
	}

	@NotNull
	private final List<SecSignStatusTO> getContactDirectories(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "Cannot getContactDirectory: query is null");

		return switch (query.getMode()) {
			case ENTRY -> getContactDirectoryOfEntry(query);
			case GROUP -> getContactDirectoryOfGroup(query);
			case DIRECTORY -> getContactDirectoryById(query);
			case ALL -> getAllContactDirectories(query);
			default -> throw new IllegalStateException("ContactDirEntryCollectorService: Could not load contact directories: Given query object uses an unknown mode");
		};
	}

	@NotNull
	private final List<SecSignStatusTO> getContactDirectoryById(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "getContactDirectoryById: query must not be null");
		if (query.getDirectoryId() == null) {
			final String errorMsg = "ContactDirEntryCollectorService: Unexpected error: query.getDirectoryId is null even though mode is DIRECTORY";

			throw new ErrorCodeException(errorMsg);
		}
		assert query.getDirectoryId() != null;
		// The repository is asked for the directory as seen by this org and user, not by the
		// directory id alone.
		return Collections.singletonList(contactDirectoryRepository.getContactDirectory(query.getOrgId(), query.getUserId(), query.getDirectoryId()));
	}

	@NotNull
	private final List<SecSignStatusTO> getContactDirectoryOfEntry(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "getContactDirectoryOfEntry: query must not be null");
		if (query.getEntryId() == null) {
			final String errorMsg = "ContactDirEntryCollectorService: Unexpected error: query.getEntryId is null even though mode is ENTRY";

			throw new ErrorCodeException(errorMsg);
		}
		assert query.getEntryId() != null;
		// Finds the directory through the entry id, so the later name lookup can match the single
		// loaded entry.
		return Collections.singletonList(contactDirectoryRepository.getContactDirectoryForEntry(query.getOrgId(), query.getUserId(), query.getEntryId()));
	}

	@NotNull
	private final List<SecSignStatusTO> getContactDirectoryOfGroup(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "getContactDirectoryOfGroup: query must not be null");
		if (query.getGroupId() == null) {
			final String errorMsg = "ContactDirEntryCollectorService: Unexpected error: query.getGroupId is null even though mode is GROUP";

			throw new ErrorCodeException(errorMsg);
		}
		assert query.getGroupId() != null;

		final ContactDirGroup group;
		try {
			// A DaoException from the group read is rethrown as an ErrorCodeException that keeps
			// the group id and the cause.
			group = contactDirGroupRepository.findById(query.getGroupId());
		} catch (DaoException e) {
			throw new ErrorCodeException("Error while reading ContactDirGroup with id " + query.getGroupId(), e);
		}

		return Collections.singletonList(contactDirectoryRepository.getContactDirectory(query.getOrgId(), query.getUserId(), group.getContactDirectoryId()));
	}

	@NotNull
	private final List<SecSignStatusTO> getAllContactDirectories(@NotNull final ContactDirEntryCollectorQuery query) throws ErrorCodeException {
		Objects.requireNonNull(query, "getAllContactDirectories: query must not be null");

		final List<SecSignStatusTO> contactDirectories = contactDirectoryRepository.getAllContactDirectoriesForUser(query.getOrgId(), query.getUserId());

		// An empty result is logged and replaced by a new empty list.
		if (contactDirectories.isEmpty()) {
			Logger.logVerbose("ContactDirEntryCollectorService: User " + query.getUserId() + " is not allowed to see any contact directories");
			return Collections.emptyList();
		}

		return contactDirectories;
	}

	/**
	 * Combines each entry with its profile and with any request between the user and that contact,
	 * then applies the visibility rules: public fields, then contact-shared fields, then clearing
	 * for private profiles.
	 */
	private final List<ContactResultTO> readFromIdProfile(@NotNull final Long userIdId, @NotNull final List<ContactDirEntry> internalContacts, @NotNull final List<ContactRequestTO> contactRequestList)
			throws ErrorCodeException, StatusException {
		Objects.requireNonNull(userIdId, () -> "ContactDirEntryCollectorService: Cannot readFromIdProfile: userIdId is null");
		Objects.requireNonNull(internalContacts, () -> "ContactDirEntryCollectorService: Cannot readFromIdProfile: internalContacts is null");
		Objects.requireNonNull(contactRequestList, () -> "ContactDirEntryCollectorService: Cannot readFromIdProfile: contactRequestList is null");

		// Keys are the other party's user id; when several requests involve the same party, the
		// one later in the list replaces the earlier ones.
		final Map<Long, ContactRequestTO> allRequestsByUserIdIdWithoutInvitations = mapRequestsByContactUserId(userIdId, contactRequestList);

		// Fetches the profiles for all distinct user ids in one call; Collectors.toMap throws
		// IllegalStateException if two returned profiles share a user id.
		final Set<Long> userIdIds = internalContacts.stream().map(ContactDirEntry::getUserIdId).collect(Collectors.toSet());
		final Map<Long, IdProfile> idProfiles = idProfileRepository.getIdProfiles(new HashSet<>(userIdIds)).stream()
				.collect(Collectors.toMap(IdProfile::getUserIdId, Function.identity()));

		final List<ContactResultTO> contactResults = new ArrayList<>();
		for (ContactDirEntry entry : internalContacts) {
			final ContactRequestTO contactRequest = allRequestsByUserIdIdWithoutInvitations.getOrDefault(entry.getUserIdId(), null);
			if (contactRequest == null) {
				Logger.logVerbose("ContactDirEntryCollectorService: Found no accepted contactRequest between " + userIdId + " and " + entry.getUserIdId() + " - using only public IdProfile data");
			} else {
				Logger.logVerbose("ContactDirEntryCollectorService: Found " + contactRequest + " for ContactDirEntry " + entry.getId());
			}

			final IdProfile idProfile = idProfiles.getOrDefault(entry.getUserIdId(), null);
			// Every internal entry needs a profile; one missing profile fails the whole list.
			if (idProfile == null) {
				throw new ErrorCodeException("ContactDirEntryCollectorService: Expected to find IdProfile for ContactDirEntry " + entry.getId() + " with userIdId " + entry.getUserIdId());
			}
			Logger.logVerbose("ContactDirEntryCollectorService: Found IdProfile " + idProfile.getId() + " for ContactDirEntry " + entry.getId());

			// Starts from a copy of the entry's data; the profile fields below overwrite the
			// copied values.
			final ContactResultTO contactResult = TransferObject.copyToTo(entry, new ContactResultTO());

			// Only look at public visibilities for all contacts
			// OR if owner of profile and user requesting profile are the same
			if (isReadingPublicProfileDataAllowed(idProfile, contactRequest) || userIdId.equals(entry.getUserIdId())) {
				setPublicProfileData(contactResult, idProfile);
			}

			// If there was a contact request, use its requestId and status
			if (contactRequest != null) {
				contactResult.setGroupId(contactRequest.getRequestId());
				contactResult.setParentId(contactRequest.getStatus());
			}
			// Use visibility CONTACT only if someone asking own data
			// OR there is a accepted contact request
			if ((contactRequest != null && CntReqStatusType.ACCEPTED.equals(contactRequest.getStatus())) || userIdId.equals(entry.getUserIdId())) {
				setContactSharedProfileData(contactResult, idProfile);
			}

			// If a private profile AND there is no valid accepted contact request, then delete all sensitive data
			if (VisibilityType.PRIVATE.equals(idProfile.getPrfVisibility()) && (contactRequest == null || !CntReqStatusType.ACCEPTED.equals(contactRequest.getStatus()))) {
				contactResult.setDirectoryId((Long) null);
				contactResult.setSecSignId((String) null);
				contactResult.setGroupId((Long) null);
				contactResult.setParentId((Long) null);
			}

			contactResults.add(contactResult);
		}

		return contactResults;
	}

	private static Map<Long, ContactRequestTO> mapRequestsByContactUserId(final Long userIdId, final List<ContactRequestTO> contactRequestList) {
		final Map<Long, ContactRequestTO> allRequestsByUserIdIdWithoutInvitations = new HashMap<>();
		for (final ContactRequestTO request : contactRequestList) {
			// Stores each request under the user id of its other party, chosen the same way as in
			// getContactUserIdId.
			allRequestsByUserIdIdWithoutInvitations.put(request.getRequesterId().equals(userIdId) ? request.getRecipientId() : request.getRequesterId(), request);
		}
		return allRequestsByUserIdIdWithoutInvitations;
	}

	private static boolean isReadingPublicProfileDataAllowed(@NotNull final IdProfile idProfile,
															 @Nullable final ContactRequestTO contactRequest) {
		Objects.requireNonNull(idProfile, () -> "ContactDirEntryCollectorService: Cannot isReadingPublicProfileDataAllowed: idProfile is null");
		return VisibilityType.PUBLIC.equals(idProfile.getPrfVisibility()) ||
				(contactRequest != null && CntReqStatusType.ACCEPTED.equals(contactRequest.getStatus()));
	}

	private static void setPublicProfileData(@NotNull final ContactResultTO contactResult, @NotNull final IdProfile idProfile) {
		Objects.requireNonNull(contactResult, () -> "ContactDirEntryCollectorService: Cannot setPublicProfileData: contactResultTO is null");
		Objects.requireNonNull(idProfile, () -> "ContactDirEntryCollectorService: Cannot setPublicProfileData: idProfile is null");

		Logger.logVerbose("ContactDirEntryCollectorService: Setting public values from IdProfile for ContactResultTO for ContactDirEntry " + contactResult.getUserId());

		//init flags
		contactResult.setEnabled(Boolean.TRUE);
		contactResult.setHidden(Boolean.TRUE);
		contactResult.setBlocked(Boolean.TRUE);
		contactResult.setRevoked(Boolean.TRUE);
		contactResult.setSigned(Boolean.TRUE);
		contactResult.setDeleted(Boolean.TRUE);
		contactResult.setArchived(Boolean.TRUE);

		// Enabled is also cleared when the entry's SecSignId equals the profile email, even if the
		// email itself stays hidden.
		if (contactResult.getSecSignId() != null && contactResult.getSecSignId().equals(idProfile.getEmailAddress()))
			contactResult.setEnabled(Boolean.FALSE);

		//main_email_login
		if (VisibilityType.PUBLIC.equals(idProfile.getEmailAddrVisib()) && StringUtils.isNotBlank(idProfile.getEmailAddress())) {
			contactResult.setEmailAddress(idProfile.getEmailAddress());
			contactResult.setEnabled(Boolean.FALSE);
		}
		//salutation
		if (VisibilityType.PUBLIC.equals(idProfile.getTitleVisib()) && StringUtils.isNotBlank(idProfile.getTitle())) {
			// Profile values go to result setters with other names: title to firstName, first name
			// to userName, last name to organization, department to title, company name to country
			// and mobile number to city.
			contactResult.setFirstName(idProfile.getTitle());
			contactResult.setHidden(Boolean.FALSE);
		}
		//first_name
		if (VisibilityType.PUBLIC.equals(idProfile.getFirstNameVisib()) && StringUtils.isNotBlank(idProfile.getFirstName())) {
			contactResult.setUserName(idProfile.getFirstName());
			contactResult.setBlocked(Boolean.FALSE);
		}
		//surname
		if (VisibilityType.PUBLIC.equals(idProfile.getLastNameVisib()) && StringUtils.isNotBlank(idProfile.getLastName())) {
			contactResult.setOrganization(idProfile.getLastName());
			contactResult.setRevoked(Boolean.FALSE);
		}
		//department
		if (VisibilityType.PUBLIC.equals(idProfile.getDepartmentVisi()) && StringUtils.isNotBlank(idProfile.getDepartment())) {
			contactResult.setTitle(idProfile.getDepartment());
			contactResult.setSigned(Boolean.FALSE);
		}
		//organisation
		if (VisibilityType.PUBLIC.equals(idProfile.getCompanyNamVisi()) && StringUtils.isNotBlank(idProfile.getCompanyName())) {
			contactResult.setCountry(idProfile.getCompanyName());
			contactResult.setDeleted(Boolean.FALSE);
		}
		//mobile_tel_number
		if (VisibilityType.PUBLIC.equals(idProfile.getMbilPhnNrVisi()) && StringUtils.isNotBlank(idProfile.getMobilePhoneNr()) && idProfile.getMobilPhoneNrVerifd()) {
			// The mobile number is shown only if it is marked verified, and it is stored after
			// PhoneNumberFormatter parses and formats it.
			contactResult.setCity(PhoneNumberFormatter.parse(idProfile.getMobilePhoneNr()).format());
			contactResult.setArchived(Boolean.FALSE);
		}
	}

	/**
	 * Applies the same field mapping as setPublicProfileData for fields marked CONTACTS. It never
	 * resets the flags, so it must follow setPublicProfileData; without that, the flags of fields
	 * left unfilled would keep the values copied from the entry.
	 */
	private static void setContactSharedProfileData(@NotNull final ContactResultTO contactResult, @NotNull final IdProfile idProfile) {
		Objects.requireNonNull(contactResult, () -> "ContactDirEntryCollectorService: Cannot setContactSharedProfileData: contactResultTO is null");
		Objects.requireNonNull(idProfile, () -> "ContactDirEntryCollectorService: Cannot setContactSharedProfileData: idProfile is null");

		Logger.logVerbose("ContactDirEntryCollectorService: Setting contact shared values from IdProfile for ContactResultTO for ContactDirEntry " + contactResult.getUserId());

		//main_email_login
		if (VisibilityType.CONTACTS.equals(idProfile.getEmailAddrVisib()) && StringUtils.isNotBlank(idProfile.getEmailAddress())) {
			contactResult.setEmailAddress(idProfile.getEmailAddress());
			contactResult.setEnabled(Boolean.FALSE);
		}
		//salutation
		if (VisibilityType.CONTACTS.equals(idProfile.getTitleVisib()) && StringUtils.isNotBlank(idProfile.getTitle())) {
			contactResult.setFirstName(idProfile.getTitle());
			contactResult.setHidden(Boolean.FALSE);
		}
		//first_name
		if (VisibilityType.CONTACTS.equals(idProfile.getFirstNameVisib()) && StringUtils.isNotBlank(idProfile.getFirstName())) {
			contactResult.setUserName(idProfile.getFirstName());
			contactResult.setBlocked(Boolean.FALSE);
		}
		//surname
		if (VisibilityType.CONTACTS.equals(idProfile.getLastNameVisib()) && StringUtils.isNotBlank(idProfile.getLastName())) {
			contactResult.setOrganization(idProfile.getLastName());
			contactResult.setRevoked(Boolean.FALSE);
		}
		//department
		if (VisibilityType.CONTACTS.equals(idProfile.getDepartmentVisi()) && StringUtils.isNotBlank(idProfile.getDepartment())) {
			contactResult.setTitle(idProfile.getDepartment());
			contactResult.setSigned(Boolean.FALSE);
		}
		//organisation
		if (VisibilityType.CONTACTS.equals(idProfile.getCompanyNamVisi()) && StringUtils.isNotBlank(idProfile.getCompanyName())) {
			contactResult.setCountry(idProfile.getCompanyName());
			contactResult.setDeleted(Boolean.FALSE);
		}
		//mobile_tel_number
		if (VisibilityType.CONTACTS.equals(idProfile.getMbilPhnNrVisi()) && StringUtils.isNotBlank(idProfile.getMobilePhoneNr()) && idProfile.getMobilPhoneNrVerifd()) {
			contactResult.setCity(PhoneNumberFormatter.parse(idProfile.getMobilePhoneNr()).format());
			contactResult.setArchived(Boolean.FALSE);
		}
	}

	/**
	 * Completes entries that carry only one of user id and SecSignId, changing them in memory and
	 * storing the pair, so later reads find both already set.
	 */
	private final void setUserIdIdForSecSignId(@NotNull final Long orgId, @NotNull final List<ContactDirEntry> entries) throws ErrorCodeException {
		Objects.requireNonNull(orgId, () -> "ContactDirEntryCollectorService: Cannot setUserIdIdForSecSignId: orgId is null");
		Objects.requireNonNull(entries, () -> "ContactDirEntryCollectorService: Cannot setUserIdIdForSecSignId: entries is null");

		if (entries.isEmpty()) {
			return;
		}

		for (final ContactDirEntry entry : entries) {
			// An entry with both values set is skipped, so each stored entry is resolved at most
			// once.
			if (entry.getUserIdId() != null && StringUtils.isNotBlank(entry.getSecSignId())) {
				Logger.logVerbose("ContactDirEntryCollectorService: Not setting a userIdId/secSignId for ContactDirEntry " + entry.getId() + " because both are already set");
				continue;
			}
			// Reached when the SecSignId is non-null but blank and the user id is null, since the
			// caller's filter lets such entries through.
			if (entry.getUserIdId() == null && StringUtils.isBlank(entry.getSecSignId())) {
				Logger.logVerbose("ContactDirEntryCollectorService: Not setting a userIdId/secSignId for ContactDirEntry " + entry.getId() + " because both are not set");
				continue;
			}

			SecSignID secSignId = null;
			// At this point exactly one value is missing: with no user id, the SecSignId name is
			// looked up within the org; with a blank SecSignId, the user id is looked up.
			if (entry.getUserIdId() == null) {
				try {
					secSignId = secSignIdService.getSecSignIdByName(entry.getSecSignId(), orgId, false);
				} catch (ErrorCodeException e) {
					throw new ErrorCodeException("Error while trying to get userIdId for SecSignId " + entry.getSecSignId(), e);
				}
			} else if (StringUtils.isBlank(entry.getSecSignId())) {
				try {
					secSignId = secSignIdService.getSecSignIdForUser(entry.getUserIdId(), orgId);
				} catch (SQLException throwables) {
					throw new ErrorCodeException("Error while trying to get SecSignId for userIdId " + entry.getUserIdId(), throwables);
				}
			}

			// A failed lookup only logs a warning and leaves the entry unchanged, so an entry that
			// had no user id stays external.
			if (secSignId == null) {
				Logger.logWarning("ContactDirEntryCollectorService: Could not find SecSignId for ContactDirEntry " + entry.getId() + " with userIdId " + entry.getUserIdId() + " and SecSignId " + entry.getSecSignId());
				continue;
			}

			// Both values are overwritten from the lookup, not only the missing one, and the
			// in-memory entry changes before the write, so the entry already shows the new values
			// if the write below throws.
			entry.setUserIdId(secSignId.getUserIdId());
			entry.setSecSignId(secSignId.getUserName());

			try {
				Logger.logVerbose("ContactDirEntryCollectorService: Setting userIdId " + secSignId.getUserIdId() + " for ContactDirEntry " + entry.getId());
				contactDirEntryRepository.setSecSignId(entry.getId(), secSignId.getUserIdId(), secSignId.getUserName());
			} catch (DaoException e) {
				throw new ErrorCodeException("Error while trying to set userIdId " + secSignId.getUserIdId() + " and SecSignId" + secSignId.getUserName() + " for ContactDirEntry " + entry.getId(),
						e);
			}
		}
	}

}
