/*
 * Preset for the ADVANCED_REMOTE_SIGNATURE action type: sets flag Z, then hands the rest of the
 * setup to the inherited applyActionType.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdvancedRemoteSignatureWorkflowPreset
  extends WorkflowOperations
{
  public AdvancedRemoteSignatureWorkflowPreset()
  {
    super("AdvancedRemoteSignatureWorkflowPreset", "89000005", "", "82000005");
  }
  
  @Override
  public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean forNewUser)
  {
    preset.setFlagZ(Boolean.TRUE);
    
    // Runs after flag Z is set, so whatever applyActionType does to flag Z takes precedence.
    applyActionType(conf, preset, forNewUser, WorkflActionType.Type.ADVANCED_REMOTE_SIGNATURE);
  }
}
