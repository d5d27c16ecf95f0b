package welroren.mobile.bo;

import seltato.Entity;

/**
 * Sign-up invitation for an org, carrying a one-time password and contact data. This class adds no
 * validate(), so any checks come from Entity.
 */
public class SignUpInvite extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20250328001L;
	private static final String [] attributeNames = {
			"OrgID", 
			"otp", 
			"emailAddress",
			"userIdId",
			"signUpInviteState", 
			"dateCreated",
			"dateChanged", 
			"createdBy",
			"signUpConfId",
			"title",
			"givenName",
			"lastname"
	};
	
	// BO attributes.
	private Long orgId;
	private String otp;
	private String emailAddress;
	private String title;
	private String givenName;
	private String lastName;
	private Long userIdId;
	private Long signUpInviteState;
	private Long createdBy;
	private Long signUpConfId;
	private Long requestId;
	
	public Long getOrgId() {
		return orgId;
	}
	/**
	 * The parameter is named org but holds the org id.
	 */
	public void setOrgId(Long org) {
		this.orgId = org;
	}
	public String getOtp() {
		return otp;
	}
	public void setOtp(String otp) {
		this.otp = otp;
	}
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public Long getUserIdId() {
		return userIdId;
	}
	public void setUserIdId(Long userId) {
		this.userIdId = userId;
	}
	public Long getSignUpInviteState() {
		return signUpInviteState;
	}
	public void setSignUpInviteState(Long sigUpInviteState) {
		this.signUpInviteState = sigUpInviteState;
	}
	public Long getCreatedBy() {
		return createdBy;
	}				
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public void setTitle(String title) {
		this.title = title;
		
	}
	public String getTitle() {
		return title;
	}
	public void setGivenName(String name) {
		this.givenName = name;
	}
	public String getGivenName() {
		return givenName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLastName() {
		return lastName;
	}
	/** The sign-up configuration the invite belongs to. */
	public Long getSignUpConfId() {
		return signUpConfId;
	}
	public void setSignUpConfId(Long signUpConfId) {
		this.signUpConfId = signUpConfId;
	}
	
	/**
	 * Entries use the attribute spelling, which can differ from the field names, as "OrgID" and
	 * "lastname" show.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}



	// The invite code names some columns by their meaning in the sign-up flow.

	/** When the invite was created; the same as {@link #getDateCreated()}. */
	public java.util.Date getCreatedOn() { return getDateCreated(); }
	public void setCreatedAt(java.util.Date date) { setDateCreated(date); }

	/** When the state of the invite last changed. */
	public void setUpdatedAt(java.util.Date date) { setDateChanged(date); }

	/** The request the invite is made for (the user who asked for it); not a column, and not the invite's own id. */
	public void setRequestId(Long requestId) { this.requestId = requestId; }

	/** The user who signed up with the invite; the same as {@link #setUserIdId(Long)}. */
	public void setTargetUserId(Long targetUserId) { this.userIdId = targetUserId; }

	/** Who sent the invite (the sign-up configuration); the same as {@link #getCreatedBy()}. */
	public Long getInviterId() { return createdBy; }
}
