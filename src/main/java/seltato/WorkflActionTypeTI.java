package seltato;

/**
 * Type ids of the workflow action types (the ids of the WorkflActionType rows). The ids are
 * stored in workflow steps and presets, so they never change; the gaps belong to types that are
 * no longer offered.
 */
public final class WorkflActionTypeTI {

	/** The signer only views and checks the documents. */
	public static final int VIEW_AND_CHECK = 1;
	/** Simple signature made in the browser. */
	public static final int SIMPLE_SIGNATURE = 2;
	public static final int ADVANCED_REMOTE_SIGNATURE = 3;
	public static final int QUALIFIED_REMOTE_SIGNATURE = 4;
	/** Remote seal: signed automatically, without a user id of the signer. */
	public static final int QUALIFIED_REMOTE_SEAL = 5;
	public static final int ADVANCED_SIGNATURE = 8;
	public static final int QUALIFIED_SIGNATURE = 9;
	public static final int QUALIFIED_SEAL = 17;
	public static final int TIMESTAMP = 18;
	public static final int SIMPLE_REMOTE_SIGNATURE = 19;
	public static final int FILL_FORM = 20;
	/** The signer chooses the kind of signature. */
	public static final int GENERAL_SIGNATURE = 21;
	public static final int UPLOAD_DOCUMENT = 22;
	public static final int CHECK_DOCUMENT = 23;
	public static final int INITIALS = 24;
	public static final int SECSIGNER = 25;
	public static final int ACKNOWLEDGEMENT = 26;
	/**
	 * A new type takes an id above the highest in use; reusing a gap would give steps and presets
	 * still stored with that id the meaning of the new type.
	 */
	public static final int BULK_SIGNATURE = 28;

	/**
	 * Constants only; the private constructor prevents instances.
	 */
	private WorkflActionTypeTI() {
	}
}
