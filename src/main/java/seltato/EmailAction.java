/*
 * Base for the actions attached to a notification. Each subclass names its type, may supply an
 * ActionHandler that is run on completion, and lists its display parameters. toMap nests those
 * parameters under "parameters" beside "type".
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public abstract class EmailAction {
    public abstract String getType();
    public abstract Optional<ActionHandler> getAction();
    public abstract Map<String, String> getParameters(final Locale userLocale, final OrgTheme layout);

    public Map<String, Object> toMap(
            final Locale userLocale, final OrgTheme layout) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", getType());
        map.put("parameters", getParameters(userLocale, layout));
        return map;
    }
}
