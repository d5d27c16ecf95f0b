/*
 * Defines a SignaturePortal user group whose constructor passes a label, two code strings and
 * twenty REST method names to the superclass as separate arguments. The names cover the user's own
 * profile, workflow templates and their documents, uploaded documents, and user and group search.
 */
package seltato;

public class SignaturePortalTemplateUserGroup extends SignaturePortalServiceTypeBase
{
	public SignaturePortalTemplateUserGroup()
    {
		// The five UploadDocument names here also appear in the workflow user group. The five
		// SPSearch names also appear in the workflow starter and workflow user groups. Renaming
		// one of these REST methods therefore needs an edit in every constructor that lists it.
		super("SignaturePortal Template User", "50012605", "50012606", "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails", "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument", "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument", "welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument", "welroren.secsignid.rest.v1.UploadDocument.getUploadDocuments", "welroren.secsignid.rest.v1.UploadDocument.getUploadDocumentDetails", "welroren.secsignid.rest.v1.UploadDocument.createUploadDocument", "welroren.secsignid.rest.v1.UploadDocument.deleteUploadDocument", "welroren.secsignid.rest.v1.UploadDocument.updateUploadDocument", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");
    }
}
