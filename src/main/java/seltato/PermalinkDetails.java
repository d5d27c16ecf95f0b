package seltato;

/**
 * The permalink configuration of a workflow template as read, and whether a permalink is set.
 */
public class PermalinkDetails extends TransferObject
{
	/**
	 * Kept apart from the configuration, so a caller can tell whether a permalink is set without
	 * looking at the configuration read.
	 */
	private static final long serialVersionUID = 1L;

	private PermalinkConfig config;
	private boolean found;

	public PermalinkConfig getConfig()
	{
		return config;
	}

	public void setConfig(PermalinkConfig config)
	{
		this.config = config;
	}

	public boolean isFound()
	{
		return found;
	}

	public void setFound(boolean found)
	{
		this.found = found;
	}
}
