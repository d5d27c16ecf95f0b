/*
 * Stores a workflow action as an entity with no columns of its own, so only the inherited id
 * identifies it and appears in toString.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflowAction extends Entity {

   private static final long serialVersionUID = 2024_01_30_001L;

   private static final String[] attributeNames = {
   };

   @Override
   public String[] defAttributes() {
      return attributeNames;
   }

   @Override
   public String toString() {
      return "WorkflowAction ["
            + "id=" + getId()
            +"]";
   }

   /** The action is identified by its id alone. */
   public Long getActionId() {
      return getId();
   }

}
