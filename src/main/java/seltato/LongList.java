/*
 * Holds Long values in an ArrayList subtype, filled once by copying a given collection.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Type-safe collection specialization of a list of longs.
 * 
 */
public class LongList extends ArrayList<Long> {

	private static final long serialVersionUID = 3897612426174221721L;

	@NotNull
	public static LongList of(List<Long> templates) {
		return new LongList(templates);
	}

	public LongList(Collection<Long> templates) {
		// A null collection makes addAll throw a NullPointerException.
		addAll(templates);
	}
}
