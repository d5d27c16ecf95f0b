package seltato;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The default email group of the SecSign ID server (group type 2): account, certificate, login and
 * notification mails, the SMS patterns (56 to 58) and the push notification patterns (71, 72).
 */
public class SecondaryEmailGroup extends DefaultEmailGroup {

    public static final Set<Integer> typeIds = Collections.unmodifiableSet(CollectionUtils.newSet(new Integer[]{
            1, 2, 9, 11, 13, 14, 15, 16, 43, 47, 48, 50, 54, 55, 56, 57, 58, 59, 60, 63, 65, 66, 67, 68,
            71, 72, 73, 74}));

    /**
     * Base name of the default pattern file of each type. No default pattern files ship with the
     * program, so no type has one and loading a default pattern is refused.
     */
    public static final Map<Integer, String> fileNames = Collections.emptyMap();

    public SecondaryEmailGroup(final AppContext appContext) {
        super(appContext);
    }

    @Override
    public int getGroupTypeId() {
        return EMailGroupTypeService.EMailGroupTypeKind.SecSignID.getCode();
    }

    @Override
    protected String getGroupKey() {
        return EMailGroupTypeService.EMailGroupTypeKind.SecSignID.name();
    }

    @Override
    protected String getGroupName() {
        return EMailGroupTypeService.EMailGroupTypeKind.SecSignID.name();
    }

    @Override
    protected UserTO getBaseDocument() {
        return new UserTO();
    }

    /**
     * These patterns carry nothing beyond the stored pattern.
     */
    @Override
    protected UserTO decorateDocument(final UserTO doc) {
        return doc;
    }

    @Override
    protected Set<Integer> getPatternTypeIds() {
        return typeIds;
    }
}
