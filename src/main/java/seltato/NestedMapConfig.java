package seltato;

/**
 * Field mapper fixed to TransferObject, passed to toMap to pull nested objects into the result.
 */
public class NestedMapConfig
	extends ObjectFieldMapper<TransferObject>
{
	public NestedMapConfig()
	{
		super(TransferObject.class);
	}

}
