package seltato;

/**
 * Pairs a sign request queue with a done flag that, once set, is never cleared.
 */
class StatefulHolder {
    private SignRequestQueue signUnit;
    private boolean done;
    /** How often the queue was put back because it could not be finished yet. */
    private int requeueCount;

    protected StatefulHolder(SignRequestQueue inUnit) {
        this.signUnit = inUnit;
    }

    protected SignRequestQueue getSignUnit() {
        return this.signUnit;
    }

    protected void markDone() {
        this.done = true;
    }

    /**
     * Records that the queue is put back into the waiting list unfinished.
     */
    protected void markRequeued() {
        this.requeueCount++;
    }

    protected int getRequeueCount() {
        return this.requeueCount;
    }

    protected boolean isDone() {
        return this.done;
    }
}
