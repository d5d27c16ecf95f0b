/*
 * Describes the timestamp default preset, applying the timestamp action type and leaving personal
 * signature as buildPreset left it.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class TimestampWorkflowPreset extends WorkflowOperations
{
	public TimestampWorkflowPreset()
	{
		super("TimestampWorkflowPreset", "89000016", "", "82000008");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.TIMESTAMP);
	}
}
