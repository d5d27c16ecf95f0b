/*
 * Workflow preset that sets its preset flags directly and never calls applyActionType. It also
 * declares no required data processes. Its configurePreset ignores both conf and forNewUser, so
 * new and existing users get the same preset.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdhocSignatureWorkflowPreset
  extends WorkflowOperations
{
  public AdhocSignatureWorkflowPreset()
  {
    super("AdhocSignatureWorkflowPreset", "70004745", "70004746", "70004745");
  }
  
  @Override
  public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean forNewUser)
  {
    // Every flag set here becomes TRUE. Flags A, B, C, D, E and Y are not touched and keep
    // whatever value the preset already held.
    preset.setFlagG(Boolean.TRUE);
    preset.setFlagN(Boolean.TRUE);
    preset.setFlagH(Boolean.TRUE);
    preset.setFlagI(Boolean.TRUE);
    preset.setFlagJ(Boolean.TRUE);
    preset.setFlagK(Boolean.TRUE);
    preset.setFlagL(Boolean.TRUE);
    preset.setFlagM(Boolean.TRUE);
    preset.setFlagX(Boolean.TRUE);
    preset.setDeprecatedFlag(Boolean.TRUE);
    preset.setFlagF(Boolean.TRUE);
    preset.setFlagO(Boolean.TRUE);
    preset.setFlagP(Boolean.TRUE);
    preset.setFlagQ(Boolean.TRUE);
    preset.setFlagR(Boolean.TRUE);
    preset.setFlagS(Boolean.TRUE);
    preset.setFlagT(Boolean.TRUE);
    preset.setFlagU(Boolean.TRUE);
    preset.setFlagV(Boolean.TRUE);
    preset.setFlagW(Boolean.TRUE);
    preset.setFlagZ(Boolean.TRUE);
  }
  
  @Override
  public List<String> getRequiredDataProcesses()
  {
    // An immutable empty list, so this preset adds no data-process requirement, and callers cannot
    // add entries to it.
    return Collections.emptyList();
  }
}
