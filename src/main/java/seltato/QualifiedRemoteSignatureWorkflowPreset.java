/*
 * Describes the qualified remote signature default preset: configurePreset marks it as a personal
 * signature and applies the qualified remote signature action type on top of the defaults from
 * buildPreset.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class QualifiedRemoteSignatureWorkflowPreset extends WorkflowOperations
{
	public QualifiedRemoteSignatureWorkflowPreset()
	{
		super("QualifiedRemoteSignatureWorkflowPreset", "89000006", "", "82000006");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		preset.setPersonalSignature(true);
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.QUALIFIED_REMOTE_SIGNATURE);
	}
}
