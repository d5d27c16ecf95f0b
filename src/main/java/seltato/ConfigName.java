package seltato;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A type-safe configuration name enum.
 */
public enum ConfigName {
    /**
     * The strings are what fromName and containsName match and what handlers store as config name;
     * they must stay unique, or the later constant overwrites the earlier one in the name map.
     */
    SIGNUP_CONFIG("SignUpConf"),
    IDPROFILE_CONFIG("IdProfileConf"),
    USER_CONFIG("UserConfig"),
    SOFT_SIGNUNIT_CONFIG("SoftSignUnit"),
    TRUSTCENTER_CONFIG("Trustcenter"),
    REMOTE_SIGNATURE_RPOVIDER_CONFIG("RemoteSigProv"),
    REMOTE_SIG_SIGNATURE_CONFIG("RemoteSigAndSignatureConf"),
    WORKFLOW_CONFIG("WorkflowConfig"),
    WORKFLOW_PROTOCOL_CONFIG("WorkflowProtocolConfig"),
    WORKFLOW_PRESET_CONFIG("WorkflowPresetConfig"),
    SIGNATURE_ANNOTATION_CONFIG("SignatureAnnotationConfig"),
    STRIPE_CONFIG("StripeConfig"),
    SMS_PROVIDER_CONFIG("SmsProviderConfig"),
    CONTACT_DIR_CONFIG("ContactDirConfig"),
    SAML_IDP_CONFIG("SAMLIdPConfig"),
    OIDC_IDP_CONFIG("OIDCIdPConfig");

    @NotNull
    private final String configName;
    private static Map<String, ConfigName> nameMap;

    ConfigName(@NotNull String configName) {
        this.configName = configName;
    }

    @NotNull
    public String getValue() {
        return this.configName;
    }

    @Override
    public String toString() {
        return this.configName;
    }

    /**
     * Maps the given {@code name} to a {@link ConfigName}.
     * 
     * @param name the name of a config name.
     * @return the mapped config name enum.
     */
    @NotNull
    public static ConfigName fromName(@NotNull String name) {
        // Matching is exact and case-sensitive, e.g. "SignUpConf" gives SIGNUP_CONFIG while
        // "signupconf" throws.
        final ConfigName configName = buildNameMap().get(name);

        if (configName == null) {
            throw new IllegalArgumentException("No OrgInheritConfigName exists for name " + name);
        }

        return configName;
    }

    /**
     * Checks whether the given value is an ConfigName.
     * 
     * @param name the name to check. {@code null} is allowed.
     * 
     * @return {@code true} if the given name is a ConfigName.
     */
    public static boolean containsName(String name) {
        // null yields false, because a HashMap lookup accepts a null key.
        return buildNameMap().containsKey(name);
    }

    /**
     * Creates the mapping table for {@code String} to {@link ConfigName}.
     * 
     * @return the mapping table for {@code String} to {@link ConfigName}. Never {@code null}.
     */
    private static Map<String, ConfigName> buildNameMap() {
        // A local copy lets the method return the map it built or read, even if the static field
        // is reassigned meanwhile.
        Map<String, ConfigName> nameMap = ConfigName.nameMap;
        if (nameMap == null) {
            nameMap = new HashMap<String, ConfigName>();
            for (final ConfigName value : ConfigName.values()) {
                // Keys are the getValue strings, not the enum constant names.
                nameMap.put(value.getValue(), value);
            }
            // TODO this is not thread-safe! Either the nameMap starts out as
            // final or make the method synchronized or use a lock to ensure no
            // two invocations build it at the same time.
            ConfigName.nameMap = nameMap;
        }
        return nameMap;
    }
}
