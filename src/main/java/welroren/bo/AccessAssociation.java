package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The association of two entities that grants access: a group to a data item or process, a group to
 * a client, a user group to an external group ... Each kind of association overrides the pair of
 * getters that names its two ends; the getters it does not override return null.
 */
public class AccessAssociation extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean inclChildren;

	private static final String[] attributeNames = {
		"inclChildren"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * No attribute is required at this level.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Boolean getInclChildren() {
		return inclChildren;
	}

	public void setInclChildren(Boolean inclChildren) {
		this.inclChildren = inclChildren;
	}

	/** @return the attributes that describe the access itself (not the ids of the two ends) */
	public String[] getAccessAttributes() {
		// Returns a new array on every call, so callers may change it. defAttributes, by contrast,
		// hands out the shared static array.
		return new String[] {"inclChildren"};
	}

	/**
	 * Callers must handle null here and in the getters below. Only the pair a subclass overrides
	 * returns an entity.
	 */
	public Entity getFirstEntity() {
		return null;
	}

	public Entity getSecondEntity() {
		return null;
	}

	public Entity getGroupEntity() {
		return null;
	}

	public Entity getTargetEntity() {
		return null;
	}

	public Entity getFirstAssociation() {
		return null;
	}

	public Entity getSecondAssociation() {
		return null;
	}

	public Entity getSourceEntity() {
		return null;
	}

	public Entity getAccessedEntity() {
		return null;
	}

	public Entity getAccessingEntity() {
		return null;
	}

	public Entity getUserGroupEntity() {
		return null;
	}

	public Entity getExtUserGroupEntity() {
		return null;
	}
}
