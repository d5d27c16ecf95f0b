/*
 * Supplies the direct verification default preset, applying the view-and-check action type without
 * setting personal signature.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectSignatureVerificationWorkflowPreset extends ActionWorkflowPresetBase {
	public DirectSignatureVerificationWorkflowPreset() {
		super("DirectSignatureVerificationWorkflowPreset", "70001027: 89000023", "", "82000009");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.VIEW_AND_CHECK);
	}

	@Override
	public List<String> getRequiredDataProcesses() {
		// A newly inserted preset is mapped only to user groups that have access to this single
		// data process, resolved by its dotted name.
		return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
	}
}
