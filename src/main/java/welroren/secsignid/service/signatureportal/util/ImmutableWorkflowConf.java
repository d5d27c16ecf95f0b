/*
 * Produces a WorkflowConf copy that can later be checked for direct changes. immutableCopy copies
 * a config into a new instance, then computePropertyHashes records the hash of each getter's value
 * in getter-name order. verifyPropertyHashes later calls the same getters in the same order and
 * throws an ErrorCodeException when any hash differs from the stored one. The sorted getter list
 * is cached in a static field and shared by all instances.
 */
package welroren.secsignid.service.signatureportal.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import seltato.BusinessLogic;
import seltato.ErrorCodeException;
import seltato.Logger;

import welroren.workflow.bo.WorkflowConf;

public class ImmutableWorkflowConf extends WorkflowConf {

  private static final long serialVersionUID = -9040307177758039027L;

  /**
   * Getters with these names are never hashed or verified.
   */
  private static final Set<String> excludedMethodNames = new HashSet<>(Arrays.asList("getHash", "getAttributesIncludingIDAsArray",
      "getKeyAttributeList", "getExposedMethodNames"));
  private static List<Method> cachedSortedMethods = null;

  /**
   * One hash per getter of getSortedMethods, in that order, so index i belongs to the i-th sorted
   * method.
   */
  private List<Integer> propertyHashes = new ArrayList<>();

  private static List<Method> getSortedMethods(@NotNull ImmutableWorkflowConf immutableWorkflowConf) {
    // The list is built on the first call from the getters of whichever instance is passed then,
    // and reused for every later call. Sorting by name keeps the order the same between computing
    // and verifying.
    if (cachedSortedMethods == null) {
      cachedSortedMethods = BusinessLogic.getGetters(immutableWorkflowConf).values().stream()
          .filter(m -> !(excludedMethodNames.contains(m.getName())))
          .sorted((m1, m2) -> m1.getName().compareTo(m2.getName()))
          .collect(Collectors.toList());
    }
    return cachedSortedMethods;
  }

  public static void verifyPropertyHashes(@NotNull ImmutableWorkflowConf immutableWorkflowConf) throws ErrorCodeException {
    int i = 0;
    for (Method method : getSortedMethods(immutableWorkflowConf)) {
      try {
        Object val = method.invoke(immutableWorkflowConf);
        // A null value counts as hash 0, the same rule computePropertyHashes uses.
        int valHash = (val == null) ? 0 : val.hashCode();

        // Example: the third getter in sorted order is compared with propertyHashes.get(2). This
        // relies on one stored hash per method in the same order.
        if (valHash != immutableWorkflowConf.propertyHashes.get(i)) {
          throw new ErrorCodeException("The workflow config of org '" + immutableWorkflowConf.getOrgId()
              + "' was altered directly. Changed object was is '" + method.getName() + "'.");
        }
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new ErrorCodeException("Could not get a single value of the workflow config of org '"
            + immutableWorkflowConf.getOrgId() + "': " + e.getMessage(), e);
      }
      i++;
    }
  }

  private static void computePropertyHashes(@NotNull ImmutableWorkflowConf immutableWorkflowConf) {
    Objects.requireNonNull(immutableWorkflowConf, "Cannot calculate comp(lete) hash of ImmutableWorkflowConf object. ImmutableWorkflowConf object is null.");

    List<Object> objects = new ArrayList<>();

    for (Method method : getSortedMethods(immutableWorkflowConf)) {
      try {
        Object val = method.invoke(immutableWorkflowConf);
        int propertyHash = (val == null) ? 0 : val.hashCode();
        // When a getter throws, it is only logged and no hash is added, so the hashes of all later
        // getters move down one index.
        immutableWorkflowConf.propertyHashes.add(propertyHash);
        objects.add(val);
      } catch (InvocationTargetException | IllegalAccessException e) {
        Logger.logException(e);
      }
    }
  }

  @NotNull
  public static WorkflowConf immutableCopy(@NotNull WorkflowConf workflowConf) {
    ImmutableWorkflowConf immutableWorkflowConf = BusinessLogic.copyAll(workflowConf, new ImmutableWorkflowConf());
    // Hashes are taken only after copying, so they reflect the copied values.
    computePropertyHashes(immutableWorkflowConf);

    return immutableWorkflowConf;
  }
}
