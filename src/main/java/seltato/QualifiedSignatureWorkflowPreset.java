/*
 * Describes the qualified signature default preset: configurePreset turns personal signature on
 * and applies the qualified signature action type after the defaults from buildPreset.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class QualifiedSignatureWorkflowPreset extends WorkflowOperations
{
	public QualifiedSignatureWorkflowPreset()
	{
		super("QualifiedSignatureWorkflowPreset", "89000003", "", "82000002");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		preset.setPersonalSignature(true);
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.QUALIFIED_SIGNATURE);
	}
}
