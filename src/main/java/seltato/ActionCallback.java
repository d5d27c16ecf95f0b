package seltato;

/**
 * A single abstract method, so a lambda or method reference can serve as a button action.
 */
@FunctionalInterface
public interface ActionCallback  {

    /** Runs the action of a dialog button. */
    void onAction();
}
