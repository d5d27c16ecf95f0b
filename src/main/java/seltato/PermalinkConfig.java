package seltato;

import java.util.List;

/**
 * The permalink of a workflow template: its id, its name (the path segment of the link) and the
 * fields the signer fills in.
 */
public class PermalinkConfig extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	/**
	 * Items stay null until they are set.
	 */
	private List<PermalinkConfigItem> items;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The permalink name; the same value as {@link #getName()}. */
	public String getPermalink()
	{
		return name;
	}

	/**
	 * Writes the same field as setName, so whichever setter is called last wins.
	 */
	public void setPermalink(String permalink)
	{
		this.name = permalink;
	}

	public List<PermalinkConfigItem> getItems()
	{
		return items;
	}

	public void setItems(List<PermalinkConfigItem> items)
	{
		this.items = items;
	}
}
