/*
 * Defines a SignaturePortal user group for starting workflows. Its ten REST method names start and
 * edit workflows, list unstarted workflows, portfolios and portfolio workflow steps, and search
 * users and groups.
 */
package seltato;

public class SignaturePortalWorkflowStarterGroup extends SignaturePortalServiceTypeBase
{
	public SignaturePortalWorkflowStarterGroup()
    {
		// Unlike the workflow user group, this list has no create, update or delete workflow
		// names, only start and edit.
		super("SignaturePortal Workflow Starter", "70004532", "70004533", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");
    }
}
