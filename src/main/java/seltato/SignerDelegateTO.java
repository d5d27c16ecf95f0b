package seltato;

/**
 * A share of a contact directory as the REST interface sends and receives it: the user it is
 * shared with (contactId, or the SecSignID name5 that names that user), the directory, and whether
 * the user may add and edit entries. The second set of accessors carries the same values under the
 * attribute names of ContactDirShare, so the share maps to and from the business object.
 */
public class SignerDelegateTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Also read and written as sharedWithUserIdId; both names share this field.
	 */
	private Long contactId;
	private String name5;
	private Long userId;
	private Long contactDirectoryId;
	/**
	 * Also read and written as sharedWithOrgId.
	 */
	private Long orgId;
	/**
	 * Also read and written as allowAdd.
	 */
	private Boolean createAllowed;
	/**
	 * Also read and written as allowEdit.
	 */
	private Boolean editAllowed;

	public SignerDelegateTO()
	{
	}

	/** The user the directory is shared with. */
	public Long getContactId()
	{
		return contactId;
	}

	public void setContactId(Long contactId)
	{
		this.contactId = contactId;
	}

	/** The SecSignID of the user the directory is shared with, as sent by a client. */
	public String getName5()
	{
		return name5;
	}

	public void setName5(String name5)
	{
		this.name5 = name5;
	}

	/** The owner of the share. */
	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public Long getContactDirectoryId()
	{
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId)
	{
		this.contactDirectoryId = contactDirectoryId;
	}

	/** The organisation the directory is shared with. */
	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Boolean getCreateAllowed()
	{
		return createAllowed;
	}

	public void setCreateAllowed(Boolean createAllowed)
	{
		this.createAllowed = createAllowed;
	}

	public Boolean getEditAllowed()
	{
		return editAllowed;
	}

	public void setEditAllowed(Boolean editAllowed)
	{
		this.editAllowed = editAllowed;
	}

	// The same values under the attribute names of ContactDirShare.

	public Long getSharedWithUserIdId()
	{
		// The two accessor sets share their fields, so a value set under either name overwrites
		// the other.
		return contactId;
	}

	public void setSharedWithUserIdId(Long sharedWithUserIdId)
	{
		this.contactId = sharedWithUserIdId;
	}

	public Long getSharedWithOrgId()
	{
		return orgId;
	}

	public void setSharedWithOrgId(Long sharedWithOrgId)
	{
		this.orgId = sharedWithOrgId;
	}

	public Boolean getAllowAdd()
	{
		return createAllowed;
	}

	public void setAllowAdd(Boolean allowAdd)
	{
		this.createAllowed = allowAdd;
	}

	public Boolean getAllowEdit()
	{
		return editAllowed;
	}

	public void setAllowEdit(Boolean allowEdit)
	{
		this.editAllowed = allowEdit;
	}
}
