/*
 * Turns notifications into maps for a response. toPagedMap slices one page and adds paging counts,
 * while toMapList maps the whole list under data. Both list methods build each entry with toMap,
 * which renders one notification with the locale and theme, so the entry keys are the same in
 * every response.
 */
package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class NotificationPageMapper {

    public static Map<String, Object> toPagedMap(List<Notification2> all, int page, int perPage, Locale locale, OrgTheme orgTheme) {
        if(all == null || all.isEmpty()) {
            // A null or empty list always reports page 1 of 1 with zero items, whatever page was
            // requested.
            return emptyPage(perPage);
        }

        int totalItems = all.size();
        // A page past the end has its offset capped at the list size, so it yields an empty page.
        int offset = Math.min((page - 1) * perPage, totalItems);
        // For example, 25 items at 10 per page: page 3 gives offset 20 and items 20 to 24, and
        // page 4 gives offset 25 and no items. page must be at least 1, or the offset is negative
        // and subList throws.
        List<Map<String, Object>> selected = all.subList(offset, Math.min(offset + perPage, totalItems))
                .stream()
                .map(n -> NotificationPageMapper.toMap(n, locale, orgTheme))
                .collect(Collectors.toList());

        // Rounds up, so 25 items at 10 per page give 3 pages. perPage is expected to be above
        // zero.
        int totalPages = (int) Math.ceil((double) totalItems / perPage);
        return createPage(perPage, totalItems, page, totalPages, selected);
    }

    private static Map<String, Object> emptyPage(int perPage){
        return createPage(perPage, 0, 1, 1, Collections.emptyList());
    }

    private static Map<String, Object> createPage(int perPage, int totalItems, int page, int totalPages, List<Map<String, Object>> pageData) {
        Map<String, Object> result = new HashMap<>();
        result.put("total_items", totalItems);
        result.put("page", page);
        result.put("per_page", perPage);
        result.put("total_pages", totalPages);
        result.put("data", pageData);
        return result;
    }

    public static Map<String, Object> toMapList(List<Notification2> all, Locale locale, OrgTheme orgTheme){
        if(all == null || all.isEmpty())
            return emptyData();

        int totalItems = all.size();

        List<Map<String, Object>> selected = all.stream()
                .map(n -> NotificationPageMapper.toMap(n, locale, orgTheme))
                .collect(Collectors.toList());

        return wrapData(selected);
    }


    private static Map<String, Object> emptyData() {
        return wrapData(Collections.emptyList());
    }

    private static Map<String, Object> wrapData(List<Map<String, Object>> list) {
        Map<String, Object> result = new HashMap<>();
        result.put("data", list);
        return result;
    }

    public static Map<String, Object> toMap(Notification2 formField, Locale locale, OrgTheme orgTheme) {
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", formField.getId());
        notification.put("name", formField.getTypeName());
        // The preview holds the StringBuilder that renderBody returns.
        notification.put("preview", formField.renderBody(locale, orgTheme));

        // The action entry exists only when getDetails returns a value.
        formField.getDetails().map(d -> d.toMap(locale, orgTheme))
                .ifPresent(d -> notification.put("action", d));

        notification.put("is_action_required", formField.isActionable());
        notification.put("is_read", formField.isEnabled());
        notification.put("is_archived", formField.isDisplayed());
        notification.put("is_resolved", formField.isRecurring());
        notification.put("created", formField.getCreatedAt().toString());
        // archived_at appears only when getDisplayedAt has a value.
        formField.getDisplayedAt().ifPresent(d -> notification.put("archived_at", d.toString()));

        // The allow and warning flags are taken from the notification's own predicates, not
        // computed from the entries above.
        notification.put("allow_archive", formField.isNotDisplayed());
        notification.put("allow_mark_as_read", formField.isNotActionable());
        notification.put("mark_as_warning", formField.isActionableAndNonRecurring());
        return notification;
    }

}
