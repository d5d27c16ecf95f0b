package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Email pattern types: the recipient role a workflow mail is written for, and the placeholders a
 * pattern may use.
 */
public class PatternHelper {

    /**
     * The role of the recipients of each workflow mail type, as the workflow mail service addresses
     * them. Status mails to the starters (25, 28, 32, 52) also go to managers and observers.
     */
    private static final Map<Integer, UserTO.Role> roles = new HashMap<>();

    static {
        // Each type id must appear in only one list; a repeat would be overwritten by the later
        // loop's role.
        for (int typeId : new int[]{23, 24, 27, 31, 34, 36, 40, 51}) {
            roles.put(typeId, UserTO.Role.SIGNER);
        }
        for (int typeId : new int[]{18, 26, 29, 35, 37, 41, 53}) {
            roles.put(typeId, UserTO.Role.EXTERN_SIGNER);
        }
        for (int typeId : new int[]{25, 28, 30, 32, 38, 39, 52, 62, 64}) {
            roles.put(typeId, UserTO.Role.WORKFLOW_STARTER);
        }
        for (int typeId : new int[]{69, 70}) {
            roles.put(typeId, UserTO.Role.WORKFLOW_MANAGER);
        }
        for (int typeId : new int[]{19, 20, 21}) {
            roles.put(typeId, UserTO.Role.CLOSURE);
        }
    }

    /**
     * The role of the recipients the pattern type is written for; null for a type that is not a
     * workflow mail to a participant.
     */
    public static UserTO.Role roleFor(final int emailPatternTypeId) {
        // Returns null for any id not put in the static block.
        return roles.get(emailPatternTypeId);
    }

    /**
     * The placeholder tags a pattern of the type may use (the known tags, see
     * {@link EMailValPatternService#getPlaceholders()}), sorted; empty for a type that belongs to
     * no default email group.
     */
    public static List<String> getPatternForEmailPatternTypeId(final Integer typeId) {
        // Returns an immutable empty list here, but a new modifiable list otherwise.
        if (!PrimaryEmailGroup.typeIds.contains(typeId) && !SecondaryEmailGroup.typeIds.contains(typeId)) {
            return Collections.emptyList();
        }
        // Every type in either group gets the same tags; the type only decides whether there are
        // any at all.
        final List<String> tags = new ArrayList<>(EMailValPatternService.getPlaceholders().keySet());
        Collections.sort(tags);
        return tags;
    }

    /**
     * The placeholders a pattern of the type may use (see
     * {@link #getPatternForEmailPatternTypeId(Integer)}) as list items.
     */
    public static List<ListItem> findItems(final int emailPatternTypeId) {
        final List<ListItem> items = new ArrayList<>();
        // The int is boxed to Integer for the group lookup.
        for (String tag : getPatternForEmailPatternTypeId(emailPatternTypeId)) {
            final ListItem item = new ListItem();
            item.setKey(tag);
            items.add(item);
        }
        return items;
    }
}
