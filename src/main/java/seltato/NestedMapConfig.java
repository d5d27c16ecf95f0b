package seltato;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Field mapper fixed to TransferObject, passed to toMap to pull nested objects into the result.
 */
public class NestedMapConfig
	extends ObjectFieldMapper<TransferObject>
{
	/**
	 * Whether the mappings also apply to the transfer objects nested in lists and maps of the
	 * converted object.
	 */
	private boolean recursive = true;

	public NestedMapConfig()
	{
		super(TransferObject.class);
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	/**
	 * The configuration for the transfer objects nested in the converted one: this one when it is
	 * recursive, else none.
	 */
	public static NestedMapConfig forNested(NestedMapConfig config)
	{
		return config != null && config.isRecursive() ? config : null;
	}

	/**
	 * Adds the mapping of a field; with required its result is merged into the converted map,
	 * otherwise it is put under the field's name.
	 */
	public void addMapper(String fieldName, BiFunction<String, TransferObject, Map<String, Object>> mapper, boolean required)
	{
		addMapping(fieldName, mapper, required);
	}

	/**
	 * Adds the mapping of a field whose result is put under another name.
	 */
	public void addRenamedMapper(String fieldName, BiFunction<String, TransferObject, Map<String, Object>> mapper, String mappedName,
			boolean required)
	{
		addNamedMapping(fieldName, mapper, mappedName, required);
	}

	/**
	 * The values the mapping of the field gives for the transfer object.
	 */
	public Map<String, Object> resolveNested(String fieldName, TransferObject object)
	{
		return mapObject(fieldName, object);
	}
}
