/*
 * Describes the simple signature default preset: configurePreset turns personal signature on and
 * applies the simple signature action type after the defaults from buildPreset.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class SimpleSignatureWorkflowPreset extends WorkflowOperations
{
	public SimpleSignatureWorkflowPreset()
	{
		super("SimpleSignatureWorkflowPreset", "89000001", "", "82000000");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		preset.setPersonalSignature(true);
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.SIMPLE_SIGNATURE);
	}
}
