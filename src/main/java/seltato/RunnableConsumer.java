/*
 * Functional interface that narrows Consumer to Runnable values and adds no methods.
 */
package seltato;

import java.util.function.Consumer;

@FunctionalInterface
public interface RunnableConsumer extends Consumer<Runnable> {

}
