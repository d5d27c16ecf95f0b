package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A type of workflow action (view and check, the local and remote signatures, seals, timestamps ...).
 * The ids are those of {@link seltato.WorkflActionTypeTI}.
 */
public class WorkflActionType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * A null flag counts as not allowed, because isBulkAllowed returns false for it.
	 */
	private Boolean bulkAllowed;
	private Integer typeCode;

	private static final String[] attributeNames = {
		"bulkAllowed",
		"typeCode"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public boolean isBulkAllowed() {
		return Boolean.TRUE.equals(bulkAllowed);
	}

	public void setBulkAllowed(Boolean bulkAllowed) {
		this.bulkAllowed = bulkAllowed;
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Integer typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * The action types by id.
	 */
	public enum Type {
		/**
		 * The codes skip 6, 7, 10 to 16 and 27, and fromId returns null for those.
		 */
		VIEW_AND_CHECK(1),
		SIMPLE_SIGNATURE(2),
		ADVANCED_REMOTE_SIGNATURE(3),
		QUALIFIED_REMOTE_SIGNATURE(4),
		QUALIFIED_REMOTE_ELECTRONIC_SEAL(5),
		ADVANCED_SIGNATURE(8),
		QUALIFIED_SIGNATURE(9),
		QUALIFIED_ELECTRONIC_SEAL(17),
		TIMESTAMP(18),
		SIMPLE_REMOTE_SIGNATURE(19),
		FILL_FORM(20),
		GENERAL_SIGNATURE(21),
		UPLOAD_DOCUMENT(22),
		CHECK_DOCUMENT(23),
		INITIALS(24),
		SECSIGNER(25),
		ACKNOWLEDGEMENT(26),
		BULK_SIGNATURE(28);

		private final int code;

		Type(int code) {
			this.code = code;
		}

		public Long getId() {
			return Long.valueOf(code);
		}

		public Long getValue() {
			return getId();
		}

		public int getCode() {
			return code;
		}

		/**
		 * @return the type of that constant name (case ignored), or null when no type has it
		 */
		public static Type fromName(String name) {
			if (name == null) {
				return null;
			}
			for (Type t : values()) {
				// The input is trimmed and case is ignored, so " timestamp " gives TIMESTAMP.
				if (t.name().equalsIgnoreCase(name.trim())) {
					return t;
				}
			}
			return null;
		}

		/**
		 * @return the type of that id, or null when no type has it
		 */
		public static Type fromId(long id) {
			// This is a linear scan; the codes must stay unique, because the first match wins.
			for (Type t : values()) {
				if (t.code == id) {
					return t;
				}
			}
			return null;
		}
	}
}
