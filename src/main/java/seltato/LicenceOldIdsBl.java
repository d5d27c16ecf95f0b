package seltato;

/**
 * Business logic of the licence old IDs table; the list of deleted SecSign IDs is kept there.
 */
public class LicenceOldIdsBl extends DeletedSecSignIdBl {

	/**
	 * Adds nothing to DeletedSecSignIdBl; context and session are passed through unchanged.
	 */
	public LicenceOldIdsBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}
}
