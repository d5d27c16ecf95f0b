/*
 * Offers two choices in one email action. getParameters exposes both endpoints, both payloads and
 * both locale-resolved labels. getAction returns a handler that picks action1Handler or
 * action2Handler from the "action" parameter. The constructor takes endpoint, payload, label and
 * handler for the first choice, then the same four for the second, in an order that differs from
 * the field order.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class ExecuteActionPairAction extends EmailAction {

    public ExecuteActionPairAction(
            final String endpoint1,
            final String payload1,
            final String label1,
            final ActionHandler action1Handler,
            final String endpoint2,
            final String payload2,
            final String label2,
            final ActionHandler action2Handler) {
        this.endpoint1 = endpoint1;
        this.endpoint2 = endpoint2;
        this.payload1 = payload1;
        this.payload2 = payload2;
        this.action1Handler = action1Handler;
        this.action2Handler = action2Handler;
        this.label1 = label1;
        this.label2 = label2;
    }

    private final String endpoint1;
    private final String endpoint2;
    private final String payload1;
    private final String payload2;
    private final String label1;
    private final String label2;

    private final ActionHandler action1Handler;
    private final ActionHandler action2Handler;

    @Override
    public String getType() {
        return "EXECUTE_ACTION_PAIR";
    }

    @Override
    public Optional<ActionHandler> getAction() {
        // The handler itself is always present. With null parameters or no "action" key it returns
        // without doing anything. The value must be a String, since another type fails the cast
        // and a null value makes the String switch throw NullPointerException.
        return Optional.of(actionContext -> {
            final Map<String, Object> parameters = actionContext.getParameters();
            if (parameters == null || !parameters.containsKey("action")) {
                return;
            }
            final String action = (String) parameters.get("action");

            switch (action) {
                case "ACTION1":
                    action1Handler.handle(actionContext);
                    break;
                case "ACTION2":
                    action2Handler.handle(actionContext);
                    break;
                // Any other value, for example "ACTION3", runs neither handler and only logs a
                // warning.
                default:
                    Logger.logWarning("Action is unknown: " + action);
            }
        });
    }

    @Override
    public Map<String, String> getParameters(final Locale userLocale, final OrgTheme layout) {
        // Only the labels go through layout.getTextForLocale with the user's locale; endpoints and
        // payloads are copied into the map unchanged under the keys below.
        String label1Text = layout.getTextForLocale(label1, userLocale);
        String label2Text = layout.getTextForLocale(label2, userLocale);
        Map<String, String> map = new HashMap<>();
        map.put("endpoint1", endpoint1);
        map.put("endpoint2", endpoint2);
        map.put("payload1", payload1);
        map.put("payload2", payload2);
        map.put("label_text1", label1Text);
        map.put("label_text2", label2Text);
        return map;
    }
}
