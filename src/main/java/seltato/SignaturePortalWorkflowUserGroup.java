/*
 * Defines a SignaturePortal workflow user group whose constructor passes a label, two code strings
 * and twenty-four REST method names to the superclass. The names cover using templates, creating,
 * reading, updating and deleting workflows and their portfolio documents, handling uploaded
 * documents, and searching users and groups.
 */
package seltato;

public class SignaturePortalWorkflowUserGroup extends SignaturePortalServiceTypeBase
{
	public SignaturePortalWorkflowUserGroup()
    {
		// This list repeats startWorkflow and editWorkflow from the workflow starter group and the
		// two template read methods from the template user group. It lists none of the template
		// create, update or delete methods. Any change to a shared name should be mirrored in each
		// constructor that lists it.
		super("SignaturePortal Workflow User", "50012603", "50012604", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument", "welroren.secsignid.rest.v1.UploadDocument.getUploadDocuments", "welroren.secsignid.rest.v1.UploadDocument.getUploadDocumentDetails", "welroren.secsignid.rest.v1.UploadDocument.createUploadDocument", "welroren.secsignid.rest.v1.UploadDocument.deleteUploadDocument", "welroren.secsignid.rest.v1.UploadDocument.updateUploadDocument", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");
    }
}
