/*
 * User group holding the widest list of signature-portal endpoint names among these groups. It
 * becomes applicable either through the base portal-enabled check or through the signature-portal
 * addon flag. When the addon flag is set, getPins supplies one pin for an addon account. Otherwise
 * it supplies no pin. Both overrides read the same addon flag, so switching it changes
 * applicability and the pin together.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class SignaturePortalApi
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalApi()
  {
    // The endpoint names cover templates, workflows, portfolios, workflow steps, documents,
    // metadata, signature positions, archives, signature images and search. One name deletes
    // remote signature accounts, and the last two start and fetch a portal workflow through an
    // application-server class. createTypes in the base class does not build this class, so
    // findByEndpoint never returns it, even for names it shares with other groups.
    super("SignaturePortalApi", "50012581", "50012582", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioProcessResults", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument", "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage", "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage", "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups", "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress", "welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow", "welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    // The || makes the addon flag enough on its own: for example, portal disabled and addon
    // enabled gives true, while both off gives false.
    return (super.isApplicable(ctx)) || (ctx.getConfig().isSignaturePortalAddon());
  }
  
  /**
   * Returns at most one pin, driven by the same addon flag as isApplicable. If the portal is
   * enabled but the addon is not, the group applies yet gets no pin.
   */
  @Override
  protected List<Pin> getPins(AppContext ctx)
  {
    if (ctx.getConfig().isSignaturePortalAddon())
    {
      // Only the account name and password are set on this new pin; no other field is assigned
      // here.
      Pin pin = new Pin();
      pin.setExtAccountName("SIGNATURE_PORTAL_ADDON");
      pin.setPassword("<SIGNATURE_PORTAL_ADDON_PASSWORD>");
      // CollectionUtils.newList wraps the single pin into the returned list.
      return CollectionUtils.newList(new Pin[] { pin });
    }
    // An immutable empty list, so callers must not try to add pins to it.
    return Collections.emptyList();
  }
}
