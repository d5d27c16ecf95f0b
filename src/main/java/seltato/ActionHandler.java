/*
 * Callback run on an ActionContext; it returns nothing and declares no checked exceptions.
 */
package seltato;

@FunctionalInterface
public interface ActionHandler {
    void handle(final ActionContext actionContext);
}
