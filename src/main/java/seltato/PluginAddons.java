package seltato;

/**
 * The user group of the PIN accounts of one type of plug-in ("Nextcloud Addons", ...), in which a
 * plug-in registration puts the account it creates: the SecSign ID API calls of a plug-in and the
 * update of its own registration.
 */
public class PluginAddons extends SecSignIdApiTask {

    PluginAddons(String pluginType) {
        // The group name is the plug-in type plus " Addons", e.g. "Nextcloud Addons";
        // updatePluginRegs lets the account update its own registration.
        super(pluginType + " Addons", null, null, requiredMethods[0], requiredMethods[1],
                "welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs");
    }
}
