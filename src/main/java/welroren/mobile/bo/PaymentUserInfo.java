/*
 * Holds payment data for a user in an organisation, chiefly an external customer id. The row has
 * no id of its own and no standard attributes, and rows are told apart only by the two columns
 * named in getUniqueKey. No validate override is declared, so the inherited validate applies.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class PaymentUserInfo extends Entity {
	private static final long serialVersionUID = 20250715001L;

	private static final String attributeNames[] = { "cntngntUserTypeId", "orgId", "userIdId", "stripeCustomerId" };
	
	/**
	 * userIdId and stripeCustomerId are attributes but not part of the unique key. Two rows that
	 * differ only in these fields therefore share a key.
	 */
	private Long userIdId;
	private Long cntngntUserTypeId;
	private Long orgId;
	private String stripeCustomerId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The columns that PaymentUserInfoDaoImpl keys the rows by: it keeps the user's id in orgId and
	 * the organisation's id in cntngntUserTypeId.
	 */
	@Override
	public String getUniqueKey() {
		return "cntngntUserTypeId,orgId";
	}
	
	@Override
	public boolean hasOwnId() {
		// Without an own id, the row is found only through its unique key columns.
		return false;
	}

	@Override
	public boolean usesStandardAttributes() {
		return false;
	}
	
	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
	
	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}
	
	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

}
