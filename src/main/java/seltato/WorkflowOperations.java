/*
 * Base for workflow presets: it passes its four names through to DefaultWorkflowPreset and
 * declares that the workflow needs the template and start-workflow data processes, as an immutable
 * list.
 */
package seltato;

import java.util.List;

public abstract class WorkflowOperations extends DefaultWorkflowPreset {
	protected WorkflowOperations(String displayName, String workflowName, String workflowDescription, String workflowTag) {
		super(displayName, workflowName, workflowDescription, workflowTag);
	}

	@Override
	public List<String> getRequiredDataProcesses() {
		return CollectionUtils.immutableList(new String[] {
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow" });
	}
}
