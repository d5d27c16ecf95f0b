/*
 * Preset for the ADVANCED_SIGNATURE action type: sets flag Z, then passes the remaining setup to
 * the inherited applyActionType.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdvancedSignatureWorkflowPreset
  extends WorkflowOperations
{
  public AdvancedSignatureWorkflowPreset()
  {
    super("AdvancedSignatureWorkflowPreset", "89000002", "", "82000001");
  }
  
  @Override
  public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean forNewUser)
  {
    preset.setFlagZ(Boolean.TRUE);
    
    // Runs after flag Z is set, so whatever applyActionType does to flag Z takes precedence.
    applyActionType(conf, preset, forNewUser, WorkflActionType.Type.ADVANCED_SIGNATURE);
  }
}
