/*
 * Business logic for PluginType records, plus a static lookup that turns a numeric plugin type id
 * into a readable name.
 */
package seltato;

import welroren.mobile.bo.PluginType;

public class PluginTypeBl extends BusinessLogic<PluginType> {

	public PluginTypeBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}
	
	@Override
	protected PluginType newBo() {
		return new PluginType();
	}

    public static String pluginTypeName(final int pluginTypeId) {

        // Only ids 1 to 5 have names, so 4 gives "Custom Plugin" and 0, 6 or a negative id gives
        // "Unknown".
        switch (pluginTypeId) {
       case 1:
            return "Atlassian";
        case 2:
            return "Nextcloud";
        case 3:
            return "Shibboleth";
        case 4:
            return "Custom Plugin";
        case 5:
            return "Typo3";
        default:
                return "Unknown";
        }
    }
}
