package seltato;

/**
 * The user group task for automatically generating user certificates.
 */
public class AutogenerateCertificateTask extends DefaultUserGroup {

	/**
	 * Constructs group for IdP to recognize.
	 */
	public AutogenerateCertificateTask() {
		// Passes no methods; only the name and the two fixed strings reach the group.
		super("Autogenerate User Certificate", "69000200", "69000201");
	}

}
