/*
 * Exception that carries the name of the batch involved along with its message; the constructor
 * rejects a null batch name with a NullPointerException.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BatchMismatchException extends SeltaToException
{
	private String batchName;

	public BatchMismatchException(String message, @NotNull String batchName)
	{
		super (message);

		Objects.requireNonNull(
			batchName,
			"The name of the batch with the mismatched document must not be null.");

		this.batchName = batchName;
	}


	public String getBatchName()
	{
		return batchName;
	}
}
