/*
 * Carries a name and a code with a value of any type; the getters return exactly what the setters
 * stored, with no conversion or checks.
 */
package seltato;

public class NameCodeValueTO extends TransferObject
{
	private static final long serialVersionUID = 20250506001L;
	private String name;
	private String code;
	private Object value;

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCode()
	{
		return this.code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public Object getValue()
	{
		return this.value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

}
