/*
 * Bulk-signature preset that first sets flags W, A, Y and Z. It then calls nullFlags for new users
 * or resetFlags for existing ones, and sets flag B only when the config allows.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class BulkSignatureWorkflowPreset
  extends WorkflowOperations
{
  public BulkSignatureWorkflowPreset()
  {
    super("BulkSignatureWorkflowPreset", "89000024", "", "82001012");
  }
  
  @Override
  public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean forNewUser)
  {
    Long actionTypeId = WorkflActionType.Type.BULK_SIGNATURE.getValue();
    preset.setFlagW(Boolean.TRUE);
    preset.setFlagA(Boolean.FALSE);
    preset.setFlagY(Boolean.TRUE);
    preset.setFlagZ(Boolean.TRUE);
    if (forNewUser)
    {
      nullFlags(preset);
      // Cleared after nullFlags, so a new user always ends with flag W null even though it was set
      // TRUE above.
      preset.setFlagW(null);
    }
    else
    {
      resetFlags(preset);
    }
    // Flag B is set only for an existing user whose conf enables the bulk action type. intValue
    // narrows the Long id for that check.
    if ((!forNewUser) && (conf.isActionTypeEnabled(actionTypeId.intValue()))) {
      preset.setFlagB(Boolean.TRUE);
    }
  }
}
