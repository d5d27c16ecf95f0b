/*
 * Records, for one shared access and one user, whether the access was accepted. The entity has no
 * id column and is not versioned, and validate checks nothing.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class SharedAccessState extends Entity{
	
	private static final long serialVersionUID = 20250117001L;
	
	private Long sharedAccessId;
	private Long userId;
	private Boolean accepted;
	
	private static final String attributeNames[] = new String[] {
			"sharedAccessId", "userIdId", "externalUser","dateCreated","accepted"
	};
	
	@Override
	public boolean isVersioned() {
		return false;
	}

	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		
	}

	public Long getSharedAccessId() {
		return sharedAccessId;
	}

	public void setSharedAccessId(Long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}

	/**
	 * The user is written through setUserId or setUserIdId and read back only through getUserIdId,
	 * since this class has no getUserId.
	 */
	public void setUserId(Long userId) {
		this.userId = userId;		
	}

	/** The user (column userIdId); same as the userId property. */
	public Long getUserIdId() {
		return userId;
	}

	public void setUserIdId(Long userIdId) {
		this.userId = userIdId;
	}

	public Boolean getAccepted() {
		return accepted;
	}

	public void setAccepted(Boolean accepted) {
		this.accepted = accepted;
	}

}
