/*
 * Classifies workflow portfolio status IDs. Fixed ID arrays define the status groups. Static
 * predicates test an ID against a group, either by linear scan or by direct comparison.
 * describeStatus turns an ID into a readable label, and toStatusGroup folds any ID into one of
 * five group codes. The static members never touch the database; the instance side only supplies
 * the business-object factory for WorkflPfStatus rows.
 */
package seltato;

import welroren.workflow.bo.WorkflPfStatus;

public class WorkflPfStatusDao extends BusinessLogic<WorkflPfStatus> {

    /**
     * These are stored as Long but looked up with an int: containsLongId compares each element's
     * intValue, so these arrays must hold no null element.
     */
    public static final Long[] revokedStatusIds = new Long[]{52L, 53L};
    public static final Long[] activeStatusIds = new Long[] {2L, 6L, 7L};
    /**
     * Holds the same IDs as activeStatusIds plus 24, which describeStatus labels as waiting for
     * virus scan.
     */
    public static final Long[] waitingStatusIds = new Long[] {2L, 6L, 7L, 24L};
    /**
     * Exactly the union of finishedStatusIds and failedStatusIds (14 IDs). A change to either of
     * those must be mirrored here, because isTerminated, isTerminalStatus, isFinishedOrCanceled
     * and toStatusGroup read only this array.
     */
    public static final Long[] terminatedStatusIds = new Long[] {3L, 11L, 5L, 4L, 33L,
            19L, 8L, 42L, 9L, 46L, 41L, 25L, 52L, 53L};
    public static final Long[] finishedStatusIds = new Long[] {3L, 11L, 42L};
    public static final Long[] failedStatusIds = new Long[] {5L, 4L, 33L, 19L, 8L, 9L, 46L, 41L, 25L, 52L, 53L};
    /**
     * The plain int arrays are searched with containsId, while the Long arrays above go through
     * containsLongId.
     */
    public static final int[] signedStatusIds = new int[] {20, 21, 23, 30, 42};
    public static final int[] stepChangeStatusIds = new int[]{28, 22, 29, 12, 14,13, 37, 38, 39, 40, 35, 36};
    public static final int[] visibleStatusIds   = new int[] {6, 3, 11, 4, 33, 19, 20, 21, 23, 30};

    /**
     * Maps an ID to a label with the ID appended in parentheses, for example 7 gives "locked (7)".
     * IDs without a case, such as 32, 44 or 50, fall to the default, giving "unknown status (32)".
     * The IDs 10, 43 and 47 all read "approval".
     */
    public static String describeStatus(int statusId) {
        return switch (statusId) {
            case 1 -> "created (" + statusId + ")";
            case 2 -> "started (" + statusId + ")";
            case 3 -> "finished (" + statusId + ")";
            case 4 -> "denied/rejected (" + statusId + ")";
            case 5 -> "error (" + statusId + ")";
            case 6 -> "pending (" + statusId + ")";
            case 7 -> "locked (" + statusId + ")";
            case 8 -> "deleted (" + statusId + ")";
            case 9 -> "workflow deleted (" + statusId + ")";
            case 10 -> "approval (" + statusId + ")";
            case 11 -> "finished externally / analog (" + statusId + ")";
            case 12 -> "signer added (" + statusId + ")";
            case 13 -> "signer updated (" + statusId + ")";
            case 14 -> "signer deleted (" + statusId + ")";
            case 15 -> "ext sigs accepted (" + statusId + ")";
            case 16 -> "ext sigs rejected (" + statusId + ")";
            case 17 -> "ext delegate accepted (" + statusId + ")";
            case 18 -> "ext delegate rejected (" + statusId + ")";
            case 19 -> "canceled (" + statusId + ")";
            case 20 -> "signed (" + statusId + ")";
            case 21 -> "view+check (" + statusId + ")";
            case 22 -> "step deleted (" + statusId + ")";
            case 23 -> "timestamped (" + statusId + ")";
            case 24 -> "waiting for virus scan (" + statusId + ")";
            case 25 -> "documents deleted by virus scanner (" + statusId + ")";
            case 26 -> "signer delegated (" + statusId + ")";
            case 27 -> "placeholder set (" + statusId + ")";
            case 28 -> "step updated (" + statusId + ")";
            case 29 -> "step added (" + statusId + ")";
            case 30 -> "filled form (" + statusId + ")";
            case 31 -> "documents uploaded (" + statusId + ")";
            case 33 -> "invalidated (" + statusId + ")";
            case 34 -> "form changed (" + statusId + ")";
            case 35 -> "document added (" + statusId + ")";
            case 36 -> "document removed (" + statusId + ")";
            case 37 -> "sigpos added (" + statusId + ")";
            case 38 -> "sigpos modified (" + statusId + ")";
            case 39 -> "sigpos removed (" + statusId + ")";
            case 40 -> "wf managers modified (" + statusId + ")";
            case 41 -> "workflow deleted from database (" + statusId + ")";
            case 42 -> "portfolio sealed (" + statusId + ")";
            case 43 -> "approval (" + statusId + ")";
            case 45 -> "refused by signer (" + statusId + ")";
            case 46 -> "resubmitted after refusal (" + statusId + ")";
            case 47 -> "approval (" + statusId + ")";
            case 48 -> "invalidation approved (" + statusId + ")";
            case 49 -> "invalidation denied (" + statusId + ")";
            case 51 -> "portfolio initializing (" + statusId + ")";
            case 52 -> "temporarily revoked (" + statusId + ")";
            case 53 -> "permanently revoked (" + statusId + ")";
            default -> "unknown status (" + statusId + ")";
        };
    }

    /**
     * True for 8, 9 and 41, the three deletion labels in describeStatus; each of them is also in
     * failedStatusIds. A null argument throws NullPointerException when it is unboxed for the
     * first comparison.
     */
    public static boolean isDeletedStatus(Integer statusId) {
        return statusId == 8 || statusId == 9 || statusId == 41;
    }

    public static boolean isTerminated(int workflPfStatusId) {
        return containsLongId(terminatedStatusIds, workflPfStatusId);
    }

    public static boolean isFinished(int workflPfStatusId) {
        return containsLongId(finishedStatusIds, workflPfStatusId);
    }

    /**
     * Reads the same array as isTerminated, so the two always agree.
     */
    public static boolean isTerminalStatus(int statusId) {
        return containsLongId(terminatedStatusIds, statusId);
    }

    public static boolean isRevoked(int statusId) {
        return containsLongId(revokedStatusIds, statusId);
    }

    public static boolean isFailed(int statusId) {
        return containsLongId(failedStatusIds, statusId);
    }

    /**
     * Uses direct comparison rather than an array. 44 has no label in describeStatus and reads as
     * unknown status.
     */
    public static boolean isApprovalRelated(int statusId) {
        return statusId == 45 || statusId == 10 || statusId == 43 || statusId == 44 || statusId == 47;
    }

    public static boolean isCreatedOrStarted(int statusId) {
        return statusId == 1 || statusId == 2;
    }

    public static boolean isSigned(int statusId) {
        return containsId(signedStatusIds, statusId);
    }

    public static boolean isStepChange(int statusId) {
        return containsId(stepChangeStatusIds, statusId);
    }

    /**
     * True for created (1), pending (6), locked (7) and the two invalidation outcomes 48 and 49.
     */
    public static boolean isActionable(int statusId) {
        return statusId == 6 || statusId == 1 || statusId == 7 || statusId == 48 || statusId == 49;
    }

    /** Whether the portfolio has reached an end: finished, canceled, failed or deleted. */
    public static boolean isFinishedOrCanceled(int statusId) {
        // Delegates to the terminated list, so the revoked IDs 52 and 53 count here as well.
        return isTerminated(statusId);
    }

    /** Same as {@link #isActionable(int)}. */
    public static boolean isProcessable(int statusId) {
        return isActionable(statusId);
    }

    private static boolean containsId(int[] ids, int id) {
        for(int currentId : ids) {
            if(currentId == id) { return true; }
        }
        return false;
    }

    /**
     * Linear scan over a short array. intValue narrows each Long before comparing, which is exact
     * for the small IDs held in these arrays.
     */
    private static boolean containsLongId(Long[] ids, int id) {
        for(Long currentId : ids) {
            if(currentId.intValue() == id) { return true; }
        }
        return false;
    }

    /**
     * Terminal IDs are checked first and yield 3. Otherwise 1, 7 and 24 map to themselves, and
     * every other ID, including started (2) and signed (20), yields 6. For example, 53 gives 3 and
     * 21 gives 6.
     */
    public static int toStatusGroup(int statusId) {
        if (isTerminated(statusId)) {
            return 3;
        }
        return switch (statusId) {
            case 1 ->
                    // created
                    1;
            case 7 ->
                    // locked
                    7;
            case 24 ->
                    // virus scan
                    24;
            default ->
                    // pending
                    6;
        };
    }


    public WorkflPfStatusDao(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected WorkflPfStatus newBo() { return new WorkflPfStatus(); }
}
