package seltato;

/**
 * Settings shared by the REST services of the signature portal's workflow templates.
 */
public final class SignatureRequestRESTWebService {

	/**
	 * The template under whose id the general template rights are stored: its editors
	 * (WorkflAdmin rows) may create and edit the templates of the organisation.
	 */
	private static final Long DEFAULT_TEMPLATE_ID = Long.valueOf(0L);

	private SignatureRequestRESTWebService() {
	}

	public static Long getDefaultTemplateId() {
		// Rights stored under id 0 are the general template rights of the organisation, not those
		// of one template.
		return DEFAULT_TEMPLATE_ID;
	}
}
