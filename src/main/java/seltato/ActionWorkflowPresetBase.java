/*
 * Abstract workflow preset whose applyActionType runs the inherited action-type setup first and
 * then sets flag D to TRUE.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public abstract class ActionWorkflowPresetBase
  extends DefaultWorkflowPreset
{
  protected ActionWorkflowPresetBase(String translationKey, String codeWithDigps, String codeWithoutDigps, String entryPoint)
  {
    super(translationKey, codeWithDigps, codeWithoutDigps, entryPoint);
  }
  
  @Override
  protected void applyActionType(WorkflowConf conf, WorkflowPreset preset, boolean forNewUser, WorkflActionType.Type actionType)
  {
    super.applyActionType(conf, preset, forNewUser, actionType);
    
    // Set after the super call, so any value the inherited logic gave flag D is replaced and it
    // always ends TRUE.
    preset.setFlagD(Boolean.TRUE);
  }
}
