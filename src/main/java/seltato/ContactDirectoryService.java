/*
 * Manages a user's contact directories (address books) and their entries within an organization.
 * It lists the directories a user can see and searches their groups. It adds, updates, copies and
 * deletes entries, and creates and deletes whole directories. Writing an entry follows one path:
 * getIdProfileForEntry resolves the contact to an identity profile and fills in its user fields,
 * validateContactEntry rejects unusable contacts, buildExistingContactDirEntryWhere builds a probe
 * that finds duplicates, and buildContactDirEntry builds the stored row. Writes aimed at a given
 * directory first check create or edit rights through contactDirectoryAccessService, while updates
 * and deletes of whole directories match on the owner id instead. Group and share rows are always
 * removed before the entries and directories they refer to, and the public methods at the end are
 * one-line aliases of the methods above.
 */
package seltato;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowConf;

/**
 * Keeps no state apart from the injected collaborators below, so each method works only from its
 * arguments and from what those collaborators return.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirectoryService
{
	/**
	 * Stores ContactDirectory rows and looks them up through example objects built in this class,
	 * such as the default-directory probe in ensureDefaultContactDirectoryExists.
	 */
	@Injectable
	private ContactDirectoryDao2 contactDirectoryDao;
	/**
	 * Entry store: findMatching serves duplicate and id lookups, save stores new entries,
	 * countBetween takes an id key plus new values for changes, and bulk deletes work by ids, by
	 * directory or by user.
	 */
	@Injectable
	private ContactDirEntryRepository contactDirEntryDao;
	/**
	 * Searches groups by name, and removes entries or whole directories from groups before those
	 * rows are deleted.
	 */
	@Injectable
	private ContactDirGroupService contactGroupService;
	/**
	 * Supplies the directories a user may see (owned or shared) and the create and edit permission
	 * checks, and removes share records when directories are deleted.
	 */
	@Injectable
	private ContactDirectoryShareService contactDirectoryAccessService;
	/**
	 * Sends a contact request when a new entry points at another registered user, and loads
	 * contact requests by id for default-directory collection.
	 */
	@Injectable
	private ContactRequestServiceImpl contactRequestService;
	/**
	 * Resolves identity profiles either from a SecSignID or from an email address within an
	 * organization.
	 */
	@Injectable
	private IdProfileLookup idProfileService;
	@Injectable
	private SecSignIdService2 secSignIdService;
	/**
	 * Provides the per-user flag that can drop the address book from the search scopes.
	 */
	@Injectable
	private UserSettingService settingsService;
	/**
	 * Supplies the current locale language for assignEntries and the organization's text bundle
	 * used to name a new default directory.
	 */
	@Injectable
	private AppContext textResourceService;

	/**
	 * Returns the directories the access service reports as visible to the user; throughout this
	 * class, the id of each directory is read with getRequestId.
	 */
	@NotNull
	public List<SecSignStatusTO> getAllAddressbooksForUser(@NotNull final Long orgId, @NotNull Long userIdId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId,"Cannot getAllAddressbooksForUser: orgId is null");
		Objects.requireNonNull(userIdId,"Cannot getAllAddressbooksForUser: userIdId is null");

		return contactDirectoryAccessService.getAllContactDirectoriesForUser(orgId, userIdId);
	}

	/**
	 * A blank search text returns an empty list without any lookup. Otherwise the group search is
	 * limited to the ids of the directories the user can see, and requestId and strict are passed
	 * through unchanged.
	 */
	public List<SignerListTO> searchContactGroups(@NotNull final Long orgId, @NotNull Long userIdId,
			String partOfSignerListNme, final String requestId, final boolean strict) throws ErrorCodeException
	{
		if(StringUtils.isBlank(partOfSignerListNme))
		{
			return Collections.emptyList();
		}

		final List<ContactDirGroup> groups;
		final List<Long> contactDirectoryIds = contactDirectoryAccessService.getAllContactDirectoriesForUser(orgId, userIdId).stream().map(SecSignStatusTO::getRequestId).collect(Collectors.toList());
		groups = contactGroupService.searchContactDirGroups(partOfSignerListNme, requestId, strict, contactDirectoryIds);
		return buildContactGroups(orgId, userIdId, groups);
	}

	/**
	 * Turns groups into SignerListTO objects and keeps only groups whose directory is in the
	 * user's visible list, copying that directory's status into the note. Groups from other
	 * directories are dropped silently, so the result can be shorter than the input, and an empty
	 * input gives an empty list. The visible list is fetched again here rather than taken from the
	 * caller.
	 */
	@NotNull
	private final List<SignerListTO> buildContactGroups(@NotNull final Long orgId, @NotNull final Long userIdId, List<ContactDirGroup> contactDirGroups)
			throws ErrorCodeException
	{
		final List<SignerListTO> groups = new ArrayList<>();
		final List<SecSignStatusTO> directories = contactDirectoryAccessService.getAllContactDirectoriesForUser(orgId,userIdId);

		for(final ContactDirGroup group : contactDirGroups)
		{
			// Scans the visible directories once per group, so g groups and d directories cost up
			// to g times d comparisons.
			final SecSignStatusTO directory = directories.stream().filter(dir -> dir.getRequestId().equals(group.getContactDirectoryId())).findFirst().orElse(null);
			if(directory == null) continue;

			final SignerListTO signerList = TransferObject.copyToTo(group,new SignerListTO());
			signerList.setNote(directory.getStatus());
			groups.add(signerList);
		}

		return groups;
	}

	/**
	 * Lenient upsert. If exactly one entry in the directory matches, it is overwritten; if none
	 * matches, a new entry is created; if several match, the method only logs. Missing edit or
	 * create rights also end in a logged warning and a normal return rather than an exception, so
	 * callers that loop over contacts, such as copyEntry and the default-directory collection, go
	 * on to the next contact.
	 */
	public void addEntryToAddressbook(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId, @NotNull final SecSignTO contact) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "Cannot addEntryToAddressbook: orgId is null");
		Objects.requireNonNull(userIdId,"Cannot addEntryToAddressbook: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "Cannot addEntryToAddressbook: addressbook is null");
		Objects.requireNonNull(contact,"Cannot addEntryToAddressbook: entry is null");

		// Order matters here. The profile lookup writes the resolved SecSignID user name into the
		// contact's lastName and the profile's user id into its userId, and both the validation
		// and the duplicate probe below read those updated fields.
		final IdProfile profile = getIdProfileForEntry(orgId,contact);
		validateContactEntry(contact,profile);
		final ContactDirEntry contactEntry = buildExistingContactDirEntryWhere(contact,profile, contactDirectoryId);

		try
		{
			// Duplicates are judged only within this directory, and only by the single identifier
			// the probe carries.
			final List<ContactDirEntry> existingContacts = contactDirEntryDao.findMatching(contactEntry);

			if(existingContacts.size() == 1)
			{
				if(!contactDirectoryAccessService.isEditAllowed(orgId,userIdId,contactDirectoryId))
				{
					Logger.logWarning("User is not allowed to update contact directory entry");
					return;
				}

				// The key carries only the matched entry's id, and the replacement is built fresh
				// from the contact rather than merged with the stored entry.
				ContactDirEntry key = new ContactDirEntry();
				key.setId(existingContacts.get(0).getId());
				final ContactDirEntry newContact = buildContactDirEntry(contact,contactDirectoryId);
				contactDirEntryDao.countBetween(key,newContact);

			}
			else if(!existingContacts.isEmpty())
			{
				Logger.logWarning("Error while creating addressbook entry. Reason: found multiple matching entries, no automatic update");
			}
			else
			{
				if(!contactDirectoryAccessService.isCreateAllowed(orgId,userIdId,contactDirectoryId))
				{
					Logger.logWarning("User is not allowed to create contact directory entry");
					return;
				}

				final ContactDirEntry newContact = buildContactDirEntry(contact,contactDirectoryId);
				// The profile's user id links the entry to a registered user. When that user is
				// not the caller, the contact request is sent before the save, so it goes out even
				// if save then fails with a DaoException.
				if(profile != null && profile.getUserIdId() != null)
				{
					newContact.setUserIdId(profile.getUserIdId());

					if(!userIdId.equals(newContact.getUserIdId()))
					{
						contactRequestService.sendContactRequestToProfile(orgId, userIdId, profile);
					}
				}

				contactDirEntryDao.save(newContact);
			}
		}
		catch (DaoException exc)
		{
			throw new ErrorCodeException("Error while creating contact directory entry with id. Reason: " + exc.getLocalizedMessage(), exc);
		}
	}

	/**
	 * Strict counterpart of addEntryToAddressbook. Create rights are checked before any lookup,
	 * and a missing right or any existing match, whether one or several, throws instead of
	 * logging. Otherwise the creation branch works the same way.
	 */
	public void createAddressbookEntry(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId, @NotNull final SecSignTO contact) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "Cannot createAddressbookEntry: orgId is null");
		Objects.requireNonNull(userIdId,"Cannot createAddressbookEntry: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "Cannot createAddressbookEntry: addressbook is null");
		Objects.requireNonNull(contact,"Cannot createAddressbookEntry: entry is null");

		// Only create rights are needed here, because this method never overwrites an entry.
		if(!contactDirectoryAccessService.isCreateAllowed(orgId,userIdId,contactDirectoryId))
		{
			throw new ErrorCodeException("Could not create addressbook entry: User is not allowed to create");
		}

		final IdProfile profile = getIdProfileForEntry(orgId,contact);
		validateContactEntry(contact,profile);
		final ContactDirEntry contactEntry = buildExistingContactDirEntryWhere(contact,profile, contactDirectoryId);

		if(StringUtils.isNotBlank(contact.getEmailAddress()) && !AccountService.isValidEmail(contact.getEmailAddress(), false, false))
		{
			throw new ErrorCodeException("Could not create addressbook entry: Email is invalid");
		}

		try
		{
			final List<ContactDirEntry> existingContacts = contactDirEntryDao.findMatching(contactEntry);

			if(existingContacts.size() == 1)
			{
				throw new ErrorCodeException("Could not create addressbook entry: Entry with secsignid or emailaddress already exists");
			}
			else if(existingContacts.size() > 1)
			{
				throw new ErrorCodeException("Error while creating addressbook entry. Reason: found multiple matching entries, no automatic update");
			}
			else
			{
				final ContactDirEntry newContact = buildContactDirEntry(contact,contactDirectoryId);

				if(profile != null && profile.getUserIdId() != null)
				{
					newContact.setUserIdId(profile.getUserIdId());

					if(!userIdId.equals(newContact.getUserIdId()))
					{
						contactRequestService.sendContactRequestToProfile(orgId, userIdId, profile);
					}
				}

				contactDirEntryDao.save(newContact);
			}
		}
		catch (DaoException exc)
		{
			throw new ErrorCodeException("Error while creating contact directory entry with id. Reason: " + exc.getLocalizedMessage(), exc);
		}
	}

	/**
	 * Builds the duplicate probe from the directory id plus one identifier. The identifier is the
	 * first present of: the contact's lastName (stored as the SecSignID), the profile's SecSignID
	 * user name, or the email address. A contact that has both a SecSignID and an email is
	 * therefore matched by SecSignID alone. The three branches mirror hasContactIdentifier, so
	 * once validateContactEntry has passed, one of them is always taken.
	 */
	private static ContactDirEntry buildExistingContactDirEntryWhere(@NotNull final SecSignTO newContact, @Nullable final IdProfile targetProfile, @NotNull final Long contactDirectoryId)
	{
		Objects.requireNonNull(newContact,"Could not buildExistingContactDirEntryWhere: newContact is null");
		Objects.requireNonNull(contactDirectoryId,"Could not buildExistingContactDirEntryWhere: contactDirectoryId is null");

		final ContactDirEntry ex = new ContactDirEntry();
		ex.setContactDirectoryId(contactDirectoryId);

		if(StringUtils.isNotBlank(newContact.getLastName()))
		{
			ex.setSecSignId(newContact.getLastName());
		}
		else if(targetProfile != null && targetProfile.getSecSignId() != null)
		{
			ex.setSecSignId(targetProfile.getSecSignId().getUserName());
		}
		else if(StringUtils.isNotBlank(newContact.getEmailAddress()))
		{
			ex.setEmailAddress(newContact.getEmailAddress());
		}

		return ex;
	}

	/**
	 * Checks run in this order: a profile with an external LDAP directory id is rejected, then a
	 * contact with no SecSignID, no profile SecSignID and no email, then a non-empty email that
	 * fails AccountService.isValidEmail. A null profile passes the first check.
	 */
	private final void validateContactEntry(SecSignTO contact, @Nullable final IdProfile profile) throws ErrorCodeException
	{
		if(profile != null && profile.getExtLdapDirId() != null)
		{
			throw new ErrorCodeException("Cannot create/update addressbook entry: User is LDAP user");
		}

		if(!hasContactIdentifier(contact, profile))
		{
			throw new ErrorCodeException("Could not create/update addressbook entry: No emailaddress or secsignid provided");
		}

		if(StringUtils.isNotBlank(contact.getEmailAddress()) && !AccountService.isValidEmail(contact.getEmailAddress(), false, false))
		{
			throw new ErrorCodeException("Did not create/ update an addressbook entry: Given email address is in invalid format: " + contact.getEmailAddress());
		}
	}

	/**
	 * Builds the row to store for the given directory. The SecSignID column takes the contact's
	 * lastName, which getIdProfileForEntry has replaced with the resolved user name when one was
	 * found. The userIdId column takes the userId set from the profile. Each remaining column is
	 * copied from one getter of the transfer object.
	 */
	private final ContactDirEntry buildContactDirEntry(@NotNull final SecSignTO newContact, @NotNull final Long contactDirectoryId)
	{
		Objects.requireNonNull(newContact);
		Objects.requireNonNull(contactDirectoryId);
		final ContactDirEntry contact = new ContactDirEntry();
		contact.setContactDirectoryId(contactDirectoryId);
		contact.setSecSignId(newContact.getLastName());
		contact.setUserIdId(newContact.getUserId());

		contact.setFirstName(newContact.getContactDirectoryName());
		contact.setTitle(newContact.getSignerStatus());
		contact.setLastName(newContact.getTitle());
		contact.setEmailAddress(newContact.getEmailAddress());
		contact.setDepartment(newContact.getCountry());
		contact.setCompanyName(newContact.getCity());
		contact.setMobilePhoneNr(newContact.getPhone());

		return contact;
	}

	/**
	 * True when at least one of the three identifiers used by buildExistingContactDirEntryWhere is
	 * present; blank strings count as missing.
	 */
	private static boolean hasContactIdentifier(@NotNull final SecSignTO newContact, @Nullable final IdProfile targetProfile)
	{
		return StringUtils.isNotBlank(newContact.getLastName())
				|| (targetProfile != null && targetProfile.getSecSignId() != null) || StringUtils.isNotBlank(newContact.getEmailAddress());
	}

	/**
	 * Resolves a contact to an identity profile and, as a side effect, updates the contact itself.
	 * The SecSignID lookup name is the first non-blank of lastName, firstName and email, and a hit
	 * replaces lastName with the canonical user name. An ErrorCodeException from that lookup
	 * counts as no match. The result is null when neither lookup yields a profile, and userId is
	 * then left unchanged.
	 */
	@Nullable
	public IdProfile getIdProfileForEntry(@NotNull final Long orgId, @NotNull final SecSignTO contact)
	{
		Objects.requireNonNull(orgId,"Cannot getIdProfileForEntry: orgId is null");
		Objects.requireNonNull(contact,"Cannot getIdProfileForEntry: contact is null");

		IdProfile profile = null;

		String secSignId = contact.getLastName();
		if(StringUtils.isBlank(secSignId))
		{
			secSignId = contact.getFirstName();
		}
		// Example: when lastName and firstName are both blank, the email address itself is first
		// tried as a SecSignID name, and it is used for the email lookup only if that try yields
		// no profile.
		if(StringUtils.isBlank(secSignId))
		{
			secSignId = contact.getEmailAddress();
		}

		try
		{
			final SecSignID id = secSignIdService.getSecSignIdByName(secSignId,orgId,false);
			if(id != null)
			{
				contact.setLastName(id.getUserName());
				profile = idProfileService.getIdProfileBySecSignId(id);
			}
		}
		catch(ErrorCodeException exc)
		{
			// ignored, the email address lookup below is tried instead
		}
		// The email fallback runs whenever the SecSignID path produced no profile, including when
		// a SecSignID was found but had no profile.
		if(profile == null && StringUtils.isNotBlank(contact.getEmailAddress()))
		{
			profile = idProfileService.findIdProfile(contact.getEmailAddress(),orgId);
		}
		// Writes the profile's user id onto the contact, so that buildContactDirEntry links the
		// entry to that user.
		if(profile != null)
		{
			contact.setUserId(profile.getUserIdId());
		}

		return profile;
	}

	/** Same as {@link #getSearchScopes}: the address books a participant search may use. */
	public List<AddressBookType> getAllowedScopes(@NotNull Long orgId, Long userId, @Nullable final WorkflowConf workflowConf) throws ErrorCodeException
	{
		return getSearchScopes(orgId, userId, workflowConf);
	}

	/**
	 * Builds the participant-search scopes from the workflow flags, in the fixed order TENANT,
	 * CONTINGENT, ADDRESSBOOK; a null workflowConf yields an empty list. The user's
	 * suggest_contacts_from_contact_directories setting, which defaults to true, can only remove
	 * ADDRESSBOOK and never adds it. Example: with tenant and address book search enabled and the
	 * setting false, the result is [TENANT].
	 */
	@NotNull
	public List<AddressBookType> getSearchScopes(@NotNull Long orgId, Long userId, @Nullable final WorkflowConf workflowConf) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId,"Cannot getSearchScopes: orgId is null");
		Objects.requireNonNull(userId,"Cannot getSearchScopes: userIdId is null");

		final boolean isContactSuggestionsEnabled = (boolean)settingsService.getBooleanSetting(UserSettingService.BooleanUserSetting.suggest_contacts_from_contact_directories,userId,true);

		final List<AddressBookType> scopes = new ArrayList<>();
		if (workflowConf != null)
		{
			if (workflowConf.isTenantSearchEnabled())
			{
				scopes.add(AddressBookType.TENANT);
			}
			if (workflowConf.isContingentSearchEnabled())
			{
				scopes.add(AddressBookType.CONTINGENT);
			}
			if (workflowConf.isAddressbookSearchEnabled())
			{
				scopes.add(AddressBookType.ADDRESSBOOK);
			}
		}

		if(!isContactSuggestionsEnabled)
		{
			scopes.removeIf(addressScope -> addressScope == AddressBookType.ADDRESSBOOK);
		}
		return scopes;
	}

	/**
	 * Adds or updates the contact in the owner's default directory, first creating that directory,
	 * named in languageId, if it is missing. Because addEntryToAddressbook is lenient, missing
	 * rights or several matches only log, but the directory is created either way.
	 */
	public void ensureContactCollectedInDefaultAddressbook(
			@NotNull SecSignTO contact,
			@NotNull Long contactOwnerId,
			@NotNull Long orgId,
			@NotNull String languageId
	) throws ErrorCodeException
	{
		Objects.requireNonNull(contact, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: contact is null");
		Objects.requireNonNull(contactOwnerId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: userIdId is null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: orgId is null");
		Objects.requireNonNull(languageId, "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: language is null");

		final ContactDirectory contactDirectory = ensureDefaultContactDirectoryExists(orgId, contactOwnerId, languageId);

		addEntryToAddressbook(orgId, contactOwnerId, contactDirectory.getId(), contact);
	}

	/**
	 * Collects the contacts of the accepted contact requests in the default directory of the user;
	 * a new default directory is named in the language of the request. The user name is not needed.
	 */
	public void assignEntries(@NotNull Long orgId, @NotNull Long ownerId, String ownerName, @NotNull Set<Long> contactRequestIds) throws ErrorCodeException
	{
		ensureContactRequestContactCollectedInDefaultDirectory(orgId, ownerId, textResourceService.getLocaleContext().getLanguage(), contactRequestIds);
	}

	/**
	 * Collects the other party of each given contact request into the owner's default directory;
	 * an empty id set returns before anything is created.
	 */
	public void ensureContactRequestContactCollectedInDefaultDirectory(
			@NotNull Long orgId,
			@NotNull Long ownerId,
			@NotNull String languageIdId,
			@NotNull Set<Long> contactRequestRequestIds
	) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ensureContactRequestContactCollectedInDefaultDirectory: orgId must not be null");
		Objects.requireNonNull(ownerId, "ensureContactRequestContactCollectedInDefaultDirectory: userIdId must not be null");
		Objects.requireNonNull(languageIdId, "ensureContactRequestContactCollectedInDefaultDirectory: language must not be null");
		Objects.requireNonNull(contactRequestRequestIds, "ensureContactRequestContactCollectedInDefaultDirectory: contactRequestIds must not be null");

		Logger.logVerbose("ContactDirectoryService: Ensuring contacts of contact requests " + contactRequestRequestIds +
				" are collected in default contact directory");

		if (contactRequestRequestIds.isEmpty())
			return;

		// The default directory is ensured before the requests are loaded and checked, so it can
		// be created even when a request then fails the status check.
		final ContactDirectory contactDirectory = ensureDefaultContactDirectoryExists(orgId, ownerId, languageIdId);

		// Hands the request service a fresh HashSet copy rather than the caller's set.
		final List<ContactRequestTO> contactRequests = contactRequestService.getContactRequestsByIds(new HashSet<>(contactRequestRequestIds));

		// Every loaded request must have status CNT_REQ_STATUS_2. A single failing request aborts
		// the whole call before any entry is written.
		for (final ContactRequestTO contactRequest : contactRequests)
		{
			if (!CntReqStatusType.CNT_REQ_STATUS_2.equals(contactRequest.getStatus()))
			{
				throw new ErrorCodeException("ContactDirectoryService: Can not add contact request contact to default contact directory: "
						+ "contact request " + contactRequest.getRequestId() + " is not accepted");
			}
		}

		// The other party is the recipient when the owner sent the request, and the requester
		// otherwise. Collecting into a set yields one entry per user: requests 7 and 9 that both
		// involve user 42 collect user 42 once.
		final Set<Long> otherUserIds = contactRequests.stream()
				.map(contactRequest -> {
					// find the other side of the contact request
					return contactRequest.getRequesterId().equals(ownerId) ? contactRequest.getRecipientId() : contactRequest.getRequesterId();
				})
				.collect(Collectors.toSet());

		// Users are processed one at a time, so a lookup error or a missing SecSignID for a later
		// user throws after earlier users have already been added.
		for (final Long otherUserId : otherUserIds)
		{
			final SecSignID otherUserSecSignId;
			try
			{
				otherUserSecSignId = secSignIdService.getSecSignIdForUser(otherUserId, orgId);
			}
			catch (SQLException e)
			{
				throw new ErrorCodeException("ContactDirectoryService: Error while trying to get SecSignId of userIdId "
						+ otherUserId, e);
			}

			if (otherUserSecSignId == null)
				throw new ErrorCodeException("ContactDirectoryService: Could not collect userIdId " + otherUserId
						+ " in default contact directory - no SecSignId found for userIdId");

			// Only the user id and the SecSignID user name are filled in; addEntryToAddressbook
			// resolves the profile again from that name.
			final SecSignTO contactToCollect = new SecSignTO();
			contactToCollect.setUserId(otherUserId);
			contactToCollect.setLastName(otherUserSecSignId.getUserName());

			addEntryToAddressbook(orgId, ownerId, contactDirectory.getId(), contactToCollect);
		}
	}

	/**
	 * Looks up the owner's default directory in the org by example. One match is returned, none
	 * leads to creating one, and more than one throws rather than picking one.
	 */
	private final ContactDirectory ensureDefaultContactDirectoryExists(
			@NotNull Long orgId,
			@NotNull Long ownerId,
		    @NotNull String languageId
	) throws ErrorCodeException
	{
		Objects.requireNonNull(ownerId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: userIdId is null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: orgId is null");
		Objects.requireNonNull(languageId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: language is null");

		// get default contact directory for user
		final ContactDirectory contactDirectory = new ContactDirectory();
		contactDirectory.setIsDefault(true);
		contactDirectory.setOrgId(orgId);
		contactDirectory.setOwnerId(ownerId);

		final List<ContactDirectory> defaultContactDirs;
		try
		{
			defaultContactDirs = contactDirectoryDao.findMatching(contactDirectory);
		}
		catch (DaoException e)
		{
			throw new ErrorCodeException("Error while trying to find default contact directory for userIdId " + ownerId, e);
		}

		if (defaultContactDirs.size() > 1)
		{
			throw new ErrorCodeException("Found multiple default contact directories for orgId " + orgId + " ; userIdId " + ownerId);
		}
		else if (defaultContactDirs.size() == 1)
		{
			// default directory exists

			return defaultContactDirs.get(0);
		}
		else
		{
			// no default directory -> create it

			return createDefaultContactDirectory(orgId, ownerId, languageId);
		}
	}

	/**
	 * Creates and saves a new default directory, named with the text stored under the given key in
	 * the org's bundle for the language. A blank language throws IllegalArgumentException, which
	 * is unchecked, unlike the ErrorCodeException used for the other failures here.
	 */
	private final ContactDirectory createDefaultContactDirectory(
			@NotNull Long orgId,
			@NotNull Long userIdId,
			@NotNull String language
	) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot createDefaultContactDirectory: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: Cannot createDefaultContactDirectory: userIdId is null");
		Objects.requireNonNull(language, "ContactDirectoryService: Cannot createDefaultContactDirectory: language is null");

		if (StringUtils.isBlank(language))
		{
			throw new IllegalArgumentException("ContactDirectoryService: Cannot createDefaultContactDirectory: language is empty");
		}

		final ContactDirectory newContactDirectory = new ContactDirectory();
		newContactDirectory.setIsDefault(true);
		newContactDirectory.setOrgId(orgId);
		newContactDirectory.setOwnerId(userIdId);
		newContactDirectory.setName(textResourceService.getBundle(orgId).getText("96001012", language));

		try
		{
			contactDirectoryDao.save(newContactDirectory);
		}
		catch (DaoException e)
		{
			throw new ErrorCodeException("Error while trying to crreate default contact directory for userIdId " + userIdId, e);
		}

		return newContactDirectory;
	}

	/**
	 * Overwrites one entry, identified by the transfer object's getOwnerId value, after confirming
	 * that the entry exists and that the caller may edit the directory the stored entry belongs
	 * to. The new values come from mapToBo on the transfer object, and the key holds only the
	 * entry id.
	 */
	public void updateContactDirEntry(OwnerIdTO contact, Long orgId, Long userIdId) throws ErrorCodeException
	{
		Objects.requireNonNull(contact);
		Objects.requireNonNull(contact.getOwnerId());
		Objects.requireNonNull(orgId);
		Objects.requireNonNull(userIdId);

		try
		{
			final ContactDirEntry entry = contactDirEntryDao.findById(contact.getOwnerId());

			if(entry == null)
			{
				throw new ErrorCodeException("Could not find contact directory entry with id " + contact.getOwnerId());
			}

			if(!contactDirectoryAccessService.isEditAllowed(orgId,userIdId,entry.getContactDirectoryId()))
			{
				throw new ErrorCodeException("User " + userIdId + " is not allowed to update contact directory entry with id " + contact.getOwnerId());
			}

			final ContactDirEntry key = new ContactDirEntry();
			key.setId(contact.getOwnerId());
			final ContactDirEntry newContact = TransferObject.mapToBo(contact,new ContactDirEntry());

			contactDirEntryDao.countBetween(key, newContact);
		}
		catch (DaoException exc)
		{
			throw new ErrorCodeException("Error while updating contact directory entry with id " + contact.getOwnerId() + " Reason: " + exc.getLocalizedMessage(), exc);
		}
	}

	/**
	 * Copies entries into a target directory by re-adding each one through addEntryToAddressbook.
	 * A copy whose identifier already exists in the target therefore overwrites that entry instead
	 * of duplicating it. An empty id list returns before any permission check.
	 */
	public void copyEntry(
			@NotNull Long orgId,
			@NotNull Long userIdId,
			@NotNull List<Long> contactIds,
			@NotNull Long targetContactDirectoryId
	) throws ErrorCodeException
	{
		Objects.requireNonNull(contactIds, "ContactDirectoryService: Cannot copyEntry: contactDirEntryIds is null");
		Objects.requireNonNull(targetContactDirectoryId, "ContactDirectoryService: Cannot copyEntry: targetContactDirectoryId is null");

		if(contactIds.isEmpty())
		{
			return;
		}

		// Edit rights on the target are required up front, even though addEntryToAddressbook
		// checks edit or create rights again for each entry.
		if(!contactDirectoryAccessService.isEditAllowed(orgId,userIdId,targetContactDirectoryId))
		{
			throw new ErrorCodeException("User " + userIdId + " is not allowed to update contact directory entry with id " + targetContactDirectoryId);
		}

		final ContactDirEntry contact;
		final List<ContactDirEntry> contactsToCopy;
		try
		{
			contact = new ContactDirEntry();
			contact.setIdIn("contactDirEntryId", 12, contactIds);

			contactsToCopy = contactDirEntryDao.findMatching(contact);
		}
		catch(BoException | DaoException exc)
		{
			throw new ErrorCodeException("Cannot copy entry with id " + contactIds, exc);
		}

		// Every fetched entry must belong to a directory the user can see. All entries are checked
		// before the first copy, so one unreadable entry stops the whole copy. Ids with no stored
		// entry simply give nothing to copy.
		final Set<Long> readableDirectoryIds = contactDirectoryAccessService.getAllContactDirectoriesForUser(orgId, userIdId).stream()
				.map(SecSignStatusTO::getRequestId)
				.collect(Collectors.toSet());

		for(final ContactDirEntry nextEntry : contactsToCopy)
		{
			if(!readableDirectoryIds.contains(nextEntry.getContactDirectoryId()))
			{
				throw new ErrorCodeException("User " + userIdId + " is not allowed to read contact directory entry with id " + nextEntry.getId());
			}
		}

		for(final ContactDirEntry nextEntry : contactsToCopy)
		{
			// Each entry is converted to a SecSignTO and goes through the full resolve, validate
			// and match path, so an entry that fails validation throws and the remaining entries
			// are not copied.
			addEntryToAddressbook(orgId,userIdId,targetContactDirectoryId, TransferObject.copyToTo(nextEntry,new SecSignTO()));
		}
	}

	/**
	 * Updates a directory's stored fields from the transfer object. The key combines the given id
	 * with orgId and the caller as owner, so it does not describe a directory that is only shared
	 * with the caller.
	 */
	public void updateContactDirectory(SecSignStatusTO contact, Long orgId, Long userIdId) throws ErrorCodeException
	{
		Objects.requireNonNull(contact);
		Objects.requireNonNull(contact.getRequestId());
		Objects.requireNonNull(orgId);
		Objects.requireNonNull(userIdId);

		try
		{
			final ContactDirectory key = new ContactDirectory();
			key.setId(contact.getRequestId());
			key.setOrgId(orgId);
			key.setOwnerId(userIdId);

			final ContactDirectory newContact = TransferObject.mapToBo(contact,new ContactDirectory());

			contactDirectoryDao.update(key, newContact);
		}
		catch (DaoException exc)
		{
			throw new ErrorCodeException("Error while updating contact directory entry with id " + contact.getRequestId() + " Reason: " + exc.getLocalizedMessage(), exc);
		}
	}

	/**
	 * Deletes the listed entries from one directory after checking edit rights on it. The list
	 * holds entry ids, and they are removed from every group before the entries themselves are
	 * deleted.
	 */
	public void deleteContactDirEntries(@NotNull final Long orgId,@NotNull final Long userIdId, @NotNull final Long contactDirectoryId, @NotNull List<Long> contactDirectoryIds)
			throws ErrorCodeException
	{
		if(!contactDirectoryAccessService.isEditAllowed(orgId,userIdId,contactDirectoryId))
		{
			throw new ErrorCodeException("User " + userIdId + " is not allowed to delete entries on contact directory " + contactDirectoryId);
		}

		try
		{
			contactGroupService.deleteEntryInAllGroups(orgId, userIdId, contactDirectoryId, contactDirectoryIds);
			contactDirEntryDao.deleteByIds(orgId,userIdId,contactDirectoryId,contactDirectoryIds);
		}
		catch (DaoException exc)
		{
			throw new ErrorCodeException("Error while deleting contact directory entry with id " + contactDirectoryIds + " Reason: " + exc.getLocalizedMessage(), exc);
		}
	}

	/**
	 * Creates a named directory owned by ownerId. It is marked non-default, and
	 * ensureDefaultContactDirectoryExists searches only for isDefault true, so such a directory
	 * never counts as the default one. A blank name throws ErrorCodeException, and the null-check
	 * messages are built only on failure, through suppliers.
	 */
	public SecSignStatusTO createContactDirectory(
			@NotNull Long orgId,
			@NotNull Long ownerId,
			@NotNull String name
	) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, () -> "ContactDirectoryService: Cannot createContactDirectory: orgId is null");
		Objects.requireNonNull(ownerId, () -> "ContactDirectoryService: Cannot createContactDirectory: userIdId is null");
		Objects.requireNonNull(name, () -> "ContactDirectoryService: Cannot createContactDirectory: name is null");

		if (StringUtils.isBlank(name))
		{
			throw new ErrorCodeException("ContactDirectoryService:Error while creating contact directory for userIdId " + ownerId +
					": name Cannot be empty");
		}

		final ContactDirectory contactDirectory = new ContactDirectory();
		contactDirectory.setOrgId(orgId);
		contactDirectory.setOwnerId(ownerId);
		contactDirectory.setName(name);
		contactDirectory.setIsDefault(false);

		try
		{
			contactDirectoryDao.save(contactDirectory);

			return TransferObject.copyToTo(contactDirectory, new SecSignStatusTO());
		}
		catch (DaoException e)
		{
			throw new ErrorCodeException("ContactDirectoryService:Error while creating contact directory for userIdId " + ownerId, e);
		}
	}

	/**
	 * Deletes one directory together with its groups, shares and entries, in that order, with the
	 * directory row last. Only the owner may do this: a user the directory is merely shared with
	 * gets an ErrorCodeException.
	 */
	public void deleteContactDirectory(Long contactDirectoryId, Long orgId, Long ownerId) throws ErrorCodeException
	{
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryService: deleteContactDirectory contactDirectoryId Cannot be null");
		Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectory orgId Cannot be null");
		Objects.requireNonNull(ownerId, "ContactDirectoryService: deleteContactDirectory userIdId Cannot be null");

		final ContactDirectory contactDirectory;
		try
		{
			// get existing contact directory
			contactDirectory = contactDirectoryDao.findById(contactDirectoryId);
		}
		catch (DaoException e)
		{
			throw new ErrorCodeException("ContactDirectoryService: Error while checking if userIdId " + ownerId +
					" is owner of contact directory " +	contactDirectoryId + ": " + e.getMessage(), e);
		}

		// Ownership is compared against the stored row, so ownerId must equal the stored owner id
		// exactly.
		if (!contactDirectory.getOwnerId().equals(ownerId))
		{
			throw new ErrorCodeException("User " + ownerId + " is not allowed to delete contact directory " +
					contactDirectoryId + " - Only the owner is allowed to delete the directory!");
		}

		contactGroupService.deleteAllGroupsOfContactDirectory(orgId, ownerId, contactDirectoryId);
		contactDirectoryAccessService.deleteContactDirShares(orgId, ownerId, contactDirectoryId);
		deleteContactDirectories(orgId,ownerId,contactDirectoryId);
	}

	/**
	 * Removes all of a user's directory data in the org: the user's shares, then the groups of
	 * each owned directory, then all of the user's entries, then the directories. Shares are
	 * removed by user id alone, without orgId. DaoException from the stores propagates unwrapped,
	 * unlike in the rest of this class.
	 */
	public void deleteAllContactDirectories(@NotNull final Long orgId, @NotNull final Long userIdId) throws ErrorCodeException, DaoException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryService: deleteAllContactDirectories orgId Cannot be null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: deleteAllContactDirectories userIdId Cannot be null");
		contactDirectoryAccessService.deleteAllContactDirSharesForUser(userIdId);

		final ContactDirectory findByOwnerKey = new ContactDirectory();
		findByOwnerKey.setOrgId(orgId);
		findByOwnerKey.setOwnerId(userIdId);

		for(final ContactDirectory nextDir : contactDirectoryDao.findMatching(findByOwnerKey))
		{
			contactGroupService.deleteAllGroupsOfContactDirectory(orgId, userIdId, nextDir.getRecordId());
		}

		contactDirEntryDao.deleteAllForUser(orgId,userIdId);

		final ContactDirectory key = new ContactDirectory();
		key.setOrgId(orgId);
		key.setOwnerId(userIdId);

		contactDirectoryDao.delete(key);
	}

	/**
	 * The key matches entries by userIdId. When secSignId is non-blank, the key also carries a
	 * second example holding that SecSignID, which the log and error texts describe as an
	 * alternative match. The update object names the userIdId and secSignId columns but sets no
	 * values on itself, and the returned count is logged as converted entries.
	 */
	public void convertContactDirectoryEntriesToExternalUser(@NotNull Long userIdId, @Nullable String secSignId) throws  ErrorCodeException
	{
		Objects.requireNonNull(userIdId, "convertContactDirectoryEntriesToExternalUser: userIdId must not be null");

		ContactDirEntry keyContact = new ContactDirEntry();
		keyContact.setUserIdId(userIdId);

		if(StringUtils.isNotBlank(secSignId))
		{
			final ContactDirEntry contact = new ContactDirEntry();
			contact.setSecSignId(secSignId);
			try
			{
				keyContact.setExample(contact);
			}
			catch (QbePatternConditionException e)
			{
				throw new ErrorCodeException("Error while building SQL to convert internal contact to external contact",e);
			}
		}

		ContactDirEntry updateColumns = new ContactDirEntry();
		updateColumns.setUpdateColumns("userIdId","secSignId");
		try
		{
			final long removedEntries = contactDirEntryDao.countBetween(keyContact, updateColumns);
			Logger.logVerbose("Converted " + removedEntries
					+ " ContactDirEntries from internal contact with userIdId " + userIdId
					+ " or secsignid " + secSignId + " to external contact");
		}
		catch(DaoException e)
		{
			throw new ErrorCodeException("Error while trying to convert internal contacts of userIdId " + userIdId
					+ " or secsignId " + secSignId + " to external contact", e);
		}
	}

	/**
	 * Deletes every entry in the directory first, then the directory row keyed by id, org and
	 * owner, and logs both counts. A DaoException from either step becomes an ErrorCodeException.
	 */
	private final void deleteContactDirectories(@NotNull final Long orgId,@NotNull final Long userIdId, @NotNull final Long contactDirectoryId)
			throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectories orgId Cannot be null");
		Objects.requireNonNull(userIdId, "ContactDirectoryService: deleteContactDirectories userIdId Cannot be null");

		try
		{
			final long countContact = contactDirEntryDao.deleteAllInDirectory(orgId,userIdId,contactDirectoryId);
			Logger.logVerbose("Removed " + countContact + " entries from ContactDirEntry table for userIdId '" + userIdId + '\'');

			final ContactDirectory contactDirectory = new ContactDirectory();
			contactDirectory.setId(contactDirectoryId);
			contactDirectory.setOrgId(orgId);
			contactDirectory.setOwnerId(userIdId);

			final long countDir = contactDirectoryDao.delete(contactDirectory);
			Logger.logVerbose("Removed " + countDir + " entries from ContactDirectory table for userIdId '" + userIdId + '\'');
		}
		catch (DaoException exc)
		{
			throw new ErrorCodeException("Error while deleting contact directory with id " + contactDirectoryId + " Reason: " + exc.getLocalizedMessage(), exc);
		}
	}

	/** Same as {@link #getAllAddressbooksForUser(Long, Long)}. */
	@NotNull
	public List<SecSignStatusTO> findAll(@NotNull final Long orgId, @NotNull Long userIdId) throws ErrorCodeException
	{
		return getAllAddressbooksForUser(orgId, userIdId);
	}

	/**
	 * The directory with the given id among those the user can see, owned or shared; 404 when it is
	 * none of them.
	 */
	@NotNull
	public SecSignStatusTO findEntry(@NotNull final Long orgId, @NotNull Long userIdId, Long contactDirectoryId) throws ErrorCodeException
	{
		// Fetches the full visible list on every call and scans it for the id; a null
		// contactDirectoryId matches nothing, so it too ends in the 404.
		return getAllAddressbooksForUser(orgId, userIdId).stream().filter(dir -> dir.getRequestId().equals(contactDirectoryId)).findFirst()
				.orElseThrow(() -> new ErrorCodeException("Contact directory " + contactDirectoryId + " not found for user " + userIdId, 404));
	}

	/** Same as {@link #createContactDirectory(Long, Long, String)}. */
	public SecSignStatusTO create(@NotNull Long orgId, @NotNull Long ownerId, @NotNull String name) throws ErrorCodeException
	{
		return createContactDirectory(orgId, ownerId, name);
	}

	/** Same as {@link #updateContactDirectory(SecSignStatusTO, Long, Long)}. */
	public void save(SecSignStatusTO contactDirectory, Long orgId, Long userIdId) throws ErrorCodeException
	{
		updateContactDirectory(contactDirectory, orgId, userIdId);
	}

	/** Same as {@link #deleteContactDirectory(Long, Long, Long)}. */
	public void delete(Long contactDirectoryId, Long orgId, Long ownerId) throws ErrorCodeException
	{
		deleteContactDirectory(contactDirectoryId, orgId, ownerId);
	}

	/** Same as {@link #createAddressbookEntry(Long, Long, Long, SecSignTO)}. */
	public void createEntry(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId, @NotNull final SecSignTO contact) throws ErrorCodeException
	{
		createAddressbookEntry(orgId, userIdId, contactDirectoryId, contact);
	}

	/** Same as {@link #addEntryToAddressbook(Long, Long, Long, SecSignTO)}: a matching entry is updated. */
	public void overwriteEntry(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId, @NotNull final SecSignTO contact) throws ErrorCodeException
	{
		// Missing rights or several matching entries end in a logged warning and a normal return,
		// unlike createEntry, which throws in those cases.
		addEntryToAddressbook(orgId, userIdId, contactDirectoryId, contact);
	}

	/** Same as {@link #updateContactDirEntry(OwnerIdTO, Long, Long)}. */
	public void updateEntry(OwnerIdTO contact, Long orgId, Long userIdId) throws ErrorCodeException
	{
		updateContactDirEntry(contact, orgId, userIdId);
	}

	/** Same as {@link #copyEntry(Long, Long, List, Long)}. */
	public void copyEntries(@NotNull Long orgId, @NotNull Long userIdId, @NotNull List<Long> contactIds, @NotNull Long targetContactDirectoryId) throws ErrorCodeException
	{
		// As in copyEntry, an empty list returns before any permission check.
		copyEntry(orgId, userIdId, contactIds, targetContactDirectoryId);
	}

	/** Same as {@link #deleteContactDirEntries(Long, Long, Long, List)}. */
	public void deleteEntries(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId, @NotNull List<Long> contactDirEntryIds) throws ErrorCodeException
	{
		deleteContactDirEntries(orgId, userIdId, contactDirectoryId, contactDirEntryIds);
	}
}
