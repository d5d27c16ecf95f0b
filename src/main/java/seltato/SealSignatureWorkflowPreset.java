/*
 * Describes the seal default preset, applying the qualified electronic seal action type and
 * leaving personal signature as buildPreset left it.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class SealSignatureWorkflowPreset extends WorkflowOperations
{
	public SealSignatureWorkflowPreset()
	{
		super("SealSignatureWorkflowPreset", "89000004", "", "82000003");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.QUALIFIED_ELECTRONIC_SEAL);
	}
}
