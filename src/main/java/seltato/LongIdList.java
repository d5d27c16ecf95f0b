package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Type-safe list of ids, so a list of ids can be kept in a cache typed by its value class.
 */
public class LongIdList extends ArrayList<Long> {

	private static final long serialVersionUID = 20250801001L;

	@NotNull
	public static LongIdList of(List<Long> ids) {
		// Copies the elements into a new list rather than wrapping the argument.
		return new LongIdList(ids);
	}

	public LongIdList(Collection<Long> ids) {
		// The ids are copied into this list. A null collection makes addAll throw a
		// NullPointerException.
		addAll(ids);
	}
}
