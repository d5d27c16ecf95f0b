package seltato;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Provides instances of business logic classes. Instances that are not bound to a session are cached and shared,
 * instances bound to a session are created on every call.
 */
public class BusinessLogicRegistry {

  /**
   * Gets a global instance
   *
   * @param blClass The class of the respective business logic.
   * @return An instance that can be run.
   */
  @NotNull
  public static <T extends BusinessLogic> T getInstance(Class<T> blClass) {
    // Global instances are cached and shared by every caller.
    return getOrCreate(blClass, null);
  }

  /**
   * Gets an instance bound to a specific session (thread)
   *
   * @param blClass The class of the respective business logic.
   * @return An instance that can be run.
   */
  @NotNull
  public static <T extends BusinessLogic> T getInstanceIn(Class<T> blClass, SecAppServerThread session) {
    return getOrCreate(blClass, session);
  }

  /**
   * Handles creation logic
   *
   * @param blClass     The class of the respective business logic.
   * @param session     The thread/session which the object will be bound to
   * @return the cached global instance or a new session-bound instance
   */
  @NotNull
  private static <T extends BusinessLogic> T getOrCreate(Class<T> blClass, SecAppServerThread session) {
    // Session-bound instances are never cached, so each call returns a new object. Global ones are
    // built with a null session.
    if (session != null) {
      // Bound to session - never cache these instances
      return createInstance(blClass, session);
    }

    // Not bound to a session, must be a global instance
    return (T) instances.computeIfAbsent(blClass, c -> createInstance(blClass, session));
  }

  @NotNull
  private static <T extends BusinessLogic> T createInstance(Class<T> blClass, SecAppServerThread session) {
    Constructor<T> constructor = null;
    T obj;
    try {
      // The class needs a public constructor taking (AppContext, SecAppServerThread), because
      // getConstructor sees only public constructors. Otherwise an IllegalArgumentException is
      // thrown.
      constructor = blClass.getConstructor(AppContext.class, SecAppServerThread.class);
      obj = constructor.newInstance(AppContext.getInstance(), session);
    } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
      throw new IllegalArgumentException("Cannot create BL instance of type " + blClass +
              ": " + e.getMessage(), e);
    } catch (InvocationTargetException e) {
      // The InvocationTargetException is unwrapped so the constructor's own failure becomes the
      // reported cause.
      Throwable t = e;
      if (e.getCause() != null) {
        t = e.getCause();
      }

      throw new IllegalArgumentException("Cannot create BL instance of type " + blClass +
              ": " + t.getMessage(), t);
    }

    if (obj == null) {
      throw new IllegalArgumentException("Cannot create BL instance of type " + blClass + ". Instance is null.");
    }

    return obj;
  }

  /**
   * Registers a new BL check. The check will be performed every time runCheck for the respective class is called.
   *
   * @param blClass The BL class for which the method will be called
   * @param check   A predicate performing the check on the BL objects
   */
  public static void registerCheck(@NotNull Class<? extends BusinessLogic> blClass, @NotNull Predicate<Class<? extends BusinessLogic>> check) {
    Objects.requireNonNull(blClass, "Cannot register BL check. BL class is null.");
    Objects.requireNonNull(check, "Cannot register BL check. BL predicate is null.");

    // Only one check is kept per class; registering again replaces the earlier one.
    checks.put(blClass, check);
  }

  /**
   * Runs a check registered for the given BL (if it exists)
   *
   * @param blClass The class to run the check for. Note that the check will only be registered for the exact class!
   */
  public static <T extends BusinessLogic> void runCheck(@NotNull Class<T> blClass) {
    Objects.requireNonNull(blClass, "Cannot perform BL check. BL class is null.");

    // Only the exact class is looked up, so subclasses are not covered. The predicate's boolean
    // result is discarded, so a check must throw to have any effect.
    if (checks.containsKey(blClass)) {
      checks.get(blClass).test(blClass);
    }
  }

  // Cache for session-independent BL instances
  // We have to use raw values here to allow for multiple different extensions of BusinessLogic being stored
  private static Cache<Class<? extends BusinessLogic>, BusinessLogic> instances =
          CacheManager.getInstance().getOrCreateClassIndexedCache(BusinessLogicRegistry.class, BusinessLogic.class)
                  .build();

  private static Map<Class<? extends BusinessLogic>, Predicate<Class<? extends BusinessLogic>>> checks =
          new HashMap<>();
}
