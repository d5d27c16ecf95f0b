/*
 * Serves the details of one workflow portfolio, whose id is the first path parameter. Only request
 * types 1 and 2 are accepted, and type 2 also needs a Download or DownloadProtocol parameter. Once
 * the portfolio has been loaded and its permission checked, read-only sessions and download
 * requests receive a file download. Every other request receives a step summary, extended with the
 * first signer's data and an identity comparison. That comparison uses the signer's remote
 * signature provider account.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowPortfolioDetails extends PortfolioWorkflowHandler {


	@Override
	@SuppressWarnings("unchecked")

	protected void fetchResponse(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {

		// Any other request type is rejected before the portfolio is loaded.
		if (this.getRequestType() != 1 && this.getRequestType() != 2) {
			throw this.createUnsupportedException();
		}
        
        // A type 2 request must ask for a download; without either parameter it is denied.
        if (this.getRequestType() == 2 && !hasAnyParam(new String[]{"Download"}) && !hasAnyParam(new String[]{"DownloadProtocol"})) {
            throw this.accessDeniedException();
		}
		Long portfolioId = this.getLongParam(0);
		// A missing id is treated as access denied rather than not found.
		if (portfolioId == null) {
            throw this.accessDeniedException();
		}

		// load portfolio data from DB
		String path = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails";
		WorkflowPortfolioService portfolioService = SecPkiSessionRegistry.getInstance().getPortfolioService();
		WorkflPortfolioStepService stepService = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService();
		WorkflPortfolio portfolio = portfolioService.loadPortfolio(portfolioId,false);
		// The permission check runs before either branch, so neither a download nor a summary is
		// built for a caller who fails it.
		this.checkPortfolioPermission(portfolio, null, path, true, true, appContext, connection);
        
		// Read-only sessions always get the download, even without a download parameter; any
		// failure is rethrown with the original message included.
		if (isReadOnly() || hasAnyParam(new String[]{"Download"}) || hasAnyParam(new String[]{"DownloadProtocol"})) {
			try {
				this.result = buildPortfolioDownload(portfolio, null, appContext,connection, Boolean.TRUE);
			} catch(ErrorCodeException | SQLException | StatusException error){
				throw wrapError("Cannot create workflow portfolio download: "+error.getMessage(), error);
			}		
		} else {
			// isSeal is true only for status 3 with action 20 or 3; for example, status 3 with
			// action 5 gives false.
			boolean isSeal = (portfolio.getStatus().intValue()==3 && portfolio.getAction().intValue()==20)
					|| (portfolio.getStatus().intValue()==3 && portfolio.getAction().intValue()==3);

			// identity check for the first signer of the current step
			Map<String, Object> data = portfolioService.getStepSummary(portfolioId,null);
			// The step used is the first one returned for the portfolio; a portfolio without steps
			// is an error.
			WorkflPfStep step = CollectionUtils.first(stepService.listPortfolioSteps(portfolio.getId()));
			if (step==null){
				throw new ErrorCodeException("Portfolio with ID '"+portfolioId+"' does not have any steps.");
			}
			List<WflPfStepSigner> signers = stepService.listSignersByIds(step.getId(),portfolioId);
			if (CollectionUtils.isNullOrEmpty(signers)) {
				throw new ErrorCodeException("Workflow portfolio step " + step + " of portfolio with ID '" + portfolioId + "' does not have any signer.");
			}
			// Only the first signer of that step is compared; any further signers are ignored.
			WflPfStepSigner signer = signers.get(0);
			Map<String, Object> signerData = BusinessLogic.boToMap(signer);
			// The birth date placed in the signer map is replaced by its ISO-formatted string.
			signerData.put("signerbirthdate", DateUtils.formatIsoDate(signer.getSignerBirthDate()));
			data.put("signerdata", signerData);
			RemSigProvAccnt providerAccount = null;
			// A provider account is looked up only for remote action types: by name for external
			// signers, by user id for user signers, and within the session's organisation in both
			// cases. A signer of neither kind is only logged and leaves accounts null.
			if (WorkflowActionTypeDao.isRemoteType(new WflActionOptionRepository(appContext, null).getActionTypeId(step.getWorkflowActionId(), connection).intValue())) {
				List<RemSigProvAccnt> accounts = null;
				if (SignerType.isExternalSigner(signer)) {
					accounts = ServiceLocator.get(RemSigProvAccntManager.class).findAccountsByExternalUser(signer.getSignerName(), this.getSessionOrgId(), connection);
				} else if (SignerType.isUserSigner(signer)) {
					accounts = ServiceLocator.get(RemSigProvAccntManager.class).findAccountsForUser(signer.getUserIdId(), this.getSessionOrgId(), connection);
				} else {
					Logger.logVerbose("Workflow portfolio step signer in workflow portfolio step " + step + " of portfolio with ID '" + portfolioId + "' is neither a user nor external user and does not have any ident data.");
				}
				providerAccount = CollectionUtils.first(accounts);
			}

			// add identity check-data
			if (providerAccount == null) {
				// Without a provider account, identdata is null and both flags are false.
				data.put("identdata", null);
				data.put("identdatamatch", Boolean.FALSE);
				data.put("identsuccessful", Boolean.FALSE);
			} else {
				data.put("identdata", RemSigProvAccntManager.accountToDateOfBirthMap(providerAccount));
				// Whether the comparison is case-sensitive comes from the organisation's workflow
				// settings.
				data.put("identdatamatch", matchesSigner(signer, providerAccount, getUserSettings(this.getSessionOrgId(), appContext, connection).isCaseSensitive()));
				// identsuccessful reflects the seal status only; it does not depend on
				// identdatamatch.
				data.put("identsuccessful", isSeal);
			}
			this.result = data;
		}
	}


	/**
	 * The portfolio's documents, signatures and, with the DownloadProtocol option, its protocol, as
	 * one download ("download-portfolio"): one file as it is, several as a zip archive.
	 */
	private final Map<String, Object> buildPortfolioDownload(WorkflPortfolio portfolio, WflPfStepSigner signer,
			AppContext appContext, Connection connection, Boolean isDownload) throws ErrorCodeException, SQLException, StatusException {
		DocumentSelection selection = new DocumentSelection();
		selection.setIncludeDocuments(true);
		selection.setIncludeSignatures(true);
		// Documents and signatures are always included; the protocol is added only when
		// DownloadProtocol is present.
		selection.setIncludeProtocol(hasAnyParam(new String[]{"DownloadProtocol"}));
		PortfolioDownload download = PortfolioZipBuilder.createZipFromPortfolioWithOptions(portfolio.getId(), null, signer,
				selection, true, true, new HashSet<>(), Boolean.TRUE.equals(isDownload), true, false, appContext, connection);
		// A null result from the zip builder becomes a 404 error.
		if (download == null) {
			throw new ErrorCodeException("Portfolio with ID '" + portfolio.getId() + "' has no documents to download.", 404);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("download-portfolio", download);
		return result;
	}

	/** The workflow settings of the organisation, which say how identity data is compared. */
	private final WorkflowConf getUserSettings(Long orgId, AppContext appContext, Connection connection) throws ErrorCodeException {
		// Delegates to the inherited workflow configuration lookup for the given organisation.
		return getWorkflowConf(orgId, appContext, connection);
	}

	/**
	 * Compares only the fields the signer has set, so a null signer field is skipped and any
	 * single mismatch returns false. In case-insensitive mode, for example, a signer with only
	 * last name "Doe" matches an account whose last name is "doe". checkCase picks Objects.equals;
	 * otherwise equalsIgnoreCase is used.
	 */
	private final boolean matchesSigner(WflPfStepSigner signer, RemSigProvAccnt providerDate, boolean checkCase) {
		BiFunction<String, String, Boolean> compare = checkCase ? Objects::equals : StringUtils::equalsIgnoreCase;
		if (signer.getSignerTitle() != null && !compare.apply(signer.getSignerTitle(), providerDate.getTitle())) {
			return false;
		}
		if (signer.getSignerFirstName() != null && !compare.apply(signer.getSignerFirstName(), providerDate.getFirstName())) {
			return false;
		}
		if (signer.getSignerLastName() != null && !compare.apply(signer.getSignerLastName(), providerDate.getLastName())) {
			return false;
		}
		try{
		// The provider's birth date string is parsed and compared as an instant; text that cannot
		// be parsed is logged and counted as a mismatch.
		if (signer.getSignerBirthDate() != null && !DateUtils.isSameInstant(signer.getSignerBirthDate(),DateUtils.parseDate(providerDate.getDateOfBirth()))) {
			return false;
		}
		}catch(ParseException ex){
			Logger.logException(ex);
			return false;
		}
		if (signer.getSignerBirthPlace() != null && !compare.apply(signer.getSignerBirthPlace(), providerDate.getBirthPlace())) {
			return false;
		}
		if (signer.getSignerNationality() != null && !compare.apply(signer.getSignerNationality(), providerDate.getNationality())) {
			return false;
		}
		if (signer.getSignerAddress1() != null && !compare.apply(signer.getSignerAddress1(), providerDate.getAddress1())) {
			return false;
		}
		if (signer.getSignerAddress2() != null && !compare.apply(signer.getSignerAddress2(), providerDate.getAddress2())) {
			return false;
		}
		if (signer.getSignerCity() != null && !compare.apply(signer.getSignerCity(), providerDate.getCity())) {
			return false;
		}
		if (signer.getSignerZipCode() != null && !compare.apply(signer.getSignerZipCode(), providerDate.getZipCode())) {
			return false;
		}
		if (signer.getSignerState() != null && !compare.apply(signer.getSignerState(), providerDate.getState())) {
			return false;
		}
		// Reached only when every set field matched, so a signer with no fields set matches any
		// account.
		return true;
	}
}
