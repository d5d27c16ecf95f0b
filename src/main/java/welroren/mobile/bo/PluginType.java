/*
 * Holds a plugin type lookup row with a single plugin name, which validate requires and caps at
 * 255 characters. The class exposes the name only through its getter.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class PluginType extends Entity {

	private static final long serialVersionUID = 20220715001L;

	private static final String attributeNames[] = { "pluginName" };
	private String pluginName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		
		// A null name fails with VALUE_REQUIRED before any length check; a 256-character name
		// fails with VALUE_TOO_LONG.
		String pluginName = getPluginName();
		if (pluginName == null) {
			throw new LookupException(this, "pluginName", BoErrorType.VALUE_REQUIRED);
		} else if (pluginName.length() > 255) {
			throw new LookupException(this, "pluginName", BoErrorType.VALUE_TOO_LONG);
		}	
	}

	public String getPluginName() {
		return pluginName;
	}
}
