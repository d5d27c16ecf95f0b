/*
 * Wraps a numeric label type id and an optional name, and every instance is built through create.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Representation data for label types in portal folders / documents.
 */
public class LabelType2 extends TransferObject {
	private static final long serialVersionUID = -2561767233409690872L;

	private String name;
	private Number typeId;
	private Number labelId;

	public static LabelType2 fromTypeId(@NotNull Number typeId) {
		return create(null, typeId);
	}

	/**
	 * The same Number is stored as both labelId and typeId. requireNonNull throws
	 * NullPointerException with its message when typeId is null, so no instance is returned
	 * without an id.
	 */
	public static LabelType2 create(String name, @NotNull Number typeId) {
		LabelType2 dto = new LabelType2();
		dto.labelId = typeId;
		dto.typeId = Objects.requireNonNull(typeId, "Cannot create label TO. Label type id is null.");
		dto.name = name;
		return dto;
	}
}
