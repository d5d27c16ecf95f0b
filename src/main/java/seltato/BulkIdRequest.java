package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A change of a set of assignments given by ids: the ids that are to be assigned out of all ids
 * that could be. The ids to add are the chosen ones; the ids to delete are the others of all ids.
 */
public class BulkIdRequest {

  private Integer[] ids;
  private Integer[] allIds;

  /**
   * @param ids the ids that are to be assigned
   */
  public void setIds(Integer[] ids) {
    this.ids = ids;
  }

  /**
   * @param allIds all ids that could be assigned; those not in the chosen ids are removed
   */
  public void setAllIds(Integer[] allIds) {
    this.allIds = allIds;
  }

  /**
   * @return the chosen ids, or null when none were given
   */
  public Integer[] getIdsToAdd() {
    // The array is returned as it was given, with no copy.
    return ids;
  }

  /**
   * @return the ids of all ids that were not chosen, or null when all ids were not given
   */
  public Integer[] getIdsToDelete() {
    if (allIds == null) {
      return null;
    }
    // Null chosen ids count as none chosen, so every id in allIds is deleted.
    Set<Integer> chosen = ids == null ? new HashSet<>() : new HashSet<>(Arrays.asList(ids));
    List<Integer> toDelete = new ArrayList<>();
    for (Integer id : allIds) {
      // Null entries are skipped. An id listed twice in allIds is returned twice.
      if (id != null && !chosen.contains(id)) {
        toDelete.add(id);
      }
    }
    return toDelete.toArray(new Integer[0]);
  }
}
