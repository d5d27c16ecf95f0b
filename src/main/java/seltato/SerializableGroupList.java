package seltato;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of directory groups that can be kept in a session or request cache.
 */
public class SerializableGroupList extends ArrayList<DirectoryGroup> {

	private static final long serialVersionUID = 1L;

	public SerializableGroupList() {
		super();
	}

	public SerializableGroupList(Collection<? extends DirectoryGroup> groups) {
		super(groups);
	}

	public static SerializableGroupList from(Collection<? extends DirectoryGroup> groups) {
		// A null collection gives an empty list, so callers need no null check; the groups
		// themselves are not copied.
		return null == groups ? new SerializableGroupList() : new SerializableGroupList(groups);
	}
}
