/*
 * Saves and retrieves a transfer object result under a result key.
 */
package seltato;

public interface ResultStore
{

	void store(ResultKey key, AbstractTransferObject result);

	AbstractTransferObject load(ResultKey key);
}
