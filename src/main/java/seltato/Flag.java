package seltato;

/**
 * Holds one boolean fixed at construction; there is no setter.
 */
public class Flag
{
	private boolean enabled;
	
	/**
	 * Konstruktor mit einem Initalwert.
	 * @param startValue
	 */
	public Flag(boolean startValue)
	{
		super();
		this.enabled = startValue;
	}
	
	/**
	 * Status fortragen.
	 * @return
	 */

	protected boolean isEnabled()
	{
		return enabled;
	}
}
