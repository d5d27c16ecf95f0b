package seltato;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The default email group of the signature portal (group type 3): the patterns of the workflow
 * mails. Its patterns render as {@link ProcessTask}, so the template builder can read the step
 * type of a workflow mail.
 */
public class PrimaryEmailGroup extends DefaultEmailGroup {

    /**
     * The workflow mail types: signer, external signer, starter, manager and closure mails, the
     * signer mail OTP and the deletion notices of expired and inactive portfolios.
     */
    public static final Set<Integer> typeIds = Collections.unmodifiableSet(CollectionUtils.newSet(new Integer[]{
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 34, 35, 36, 37, 38, 39, 40, 41,
            44, 45, 51, 52, 53, 62, 64, 69, 70}));

    /**
     * Closure mails: they end the workflow, so their step is the workflow end.
     */
    private static final Set<Integer> closureTypeIds = Collections.unmodifiableSet(CollectionUtils.newSet(new Integer[]{19, 20, 21}));

    /**
     * Base name of the default pattern file of each type. No default pattern files ship with the
     * program, so no type has one and loading a default pattern is refused.
     */
    public static final Map<Integer, String> fileNames = Collections.emptyMap();

    public PrimaryEmailGroup(final AppContext appContext) {
        super(appContext);
    }

    @Override
    public int getGroupTypeId() {
        return EMailGroupTypeService.EMailGroupTypeKind.SignaturePortal.getCode();
    }

    @Override
    protected String getGroupKey() {
        return EMailGroupTypeService.EMailGroupTypeKind.SignaturePortal.name();
    }

    @Override
    protected String getGroupName() {
        return EMailGroupTypeService.EMailGroupTypeKind.SignaturePortal.name();
    }

    @Override
    protected UserTO getBaseDocument() {
        return new ProcessTask();
    }

    /**
     * Sets the step type: the workflow end for closure mails, a workflow step for all others.
     */
    @Override
    protected UserTO decorateDocument(final UserTO doc) {
        final ProcessTask task = (ProcessTask) doc;
        task.setStepType(closureTypeIds.contains(task.getLevel())
                ? ProcessTask.StepType.WORKFLOW_END
                : ProcessTask.StepType.WORKFLOW);
        return task;
    }

    @Override
    protected Set<Integer> getPatternTypeIds() {
        return typeIds;
    }
}
