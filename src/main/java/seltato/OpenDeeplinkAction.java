/*
 * Email action carrying a single link. getParameters returns the deeplink unchanged and the label
 * resolved through layout.getTextForLocale for the user's locale, under "deeplink" and
 * "label_text". getAction is always empty, so NotificationDao.applyOnCompletion runs nothing for
 * it.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class OpenDeeplinkAction extends EmailAction {
    private final String deeplink;
    private final String labelText;

    public OpenDeeplinkAction(String deeplink, String labelText) {
        this.deeplink = deeplink;
        this.labelText = labelText;
    }

    @Override
    public String getType() {
        return "OPEN_DEEPLINK";
    }

    @Override
    public Optional<ActionHandler> getAction() {
        return Optional.empty();
    }

    @Override
    public Map<String, String> getParameters(final Locale userLocale, final OrgTheme layout) {
        String labelTextValue = layout.getTextForLocale(labelText, userLocale);
        Map<String, String> map = new HashMap<>();
        map.put("deeplink", deeplink);
        map.put("label_text", labelTextValue);
        return map;
    }
}
