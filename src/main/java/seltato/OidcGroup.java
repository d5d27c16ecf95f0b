package seltato;

/**
 * A group of an Azure AD reached over an OIDC identity provider. Its identifier is the object id of
 * the group in the Azure AD, when known; it is bound to an external user group of the organisation.
 */
public class OidcGroup extends DirectoryGroup {

	private static final long serialVersionUID = 1L;

	/** The external user group (table ExtUserGroup) that names this group, or null. */
	private final Long extUserGroupId;

	/**
	 * objectId is the group identifier handed to DirectoryGroup. extUserGroupId may be null.
	 */
	public OidcGroup(AzureAdDirectoryService service, String objectId, String name, Long genericUserGroupId, Long extUserGroupId) {
		super(service, objectId, name, genericUserGroupId);
		// Final, set once here.
		this.extUserGroupId = extUserGroupId;
	}

	public Long getExtUserGroupId() {
		return extUserGroupId;
	}
}
