package seltato;

import welroren.pintan.bo.PolicyType;

/**
 * A data access object (DAO) that provides access to the PIN/TAN policy types
 * table of the SEC.
 */
public class PolicyTypeDao extends BusinessLogic<PolicyType> {

	/**
	 * Adds nothing to BusinessLogic beyond the PolicyType instance returned by newBo.
	 */
	public PolicyTypeDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected PolicyType newBo() {
		return new PolicyType();
	}
}
