/*
 * Supplies the direct remote seal default preset with the qualified remote electronic seal action
 * type; personal signature is not set here, and buildPreset does not set it either.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectRemoteSealWorkflowPreset extends ActionWorkflowPresetBase {
	public DirectRemoteSealWorkflowPreset() {
		super("DirectRemoteSealWorkflowPreset", "70000996: 89000014", "", "82001007");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.QUALIFIED_REMOTE_ELECTRONIC_SEAL);
	}

	@Override
	public List<String> getRequiredDataProcesses() {
		// A newly inserted preset is mapped only to user groups with access to this one data
		// process.
		return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
	}
}
