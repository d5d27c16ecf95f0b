package seltato;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/*
 * Class to convert a single or multiple String to an Object with one single value.
 */
public class SingleOrMultiString
{
	private String single;
	private String[] multiple;
	private boolean isMultiple;

	/**
	 * Exactly one of single and multiple is set, and isMultiple tells which one.
	 */
	public SingleOrMultiString(@NotNull String value)
	{
		Objects.requireNonNull(value, "Single String value is null.");
		this.single = value;
	}

	public SingleOrMultiString(@NotNull String[] values)
	{
		Objects.requireNonNull(values, "String[] value is null.");
		this.multiple = values;
		this.isMultiple = true;
	}

	/**
	 * Return the single String. Null if the internal value is a String[]
	 * @return single String value
	 */
	public String getSingleValue()
	{
		return this.single;
	}

	/**
	 * Return the String or String[] value, depending on what is set.
	 * @return the String or String[] value
	 */
	public Object getValue()
	{
		return (this.isMultiple ? this.multiple : this.single);
	}

	public boolean isMultiple()
	{
		return this.isMultiple;
	}

	@Override
	public String toString()
	{
		// The array form prints as a list; for example {"a", "b"} gives "[a, b]".
		return (this.isMultiple ? Arrays.asList(this.multiple).toString() : this.single);
	}
}
