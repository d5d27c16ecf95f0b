package seltato;

/**
 * Exception indicating that a nested SELECT of a QBE pattern cannot be built, e.g. because the
 * pattern of the nested select has no table name or no select list.
 */
public class NestedSelectException extends DeprecatedBase
{
	public NestedSelectException(String message)
	{
		super(message);
	}

	/**
	 * Changing this breaks deserialization of instances serialized with the old value.
	 */
	private static final long serialVersionUID = 20201116004L;
}
