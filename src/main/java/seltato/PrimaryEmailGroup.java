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
     * Base name of the default pattern file of each type (emailpattern/pattern/&lt;name&gt;_en).
     */
    public static final Map<Integer, String> fileNames = Map.ofEntries(
            Map.entry(18, "external_signer_invitation"),
            Map.entry(19, "closure_finished"),
            Map.entry(20, "closure_error"),
            Map.entry(21, "closure_rejected"),
            Map.entry(22, "external_signer_otp"),
            Map.entry(23, "signer_invitation"),
            Map.entry(24, "signer_finished"),
            Map.entry(25, "starter_finished"),
            Map.entry(26, "external_signer_finished"),
            Map.entry(27, "signer_rejected"),
            Map.entry(28, "starter_rejected"),
            Map.entry(29, "external_signer_rejected"),
            Map.entry(30, "starter_approval"),
            Map.entry(31, "signer_error"),
            Map.entry(32, "starter_error"),
            Map.entry(34, "signer_delegation"),
            Map.entry(35, "external_signer_delegation"),
            Map.entry(36, "signer_reminder"),
            Map.entry(37, "external_signer_reminder"),
            Map.entry(38, "inactive_portfolio"),
            Map.entry(39, "starter_placeholders"),
            Map.entry(40, "signer_workflow_edited"),
            Map.entry(41, "external_signer_workflow_edited"),
            Map.entry(44, "expired_portfolios_deleted"),
            Map.entry(45, "inactive_portfolios_deleted"),
            Map.entry(51, "signer_invalidated"),
            Map.entry(52, "starter_invalidated"),
            Map.entry(53, "external_signer_invalidated"),
            Map.entry(62, "starter_portfolios_deleted"),
            Map.entry(64, "starter_not_started"),
            Map.entry(69, "manager_refusal"),
            Map.entry(70, "manager_eid_mismatch"));

    public PrimaryEmailGroup(final AppContext appContext) {
        super(appContext);
    }

    @Override
    public int getGroupTypeId() {
        // The type id, key and name all come from the same SignaturePortal kind, so they cannot
        // drift apart.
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
        // decorateDocument casts the document it gets to ProcessTask, so the base document must
        // stay a ProcessTask.
        return new ProcessTask();
    }

    /**
     * Sets the step type: the workflow end for closure mails, a workflow step for all others.
     */
    @Override
    protected UserTO decorateDocument(final UserTO doc) {
        final ProcessTask task = (ProcessTask) doc;
        // The level is compared with the closure ids 19, 20 and 21. Every other level, even one
        // outside typeIds, becomes a workflow step.
        task.setStepType(closureTypeIds.contains(task.getLevel())
                ? ProcessTask.StepType.WORKFLOW_END
                : ProcessTask.StepType.WORKFLOW);
        return task;
    }

    @Override
    protected Set<Integer> getPatternTypeIds() {
        // These are the same ids as the keys of fileNames, so keep the two in step. The
        // unmodifiable set itself is returned.
        return typeIds;
    }
}
