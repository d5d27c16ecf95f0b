package seltato;

import java.util.ArrayList;

/**
 * The form fields to be added to one form, in the order they were sent.
 */
public class DocumentFormFields extends ArrayList<FormComponent2> {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * ArrayList.equals compares elements only, so lists for different forms with the same fields
	 * are equal.
	 */
	private Long formId;

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}
}
