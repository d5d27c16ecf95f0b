package seltato;

/**
 * One field a signer fills in on the page of a permalink: its name, the alias it is shown under,
 * its position and whether it must be given.
 */
public class PermalinkConfigItem extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String alias;
	/**
	 * The position is a Long and may be null when no position was given.
	 */
	private Long index;
	private Boolean mandatory;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public Long getIndex()
	{
		return index;
	}

	public void setIndex(Long index)
	{
		this.index = index;
	}

	/**
	 * Returns the stored value, which may be null; isMandatory turns null into false.
	 */
	public Boolean getMandatory()
	{
		return mandatory;
	}

	/** True only for an explicit true. */
	public boolean isMandatory()
	{
		return Boolean.TRUE.equals(mandatory);
	}

	public void setMandatory(Boolean mandatory)
	{
		this.mandatory = mandatory;
	}
}
