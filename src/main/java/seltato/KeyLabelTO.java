/*
 * An id and label pair, set once by the constructor and read through getters only.
 */
package seltato;

public class KeyLabelTO extends TransferObject
{
	private Long id;
	private String label;

	public KeyLabelTO(Long id, String label)
	{
		this.id = id;
		this.label = label;
	}

	public Long getId()
	{
		return this.id;
	}

	public String getLabel()
	{
		return this.label;
	}
}
