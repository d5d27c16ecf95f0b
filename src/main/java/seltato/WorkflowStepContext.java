/*
 * Mutable holder for one workflow step's state: portfolio, step, position, label, document count
 * and session id, set and read through plain accessors. fetchActionTypeId is the only method that
 * does work. It asks the WflActionOptionRepository for the action type ids of the step's workflow
 * action on the given connection and returns the first one as an Integer.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class WorkflowStepContext {
   private WorkflPortfolio portfolio;

   private WorkflPfStep step;

   private int position;

   private String label;
   private int documentCount;
   private String sessionId;

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public WorkflPortfolio getPortfolio() {
      return portfolio;
   }

   public void setPortfolio(WorkflPortfolio portfolio) {
      this.portfolio = portfolio;
   }

   /**
    * Returns null when no step is set. An SQLException is logged and also gives null, so callers
    * cannot tell a missing step from a failed query. The Long id is narrowed with intValue.
    */
   public Integer fetchActionTypeId(Connection connection) {
      if (step != null) {
         Long actionTypeId;
         try {
            actionTypeId = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class)
                  .getActionTypeIds(step.getWorkflowActionId(), connection).get(0);
         } catch (SQLException e) {
            Logger.logException(e, "Can't get ActionTypeId");
            return null;
         }
         return actionTypeId.intValue();
      } else {
         return null;
      }
   }

   public WorkflPfStep getStep() {
      return step;
   }

   public void setStep(WorkflPfStep step) {
      this.step = step;
   }

   public void setPosition(int position) {
      this.position = position;

   }

   public int getPosition() {
      return position;
   }

   public int getDocumentCount() {
      return documentCount;
   }

   public void setDocumentCount(int documentCount) {
      this.documentCount = documentCount;
   }

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }
}
