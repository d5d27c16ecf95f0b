/*
 * Turns workflow approval type ids into English text and serves as the BusinessLogic DAO for
 * WorkflApprType rows.
 */
package seltato;

import welroren.workflow.bo.WorkflApprType;

public class WorkflowApprTypeDao extends BusinessLogic<WorkflApprType> {


	/**
	 * Ids 1 to 4 get a fixed phrase, and any other id, say 7, gives "unknown workflow approval
	 * type (7)"; the id is appended in both cases.
	 */
	public static String describe(int workflapptypeid) {
		switch (workflapptypeid) {
			case 1:
				return "Externally signed documents (" + workflapptypeid + ")";
			case 2:
				return "Delegated new signer (" + workflapptypeid + ")";
			case 3:
				return "Delivery of signed documents via postal service (" + workflapptypeid + ")";
			case 4:
				return "Invalidation of document(s) (" + workflapptypeid + ")";
		}
		return "unknown workflow approval type (" + workflapptypeid + ")";
	}

	public WorkflowApprTypeDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WorkflApprType newBo() {
		return new WorkflApprType();
	}


}
