/*
 * Turns the subtasks, in list order, into one JSON array string through JsonFormatter, with one
 * insertion-ordered map for each element. The keys name, completed, optional, mandatory,
 * allowaccess, readonly and hidden are put for every element. The other keys appear only when
 * their getter returns a non-null value.
 */
package seltato;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sub pages of the public signature page in their order, written as JSON for the page
 * template.
 */
public class SubtaskList extends ArrayList<WorkflowActionSubtask> {

    private static final long serialVersionUID = 1L;

    /**
     * A JSON array with one object a sub page; values that are not set are left out.
     */
    public String toJson() {
        // The list is presized to the number of subtasks, since exactly one map is added for each.
        final List<Map<String, Object>> items = new ArrayList<>(size());
        for (WorkflowActionSubtask task : this) {
            // LinkedHashMap iterates its keys in the order they are put below.
            final Map<String, Object> item = new LinkedHashMap<>();
            // These seven keys are put even when the getter returns null.
            item.put("name", task.getName());
            item.put("completed", task.getCompleted());
            item.put("optional", task.getOptional());
            item.put("mandatory", task.getMandatory());
            item.put("allowaccess", task.getAllowAccess());
            item.put("readonly", task.getReadOnly());
            item.put("hidden", task.getHidden());
            // From here on a null value drops the key entirely, so a task without a label has no
            // "label" key at all.
            putIfSet(item, "enabled", task.getEnabled());
            putIfSet(item, "label", task.getLabel());
            putIfSet(item, "description", task.getDescription());
            putIfSet(item, "helptext", task.getHelpText());
            putIfSet(item, "note", task.getNote());
            putIfSet(item, "messagekey", task.getMessageKey());
            putIfSet(item, "url", task.getUrl());
            putIfSet(item, "redirecturl", task.getRedirectUrl());
            putIfSet(item, "sortorder", task.getSortOrder());
            putIfSet(item, "templateid", task.getTemplateId());
            putIfSet(item, "portfolioid", task.getPortfolioId());
            putIfSet(item, "documentids", task.getDocumentIds());
            items.add(item);
        }
        return JsonFormatter.toJson(items);
    }

    /**
     * Only null is skipped, so an empty string or an empty list is still put under its key.
     */
    private static void putIfSet(Map<String, Object> item, String key, Object value) {
        if (value != null) {
            item.put(key, value);
        }
    }
}
