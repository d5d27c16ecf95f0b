package seltato;

import java.util.List;

/**
 * The transaction an authentication session asks the user to confirm: a title, a description and
 * detail lines, each a label and its value.
 */
public class TransactionInfo {

	private final String title;
	private final String description;
	private final List<String[]> details;

	public TransactionInfo(String title, String description, List<String[]> details) {
		this.title = title;
		this.description = description;
		// The list is kept as given, so later changes by the caller show through getDetails.
		this.details = details;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the detail lines, each an array of label and value, or null
	 */
	public List<String[]> getDetails() {
		return details;
	}
}
