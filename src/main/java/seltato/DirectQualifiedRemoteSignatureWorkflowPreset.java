/*
 * Supplies the direct qualified remote signature default preset, with personal signature on and
 * the qualified remote signature action type.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectQualifiedRemoteSignatureWorkflowPreset extends ActionWorkflowPresetBase {
	public DirectQualifiedRemoteSignatureWorkflowPreset() {
		super("DirectQualifiedRemoteSignatureWorkflowPreset", "70000996: 89000006", "", "82001006");
	}

	@Override
	public void configurePreset(WorkflowConf conf, WorkflowPreset preset, boolean allFlagsNull) {
		// updatePreset compares personal signature with the stored preset, so a stored preset with
		// a different value is updated at the next check.
		preset.setPersonalSignature(true);
		applyActionType(conf, preset, allFlagsNull, WorkflActionType.Type.QUALIFIED_REMOTE_SIGNATURE);
	}

	@Override
	public List<String> getRequiredDataProcesses() {
		return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
	}
}
