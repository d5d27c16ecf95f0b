package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * This service stores activities that should be performed at the end of a request.
 * <p>
 * These activities will be executed in an extra thread in background.
 * <p>
 * <b>Note:</b> To register an activity for post processing use
 *
 * <pre>
 * BusinessLogicRegistry.getInstance(PostProcessingQueue.class).addPostProcessingCallback(callback);
 * </pre>
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class PostProcessingQueue
{
  /** Keep post processing callbacks for the running thread. */
  private static ThreadLocal<LinkedList<Runnable>> callbacks = ThreadLocal.withInitial(LinkedList::new);

  /**
   * Runs all {@link Runnable}s in the queue in a new {@link ExecutorService} within a new thread
   * in background.
   */
  public final void runPostProcessingCallbacks()
  {
    // The list is per thread, so only callbacks registered by the calling thread run here.
    LinkedList<Runnable> runnables = callbacks.get();
    if (CollectionUtils.isNullOrEmpty((Collection) runnables))
      return;

    List<Runnable> tasks = new ArrayList<>();
    for (Runnable callback : runnables)
    {
      // A submitted task's exception would only be stored in its discarded Future. This wrapper
      // logs the failure instead, so it is not lost.
      tasks.add(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            callback.run();
          }
          catch (Exception e)
          {
            Log.logException(e, "Post processing callback failed: " + e.getMessage());
          }
        }
      });
    }

    // With a single worker, callbacks run one after another in registration order, off the calling
    // thread.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    tasks.stream().forEach(executorService::submit);
    // shutdown lets the queued tasks finish but does not wait for them. The method returns at
    // once.
    executorService.shutdown();
    tasks.clear();
    // The wrappers already hold their callbacks. Clearing keeps a reused thread from running the
    // same callbacks again on its next request.
    runnables.clear();
  }

  /**
   * Registers a queuing activity for post processing of the running thread.
   * 
   * @param runnable the callback
   */
  public final void addPostProcessingCallback(@NotNull Runnable runnable)
  {
    callbacks.get().add(Objects.requireNonNull(runnable, "Cannot add post processing callback. Callback is null."));
  }
}
