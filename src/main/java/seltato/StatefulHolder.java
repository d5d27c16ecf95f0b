package seltato;

/**
 * Pairs a sign request queue with a done flag that, once set, is never cleared.
 */
class StatefulHolder {
    private SignRequestQueue signUnit;
    private boolean done;

    protected StatefulHolder(SignRequestQueue inUnit) {
        this.signUnit = inUnit;
    }

    protected SignRequestQueue getSignUnit() {
        return this.signUnit;
    }

    protected void markDone() {
        this.done = true;
    }

    protected boolean isDone() {
        return this.done;
    }
}
