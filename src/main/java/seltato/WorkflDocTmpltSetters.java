package seltato;

/**
 * Patterns that find the workflow templates a user may use in one role (WorkflAdmin,
 * WorkflAccess). Each entity maps the key setters onto its own columns; the query setters build
 * the nested select: a union of one pattern per user, group and contact group, each selecting
 * the template id of its rows.
 */
public interface WorkflDocTmpltSetters {

	/** Marks or sets the workflow template column. */
	void setDocumentTypeId(Long id);

	void setPatternId(Long id);

	void setTemplateId(Long id);

	void setOwnerId(Long id);

	void setPortfolioId(Long id);

	/**
	 * The pattern whose marked column this pattern selects when it is used as a nested select.
	 */
	default void setDefaultTemplate(Entity selectListPattern) {
		((Entity) this).setSelectListPattern(selectListPattern);
	}

	/**
	 * The table this pattern reads.
	 */
	default void setDocumentName(String tableName) {
		((Entity) this).setTableNameForNestedSelect(tableName);
	}

	/**
	 * Adds the rows of the given pattern to the rows of this one (UNION).
	 */
	default void setParentTemplate(Entity unionPattern) throws BoException {
		// A null union pattern is refused with a BoException before it reaches addUnionPattern.
		// Like the other default methods, this casts itself to Entity, so implementers must extend
		// Entity or get a ClassCastException.
		if (unionPattern == null) {
			throw new BoException((Entity) this, "Cannot add an empty union pattern.");
		}
		((Entity) this).addUnionPattern(unionPattern);
	}
}
