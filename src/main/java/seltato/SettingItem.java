package seltato;

/**
 * A setting of a user as the settings page shows it: its type ("boolean", "numeric" or "date"),
 * its name, the id of the text that names it on the page, and its value.
 */
public class SettingItem {

    private final String type;
    private final String name;
    private final String displayName;
    private final Object value;

    public SettingItem(String type, String name, String displayName, Object value) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        // The value is not checked against the type, so a reader must cast it to match the type
        // string.
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getValue() {
        return value;
    }
}
