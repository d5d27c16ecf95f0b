/*
 * Describes the remote seal default preset, applying the qualified remote electronic seal action
 * type and leaving personal signature as buildPreset left it.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class RemoteSealWorkflowPreset extends WorkflowOperations
{
	public RemoteSealWorkflowPreset()
	{
		super("RemoteSealWorkflowPreset", "89000014", "", "82000007");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.QUALIFIED_REMOTE_ELECTRONIC_SEAL);
	}
}
