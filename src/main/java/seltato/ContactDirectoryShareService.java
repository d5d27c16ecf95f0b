package seltato;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;

/**
 * Request-scoped service that decides access to contact directories. A user gets access either as
 * the directory's owner or through a share row.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirectoryShareService
{
	@Injectable
	private ContactDirectoryDao2 directoryDao;
	@Injectable
	private ContactDirShareRepository shareDao;
	@Injectable
	private ContactDirEntryRepository entryDao;
	@Injectable
	private IdProfileLookup profileService;
	@Injectable
	private SecSignIdService2 userService;

	/**
	 * Returns all contactDirectories which can be accessed by the specified user.
	 * This includes contactDirectories which the user has created themselves, i.e. are the owners of the contactDirectory, and those they have access to via a share.
	 *
	 * @param orgId		the orgId of the org this user belongs to
	 * @param userIdId	the userIdId of the user to retrieve all contact directories for
	 * @return the list of all contact directories accessible to this user
	 * @throws ErrorCodeException if a data access error occurs
	 */
	@NotNull
	public List<SecSignStatusTO> getAllContactDirectoriesForUser(@NotNull final Long orgId, @NotNull final Long userIdId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "Cannot getAllAddressbooksForUser: orgId is null");
		Objects.requireNonNull(userIdId, "Cannot getAllAddressbooksForUser: userIdId is null");

		// Shares are loaded once, before the stream, so the filter does not query per directory.
		// Every directory from findAll is then kept if its userIdId equals the caller's or its id
		// appears in any share. With no shares, only owned directories remain.
		try
		{
			// all shares the user has been given access to
			final List<ContactDirShare> shares = getSharedWithUser(orgId, userIdId);

			// return all addressbooks owned by the user or shared with them
			return this.directoryDao.findAll()
				.stream()
				.filter(d -> userIdId.equals(d.getOwnerId()) || shares.stream().anyMatch(s -> d.getContactDirectoryId().equals(s.getContactDirectoryId())))
				.map(d -> TransferObject.copyToTo(d, new SecSignStatusTO()))
				.collect(Collectors.toList());
		}
		catch (DaoException ex)
		{
			// The DAO message is appended to the text, and the DaoException is kept as the cause.
			throw new ErrorCodeException("Error while getting all contact directories for userIdId " + userIdId + " Reason: " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Returns one directory if the user owns it or holds at least one share for it in this org. A
	 * missing directory and a directory without a share produce the same "No directory with this
	 * id exists" message, so the caller cannot tell them apart.
	 */
	@NotNull
	public SecSignStatusTO getContactDirectory(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "Cannot getSingleContactDirectory: orgId is null");
		Objects.requireNonNull(userIdId, "Cannot getSingleContactDirectory: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "Cannot getSingleContactDirectory: contactDirectoryId is null");

		Logger.logVerbose("ContactDirectoryShareService: : User " + userIdId + " tries to get ContactDirectory " + contactDirectoryId);

		ContactDirectory contactDirectory;
		try
		{
			contactDirectory = this.directoryDao.findById(contactDirectoryId);
			if (contactDirectory == null)
			{
				throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId "
											 + userIdId + " - No directory with this id exists");
			}
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId "
										 + userIdId, ex);
		}

		// Ownership is compared with Long.equals, not ==, because boxed Longs outside the small
		// integer cache are distinct objects even when equal.
		if (contactDirectory.getOwnerId().equals(userIdId))
		{
			Logger.logVerbose("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userIdId
							  + " - User is owner and allowed to get it");
			return TransferObject.copyToTo(contactDirectory, new SecSignStatusTO());
		}
		else
		{
			Logger.logVerbose("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userIdId
							  + " - but user is not owner, checking if they can get it via a share.");
			// Any share for this user, org and directory grants read access; the share's create
			// and edit flags are not consulted here.
			if (this.getSharesForDirectory(orgId, userIdId, contactDirectoryId).isEmpty())
			{
				Logger.logWarning("ContactDirectoryShareService: : User " + userIdId + " tried to get contactDirectory " + contactDirectoryId +
								  " but has no share which allows them to get it");
				throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId "
											 + userIdId + " - No directory with this id exists");
			}
			else
			{
				Logger.logVerbose("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userIdId
								  + " - At least one share exists that allows the user to see it");
				return TransferObject.copyToTo(contactDirectory, new SecSignStatusTO());
			}
		}
	}

	/**
	 * Resolves the directory through the entry, then applies the same owner-or-share rule as
	 * getContactDirectory. An unknown entry id and an entry pointing at a missing directory each
	 * raise their own message.
	 */
	@NotNull
	public SecSignStatusTO getContactDirectoryForEntry(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirEntryId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "Cannot getSingleContactDirectoryForEntry: orgId is null");
		Objects.requireNonNull(userIdId, "Cannot getSingleContactDirectoryForEntry: userIdId is null");
		Objects.requireNonNull(contactDirEntryId, "Cannot getSingleContactDirectoryForEntry: contactDirEntryId is null");

		Logger.logVerbose("ContactDirectoryShareService: : User " + userIdId + " tries to get ContactDirectory for contactDirEntryId " + contactDirEntryId);

		ContactDirEntry contactDirEntry;
		try
		{
			contactDirEntry = this.entryDao.findById(contactDirEntryId);
			if (contactDirEntry == null)
			{
				throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId
											 + " and userIdId " + userIdId + " - No entry with this id exists");
			}
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId
										 + " and userIdId " + userIdId, ex);
		}

		ContactDirectory contactDirectory;
		try
		{
			// The entry's directory id is expected to name an existing directory. A dangling id is
			// reported with both the entry id and the directory id.
			contactDirectory = this.directoryDao.findById(contactDirEntry.getContactDirectoryId());
			if (contactDirectory == null)
			{
				throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId
											 + " and userIdId " + userIdId + " ContactDirEntry returned directory id " + contactDirEntry.getContactDirectoryId() + " but no directory with this id exists");
			}
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId
										 + " and userIdId " + userIdId + " ContactDirEntry returned directory id " + contactDirEntry.getContactDirectoryId(), ex);
		}

		if (contactDirectory.getOwnerId().equals(userIdId))
		{
			Logger.logVerbose("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectory.getId() + " for userIdId " + userIdId
							  + " and contactDirEntryId " + contactDirEntryId + " - User is owner and allowed to get it");
			return TransferObject.copyToTo(contactDirectory, new SecSignStatusTO());
		}
		else
		{
			Logger.logVerbose("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectory.getId() + " for userIdId " + userIdId
							  + " and contactDirEntryId " + contactDirEntryId + " - but user is not owner, checking if they can get it via a share.");
			if (this.getSharesForDirectory(orgId, userIdId, contactDirectory.getId()).isEmpty())
			{
				Logger.logWarning("ContactDirectoryShareService: : User " + userIdId + " tried to get contactDirectory " + contactDirectory.getId() +
								  " but has no share which allows them to get it");
				throw new ErrorCodeException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectory.getId() + " for userIdId "
											 + userIdId + " - No directory with this id exists");
			}
			else
			{
				Logger.logVerbose("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectory.getId() + " for userIdId " + userIdId
								  + " and contactDirEntryId " + contactDirEntryId + " - At least one share exists that allows the user to see it");
				return TransferObject.copyToTo(contactDirectory, new SecSignStatusTO());
			}
		}
	}

	/**
	 * Returns a List of {@link ContactDirShare} which the specified user has been given access to.
	 *
	 * @param orgId		the orgId of the org this user belongs to
	 * @param userIdId	the userIdId of the user to retrieve all contact directories for
	 * @return all contact directory shares for the specified user
	 * @throws ErrorCodeException if a data access error occurs
	 */
	@NotNull
	public List<ContactDirShare> getSharedWithUser(@NotNull final Long orgId, @NotNull final Long userIdId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: getSharedWithUser: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: getSharedWithUser: userIdId is null");

		try
		{
			// Shares are matched on both org and user, so a share from another org never grants
			// anything here.
			return this.shareDao.findSharedWithUser(orgId, userIdId);
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("Error while getting contact directory share for orgId " + orgId + " userIdId " + userIdId, ex);
		}
	}

	/**
	 * Returns all shares for the specified addressbook.
	 *
	 * @param orgId					the orgId of the org this user belongs to
	 * @param userIdId				the userIdId of the user to retrieve all contact directories for
	 * @param contactDirectoryId	the addressbook which the shares should be returned for
	 * @return all shares which are part of the specified addressbook
	 * @throws ErrorCodeException if the shares for the addressbook could not be retrieved
	 */
	@NotNull
	public List<SignerDelegateTO> getAllSharesForContactDirectory(@NotNull final Long orgId, @NotNull final Long userIdId,
																  @NotNull final Long contactDirectoryId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: Can not getAllSharesForContactDirectory: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: Can not getAllSharesForContactDirectory: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Can not getAllSharesForContactDirectory: contactDirectoryId is null");

		try
		{
			final List<SignerDelegateTO> allShares = new ArrayList<>();
			// Only shares owned by userIdId for this directory are returned.
			final List<ContactDirShare> shares = this.shareDao.findByDirectory(userIdId, contactDirectoryId);
			for (final ContactDirShare currentShare : shares)
			{
				final SignerDelegateTO shareTO = TransferObject.copyToTo(currentShare, new SignerDelegateTO());
				// Shares without a contact id are passed through unchanged. Otherwise the stored
				// contact id is replaced by the id returned by getSecSignIdForUser for this org,
				// which may throw SQLException, caught below.
				if (shareTO.getContactId() != null)
				{
					shareTO.setContactId(this.userService.getSecSignIdForUser(shareTO.getContactId(), orgId).getId());
				}
				allShares.add(shareTO);
			}
			return allShares;
		}
		catch (DaoException | SQLException ex)
		{
			throw new ErrorCodeException("Error while getting shares for addressbook " + contactDirectoryId, ex);
		}
	}

	/**
	 * Checks whether the specified user has permission to create entries for the specified contactDirectory.
	 *
	 * @param orgId					the orgId of the org this user belongs to
	 * @param userIdId				the userIdId of the user to check whether they can create entries for the contactDirectory
	 * @param contactDirectoryId	the id of the contactDirectory to check whether the user can create entries for it
	 * @return boolean whether the user can create entries in the contactDirectory or  not
	 */
	public boolean isCreateAllowed(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId)
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: isCreateAllowed: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isCreateAllowed: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isCreateAllowed: contactDirectoryId is null");

		try
		{
			// The owner check runs first and short-circuits, so shares are read only for
			// non-owners. One share with the create flag set to TRUE is enough.
			return isUserOwnerOfContactDirectory(userIdId, contactDirectoryId)
				   ||
				   getSharesForDirectory(orgId, userIdId, contactDirectoryId).stream().anyMatch(s -> s.getAllowAdd().equals(Boolean.TRUE));
		}
		catch (final ErrorCodeException ex)
		{
			// A failed lookup is logged and answered with false, so a data error denies rather
			// than grants.
			Logger.logWarning(ex.getMessage());
			return false;
		}
	}

	/**
	 * Checks whether the specified user has permission to edit/update entries for the specified contactDirectory.
	 *
	 * @param orgId					the orgId of the org this user belongs to
	 * @param userIdId				the userIdId of the user to check whether they can edit entries for the contactDirectory
	 * @param contactDirectoryId	the id of the contactDirectory to check whether the user can edit entries for it
	 * @return boolean whether the user can edit entries in the contactDirectory or not
	 */
	public boolean isEditAllowed(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId)
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: isEditAllowed: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isEditAllowed: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isEditAllowed: contactDirectoryId is null");

		try
		{
			// The owner always may edit; otherwise one share with the edit flag set to TRUE is
			// enough.
			return isUserOwnerOfContactDirectory(userIdId, contactDirectoryId)
				   ||
				   getSharesForDirectory(orgId, userIdId, contactDirectoryId).stream().anyMatch(s -> s.getAllowEdit().equals(Boolean.TRUE));
		}
		catch (final ErrorCodeException ex)
		{
			Logger.logWarning(ex.getMessage());
			return false;
		}
	}

	/**
	 * Checks whether the specified user has permission to view entries of the specified contactDirectory.
	 *
	 * @param orgId					the orgId of the org this user belongs to
	 * @param userIdId				the userIdId of the user to check whether they can view entries of the contactDirectory
	 * @param contactDirectoryId	the id of the contactDirectory to check whether the user can view its entries
	 * @return boolean whether the user is allowed to view entries of the contactDirectory or not
	 */
	public boolean isViewAllowed(@NotNull final Long orgId, @NotNull final Long userIdId, @NotNull final Long contactDirectoryId)
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: isViewAllowed: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isViewAllowed: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isViewAllowed: contactDirectoryId is null");

		try
		{
			// Viewing needs only the existence of a share; its flags are ignored.
			return isUserOwnerOfContactDirectory(userIdId, contactDirectoryId)
				   ||
				   !getSharesForDirectory(orgId, userIdId, contactDirectoryId).isEmpty();
		}
		catch (final ErrorCodeException ex)
		{
			Logger.logWarning(ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns all shares for the user for the contactDirectory.
	 *
	 * @param orgId					the orgId of the org this user belongs to
	 * @param userIdId				the userIdId of the user to check whether they have access to the contactDirectory via a share
	 * @param contactDirectoryId	the id of the contactDirectory to check whether the user has access to
	 * @return all shares of the user for the contactDirectory
	 * @throws ErrorCodeException if an error occurs while retrieving the shares
	 */
	private final List<ContactDirShare> getSharesForDirectory(@NotNull final Long orgId, @NotNull final Long userIdId,
															  @NotNull final Long contactDirectoryId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: hasShareForDirectory: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: hasShareForDirectory: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: hasShareForDirectory: contactDirectoryId is null");

		try
		{
			// An empty list means the user holds no share for the directory, and every caller
			// treats that as denial.
			return this.shareDao.findSharedWithUserInDirectory(orgId, userIdId, contactDirectoryId);
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("ContactDirectoryShareService: Could not get shares for contact directory id " + contactDirectoryId + " for orgId " + orgId +
										 "; userIdId " + userIdId, ex);
		}
	}

	/**
	 * Checks if the user is owner of the addressbook
	 *
	 * @param userIdId				the userIdId to check
	 * @param contactDirectoryId	the contactDirectoryId the user could be the owner of
	 * @return boolean if the user is the owner of the addressbook
	 * @throws ErrorCodeException if an error occurs
	 */
	private final boolean isUserOwnerOfContactDirectory(@NotNull final Long userIdId, @NotNull final Long contactDirectoryId) throws ErrorCodeException
	{
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: isUserOwnerOfContactDirectory: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isUserOwnerOfContactDirectory: contactDirectoryId is null");

		try
		{
			// a directory that does not exist has no owner
			final ContactDirectory contactDirectory = this.directoryDao.findById(contactDirectoryId);
			// A missing directory yields false instead of an error, so an unknown id falls through
			// to the share check in the permission methods.
			return contactDirectory != null && contactDirectory.getOwnerId().equals(userIdId);
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("ContactDirectoryShareService: Could not check if userIdId + " + userIdId + " is owner of contact directory id " + contactDirectoryId, ex);
		}
	}

	/**
	 * Creates an orgShare for the specified contactDirectory and organisation
	 *
	 * @param orgId					the orgId to shared the contactDirectory with
	 * @param contactDirectoryId	the contactDirectoryId to be shared with the organisation
	 * @throws ErrorCodeException if an error occurs while creating or sharing the contactDirectory
	 */
	public void createOrgShare(@NotNull final Long orgId, @NotNull final Long contactDirectoryId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "Can not createOrgShare for null orgId");
		Objects.requireNonNull(contactDirectoryId, "Can not createOrgShare for null contactDirectoryId");

		// Only the org and directory are set on the share, and both create and edit are granted.
		final ContactDirShare share = new ContactDirShare();
		share.setSharedWithOrgId(orgId);
		share.setContactDirectoryId(contactDirectoryId);
		share.setAllowAdd(Boolean.TRUE);
		share.setAllowEdit(Boolean.TRUE);

		try
		{
			this.shareDao.insert(share);
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("ContactDirectoryShareService: Error while sharing contact directory " + contactDirectoryId + " with orgId " + orgId + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Sets new shares for a addressbook
	 *
	 * @param orgId					the orgId of the user to set/add shares for
	 * @param userIdId				the userIdId of the user who wants to update shares
	 * @param contactDirectoryId	the id of the addressbook which should be shared
	 * @param shares				shares for the addressbook
	 * @throws ErrorCodeException if the shares of the contact directory can not be updated
	 */
	public void updateContactDirectoryShares(@NotNull final Long orgId, @NotNull final Long userIdId,
											 @NotNull final Long contactDirectoryId, @NotNull final List<SignerDelegateTO> shares)
			throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: Can not update contact directory share: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: Can not update contact directory share: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Can not update contact directory share: contactDirectoryId is null");
		Objects.requireNonNull(shares, "ContactDirectoryShareService: Can not update contact directory share: shares is null");

		// Only the owner may replace shares. The check runs before anything is built or deleted.
		if (!isUserOwnerOfContactDirectory(userIdId, contactDirectoryId))
		{
			Logger.logWarning("ContactDirectoryShareService: User " + userIdId + " tried to manipulate contact directory entries of directory " + contactDirectoryId
							  + " but is not allowed to.");
			throw new ErrorCodeException("Could not update contact directory shares: Not allowed");
		}

		// Shares are built before the delete. An unresolvable name therefore throws here and
		// leaves the existing shares in place.
		List<ContactDirShare> contactDirShares = buildContactDirShares(orgId, userIdId, shares, contactDirectoryId);

		try
		{
			// delete all current shares and insert new ones
			deleteContactDirShares(orgId, userIdId, contactDirectoryId);
			// With an empty input list nothing is inserted, so the update simply removes every
			// share the owner had for the directory.
			this.shareDao.insertAll(contactDirShares);
		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("Could not update contact directory shares " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Deletes all addressbook shares for the user.
	 *
	 * @param userIdId	the id of the user to delete addressbook shares for
	 * @throws DaoException if the addressbook shares could not be deleted
	 */
	public void deleteAllContactDirSharesForUser(@NotNull final Long userIdId) throws DaoException
	{
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: deleteAllContactDirSharesForUser userIdId can not be null");

		// Only userIdId is set on the template passed to deleteMatching. The DaoException is not
		// wrapped and reaches the caller as is.
		final ContactDirShare dirShare = new ContactDirShare();
		dirShare.setSharedWithUserIdId(userIdId);
		this.shareDao.deleteMatching(dirShare);
	}

	/**
	 * Deletes all addressbook shares for a specific user and contactDirectory.
	 *
	 * @param orgId					id of the org the user belongs to
	 * @param userIdId				id of the user to delete shares of
	 * @param contactDirectoryId	the id of the contactDirectory/addressBook to delete the shares for
	 * @throws ErrorCodeException if an error occurs while deleting the shares
	 */
	public void deleteContactDirShares(@NotNull final Long orgId, @NotNull final Long userIdId,
									   @NotNull final Long contactDirectoryId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: Can not update contact directory share: orgId is null");
		Objects.requireNonNull(userIdId, "ContactDirectoryShareService: Can not update contact directory share: userIdId is null");
		Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Can not update contact directory share: contactDirectoryId is null");

		try
		{
			// Deletion is keyed on owner and directory; orgId appears only in the log line.
			final long deleteCount = this.shareDao.deleteAllOfDirectory(userIdId, contactDirectoryId);
			Logger.logVerbose("ContactDirectoryShareService: Deleted " + deleteCount + " contact directory shares for userIdId: " + userIdId + " orgId: " + orgId + " contactDirectoryId: " + contactDirectoryId);

		}
		catch (DaoException ex)
		{
			throw new ErrorCodeException("Could not update delete directory shares " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Deletes with a template carrying only orgId and returns the count reported by
	 * deleteMatching.
	 */
	public long deleteSharesForOrg(@NotNull final Long orgId) throws ErrorCodeException
	{
		Objects.requireNonNull(orgId, "ContactDirectoryShareService: Can not update contact directory share: orgId is null");

		final ContactDirShare share = new ContactDirShare();
		share.setSharedWithOrgId(orgId);

		try
		{
			return shareDao.deleteMatching(share);
		}
		catch (final DaoException ex)
		{
			throw new ErrorCodeException("Could not deleteObjectsForOrg "+orgId, ex);
		}
	}

	@NotNull
	private final List<ContactDirShare> buildContactDirShares(final Long orgId, final Long userIdId, final List<SignerDelegateTO> shares,
															  final Long contactDirectoryId) throws ErrorCodeException
	{
		// create new addressbook share objects
		final List<ContactDirShare> contactDirShares = new ArrayList<>();
		// An empty input returns at once without any profile lookups.
		if (shares.isEmpty())
		{
			return contactDirShares;
		}

		for (final SignerDelegateTO currentShare : shares)
		{
			// When a name is given, it is resolved within the caller's org and overrides any
			// contact id sent in. One unknown name aborts the whole update.
			if (currentShare.getName5() != null)
			{
				final IdProfile profile = this.profileService.findIdProfile(currentShare.getName5(), orgId);
				if (profile == null)
				{
					throw new ErrorCodeException("ContactDirectoryShareService: : Could not update contact directory shares: " + currentShare.getName5()
												 + " is not a valid SecSignId");
				}
				// This writes the resolved id back into the caller's transfer object.
				currentShare.setContactId(profile.getUserIdId());
			}

			// create share dao object
			final ContactDirShare contactDirectoryShare = TransferObject.mapToBo(currentShare, new ContactDirShare());
			// Directory and owner are set after mapping, so values carried in the transfer object
			// cannot point the share at another directory or owner.
			contactDirectoryShare.setContactDirectoryId(contactDirectoryId);
			contactDirectoryShare.setOwnerUserIdId(userIdId);
			contactDirShares.add(contactDirectoryShare);
		}
		return contactDirShares;
	}
}
