/*
 * Serves archived copies of workflow portfolios over REST. Reads can list portfolios, return one
 * portfolio with its user and documents, stream a portfolio as a ZIP download, or collect the
 * organization's unfetched portfolios. Writes can create an archive from a workflow portfolio,
 * record a processing result, or reset a portfolio so it can be fetched again. The status update
 * and make-available calls both end by rebuilding the portfolio through loadPortfolioDetails.
 * Details, downloads and make-available go through checkPortfolioAccess, which requires the
 * archive read permission only for portfolios of other users. The fetch count on a portfolio is
 * raised by downloads, set to one by a forced status update, and reset to zero by
 * makePortfolioAvailable.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class ArchivePortfolioResource extends RestResourceBase {

	@Override
	protected Set<Integer> actionTypes() {
		return ACTION_TYPES;
	}

	@Override
	protected void execute(AppContext app, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (getParamCount() == 0) {
			resultMap = loadPortfolios(app, conn);
			// Only values that are entities are turned into data maps. The keys stay the portfolio
			// IDs as strings, set by loadPortfolios, so the response is keyed by ID in DAO order.
			resultMap.replaceAll((id, portfolio) -> portfolio instanceof Entity entity ? toDataMap(entity) : portfolio);
		} else if (getParamCount() == 1 && !hasAnyParam(new String[] { "Download" }) && !hasAnyParam(new String[] { "Unfetched" })) {
			// A single path segment without the Download or Unfetched flag is read as a portfolio
			// ID. Parse failures of the stored signatures JSON surface as internal errors.
			Long portfolioId = getParamLong(0);
			try {
				resultMap = loadPortfolioDetails(portfolioId, app, conn);
			} catch (JsonParseException ex) {
				throw createInternalError("Cannot parse signatures JSON of ArchPortfolio with ID " + portfolioId, ex);
			}
		} else if (hasAnyParam(new String[] { "Download" })) {
			// Download needs exactly two path segments, and the portfolio ID is read from the
			// second one.
			if (getParamCount() == 2) {
				Long portfolioId = getParamLong(1);
				resultMap = fetchDownload(portfolioId, app, conn);
			} else {
				throw wrongParameterCountError();
			}
		} else {
			// The archive read permission is checked before the Unfetched flag is looked at. A
			// caller without it therefore gets a permission error even when the parameters are
			// wrong.
			checkPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", app, conn);
			if (hasAnyParam(new String[] { "Unfetched" })) {
				try {
					resultMap = loadUnfetched(app, conn);
				} catch (JsonParseException ex) {
					throw createInternalError("Cannot parse signatures JSON of ArchPortfolio", ex);
				}
			} else {
				throw wrongParameterCountError();
			}
		}
	}

	@Override
	protected void update(AppContext app, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		// Creation is chosen by the presence of both request parameters, whatever the path
		// segments are. ltaorgid is read separately and passed on to signature verification.
		if (hasParameter("portfolioId") && hasParameter("fileId")) {
			checkPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive", app, conn);
			Long portfolioId = getLongValue(new String[] { "portfolioId" });
			Long createdId = createArchive(getParameter(new String[] { "fileId" }), portfolioId, getLongValue(new String[] { "ltaorgid" }), app, conn);
			// The caller receives only the new archive ID, not the portfolio details.
			resultMap.put("archivePortfolioId", createdId);
		} else if (getParamCount() == 2 && hasAnyParam(new String[] { "ProcessedStatus" })) {
			checkPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus", app, conn);
			// Both the status and make-available branches take the portfolio ID from the first
			// segment and the action flag from the second.
			Long portfolioId = getParamLong(0);
			try {
				resultMap = updateProcessedStatus(portfolioId, app, conn);
			} catch (JsonParseException ex) {
				throw createInternalError("Cannot parse signatures JSON of ArchPortfolio with ID " + portfolioId, ex);
			}
		} else if (getParamCount() == 2 && hasAnyParam(new String[] { "MakeAvailable" })) {
			checkPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable", app, conn);
			Long portfolioId = getParamLong(0);
			String fileId = getParameter(new String[] { "fileId" });
			try {
				resultMap = makePortfolioAvailable(portfolioId, fileId, app, conn);
			} catch (JsonParseException ex) {
				throw createInternalError("Cannot parse signatures JSON of ArchPortfolio with ID " + portfolioId, ex);
			}
		} else {
			throw internalError("The parameters 'portfolioId' and 'fileId' need to be provided.");
		}
	}

	@Override
	protected void delete(AppContext app, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public StringBuilder render() {
		StringBuilder html = new StringBuilder();
		// One path segment means a detail view. The template is filled with the result fields as
		// string placeholders, while the documents list is embedded as JSON through %documents%.
		if (getParamCount() == 1) {
			html.append(getPatternText("pattern/pattern_archive_portfolio_details.html"));
			Map<String, String> placeholders = toStringMap(resultMap);
			placeholders.put("%documents%", JsonFormatter.toJson((Collection) resultMap.get("documents")));
			StringUtils.fillTemplate(html, placeholders, false);
		} else {
			html.append(renderMap(resultMap, "archive_portfolio", true));
		}
		return html;
	}

	private final Long createArchive(String fileId, Long portfolioId, Long ltaOrgId, AppContext app, Connection conn) throws ErrorCodeException, StatusException, SQLException {
		// The workflow configuration of the session organization is loaded once and reused to
		// verify every document.
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), app, conn);
		WorkflDocumentDao2 workflDocumentDao = new WorkflDocumentDao2(app, getAuthContext());
		try {
			List<WorkflDocumentView> documentList = new ArrayList<>(workflDocumentDao.listByPortfolio(portfolioId, true, conn));
			List<ArchDocument> archiveDocuments = new ArrayList<>();
			for (WorkflDocumentView wfDocument : documentList) {
				ArchDocument archiveDocument = new ArchDocument();
				archiveDocument.setDocumentId(wfDocument.getDocumentId());
				byte[] content;
				String name;
				// A document with PDF content is archived as that PDF under its signature name.
				// Otherwise the original content is kept, named by its signature kind when that
				// has text, else by its document name.
				if (wfDocument.getPdfContent() != null) {
					content = wfDocument.getPdfContent();
					name = wfDocument.getSignatureName();
				} else {
					content = wfDocument.getDocumentContent();
					name = StringUtils.hasText(wfDocument.getSignatureKind()) ? wfDocument.getSignatureKind() : wfDocument.getDocumentName();
				}
				archiveDocument.setDocumentName(name);
				archiveDocument.setDocumentContent(content);
				HttpResponse pdf = null;
				// Only content that is non-empty and recognized as PDF is verified. Other
				// documents are archived with content and name but no signature data.
				if (StringUtils.hasContent(content) && StringUtils.isPdf(content)) {
					pdf = new HttpResponse(content, name);
				}
				if (pdf != null) {
					Map verifyResult = verifySignature(null, null, pdf, (byte[][]) null, true, null, false, ltaOrgId, workflowConf, conn);
					Boolean valid = (Boolean) verifyResult.getOrDefault("sigcheckresult", Boolean.FALSE);
					// Every verified PDF is marked as having a signature. Validity falls back to
					// false when the verification result has no sigcheckresult.
					archiveDocument.setHasSignature(Boolean.TRUE);
					archiveDocument.setSignatureValid(valid);
					List<Map> signatures;
					if (verifyResult.containsKey("signerslist")) {
						signatures = MapValues.getMapList(verifyResult, "signerslist");
					} else {
						signatures = new ArrayList<>();
					}
					for (Map signature : signatures) {
						signature.remove("reportname");
						signature.remove("reportsize");
						signature.remove("report");
						signature.remove("localizedsigcerterrorcheckmsg");
						signature.remove("ltaorgid");
						signature.remove("ltaentryexists");
					}
					// The trimmed signer maps are serialized as a JSON array and stored as UTF-8
					// bytes. loadPortfolioDetails later parses these bytes back.
					String jsonSignatures = JsonFormatter.toJson(signatures);
					archiveDocument.setSignatures(jsonSignatures.getBytes(StandardCharsets.UTF_8));
					if (verifyResult.containsKey("verificationreport")) {
						archiveDocument.setVerificationReport((byte[]) verifyResult.get("verificationreport"));
					}
				}
				archiveDocuments.add(archiveDocument);
			}
			ArchPortfolioDao archivePortfolioDao = new ArchPortfolioDao(app, getAuthContext());
			ArchDocumentDao archiveDocumentDao = new ArchDocumentDao(app, getAuthContext());
			ArchPortfolio newPortfolio = new ArchPortfolio();
			newPortfolio.setWorkflowPortfolioId(portfolioId);
			newPortfolio.setUserId(getSessionUserId());
			newPortfolio.setOrgId(getSessionOrgId());
			newPortfolio.setFileId(fileId);
			// The portfolio is saved first so that the ID it holds after saving can be set on
			// every document before they are inserted together.
			archivePortfolioDao.save(newPortfolio, conn, true);
			for (ArchDocument archiveDocument : archiveDocuments)
				archiveDocument.setArchPortfolioId(newPortfolio.getId());
			archiveDocumentDao.insertAll(archiveDocuments, conn);
			return newPortfolio.getId();
		} catch (Exception ex) {
			throw createInternalError("Cannot create archive for the portfolio with ID '" + portfolioId + "'", ex);
		}
	}

	private final Map<String, Object> updateProcessedStatus(Long portfolioId, AppContext app, Connection conn) throws JsonParseException, StatusException, SQLException, ErrorCodeException {
		ArchPortfolioDao archPortfolioDao = new ArchPortfolioDao(app, getAuthContext());
		ArchPortfolio archivePortfolio = archPortfolioDao.findPortfolio(portfolioId, conn);
		if (archivePortfolio == null)
			throw itemNotFoundError("ArchPortfolio", portfolioId);
		// success is required and parsed as a boolean. message is optional and stored as given,
		// possibly null.
		Boolean processedStatus = getBoolValue(new String[] { "success" });
		String statusMessage = getParameter(new String[] { "message" });
		if (processedStatus == null)
			throw parseParameterError("success");
		archivePortfolio.setProcessedBy(getSessionUserId());
		archivePortfolio.setSuccess(processedStatus);
		archivePortfolio.setMessage(statusMessage);
		Boolean forceFetched = getBoolValue(new String[] { "forceFetched" });
		// With forceFetched set, a portfolio whose fetch count equals zero is raised to one, so it
		// is recorded as fetched once. A non-zero count is left unchanged.
		if (Boolean.TRUE.equals(forceFetched) && SoapRequestUtils.equalsLong(archivePortfolio.getFetchCount(), 0L))
			archivePortfolio.setFetchCount(Long.valueOf(1L));
		try {
			// A failed update is only logged. The response then shows the stored state as reloaded
			// by loadPortfolioDetails.
			archPortfolioDao.update(archivePortfolio, conn);
		} catch (BoException | StatusException | SQLException ex) {
			Logger.logException(ex, "Cannot set processed status of archive portfolio with ID " + archivePortfolio.getId());
		}
		return loadPortfolioDetails(portfolioId, app, conn);
	}

	private final Map<String, Object> fetchDownload(Long portfolioId, AppContext app, Connection conn) throws ErrorCodeException, SQLException {
		Map<String, Object> result = new HashMap<>();
		ArchPortfolioDao archPortfolioDao = new ArchPortfolioDao(app, getAuthContext());
		ArchPortfolio archivePortfolio = null;
		// A StatusException during lookup is logged, and the null result is then reported as a
		// not-found error, the same as a missing portfolio.
		try {
			archivePortfolio = archPortfolioDao.findById(portfolioId, conn);
		} catch (StatusException ex) {
			Logger.logException(ex, "Cannot get ArchPortfolio with ID " + portfolioId);
		}
		if (archivePortfolio == null)
			throw itemNotFoundError("ArchPortfolio", portfolioId);
		checkPortfolioAccess(archivePortfolio, app, conn);
		// Unsafe file name characters are replaced by default. A flag in the path takes precedence
		// over a request parameter, and any value other than true (ignoring case) turns
		// replacement off.
		boolean replaceUnsafeFilenameChars = true;
		if (hasAnyParam(new String[] { "ReplaceUnsafeFilenameChars" })) {
			String replaceUnsafeFilenameCharsParam = getStringParam("ReplaceUnsafeFilenameChars");
			replaceUnsafeFilenameChars = Boolean.parseBoolean(replaceUnsafeFilenameCharsParam);
		} else if (hasParameter("ReplaceUnsafeFilenameChars")) {
			String replaceUnsafeFilenameCharsParam = getParameter(new String[] { "ReplaceUnsafeFilenameChars" });
			replaceUnsafeFilenameChars = Boolean.parseBoolean(replaceUnsafeFilenameCharsParam);
		}
		HttpResponse fetchedZip = PortfolioZipBuilder.createArchivedPortfolioZip(archivePortfolio, replaceUnsafeFilenameChars, app, conn);
		// The fetch count rises only when updateFetchCount is absent or true and the caller holds
		// the archive read permission. An owner without that permission can thus download their
		// own portfolio without changing the count. Example: a count of 2 becomes 3.
		Boolean updateFetchCount = getBoolValue(new String[] { "updateFetchCount" });
		if ((updateFetchCount == null || updateFetchCount.booleanValue()) &&
				AccessChecker.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", (ProviderSupplier) app, conn)) {
			archivePortfolio.setProcessedBy(getSessionUserId());
			archivePortfolio.setFetchCount(SoapRequestUtils.incrementLong(archivePortfolio.getFetchCount()));
			try {
				archPortfolioDao.update(archivePortfolio, conn);
			} catch (BoException | StatusException | SQLException ex) {
				Logger.logException(ex, "Cannot update fetch count of ArchPortfolio with ID " + archivePortfolio.getId());
			}
		}
		result.put("download", fetchedZip);
		return result;
	}

	private final Map<String, Object> loadPortfolioDetails(Long portfolioId, AppContext app, Connection conn) throws SQLException, ErrorCodeException, StatusException, JsonParseException {
		ArchPortfolioDao archivePortfolioDao = new ArchPortfolioDao(app, getAuthContext());
		ArchDocumentDao archiveDocumentDao = new ArchDocumentDao(app, getAuthContext());
		UserIdService2 userIdService = new UserIdService2(app, getAuthContext());
		ArchPortfolio archivePortfolio = archivePortfolioDao.findById(portfolioId, conn);
		if (archivePortfolio == null)
			throw itemNotFoundError("ArchPortfolio", portfolioId);
		checkPortfolioAccess(archivePortfolio, app, conn);
		Map<String, Object> data = toDataMap(archivePortfolio);
		// A missing fetch count is reported as 0.
		data.put("fetchcount", SoapRequestUtils.orDefault(archivePortfolio.getFetchCount(), Long.valueOf(0L)));
		// The user ID field is replaced by a nested user object with id and, when the lookup
		// succeeds, email. A failed email lookup is logged verbosely and leaves only the id.
		Long userId = Long.valueOf(data.get("useridid").toString());
		data.remove("useridid");
		Map<String, Object> user = new HashMap<>();
		user.put("id", userId);
		try {
			String email = userIdService.getUserEmail(userId, conn);
			user.put("email", email);
		} catch (StatusException ex) {
			Logger.logVerbose("Cannot get email of UserId with ID " + userId + ": " + ex.getMessage());
		}
		data.put("user", user);
		List<Map<String, Object>> documents = new ArrayList<>();
		for (ArchDocument document : archiveDocumentDao.listDocuments(archivePortfolio.getId(), false, true, conn)) {
			Map<String, Object> documentData = toDataMap(document);
			boolean hassignature = SoapRequestUtils.isExactlyTrue(document.getHasSignature());
			documentData.put("hassignature", hassignature);
			if (hassignature) {
				// Stored signatures are parsed from JSON, and the list is read from the array
				// entry of the parsed map. Entries that carry an INTERNAL key are dropped before
				// output.
				List<Map<String, Object>> signatures = (List<Map<String, Object>>) JsonParser.parse(document.getSignatures()).asMap().get("array");
				if (signatures != null)
					signatures.removeIf(c -> (c instanceof Map && ((Map) c).get("INTERNAL") != null));
				documentData.put("signatures", signatures);
			}
			// The parent portfolio ID is removed. signaturesvalid is dropped for documents without
			// a signature; hassignature was always put above, so the equals call has a value to
			// work on.
			documentData.remove("archportfolioid");
			if (documentData.get("hassignature").equals(Boolean.FALSE))
				documentData.remove("signaturesvalid");
			documents.add(documentData);
		}
		data.put("documents", documents);
		return data;
	}

	private final Map<String, Object> loadUnfetched(AppContext app, Connection conn) throws SQLException, StatusException, ErrorCodeException, JsonParseException {
		ArchPortfolioDao archivePortfolioDao = new ArchPortfolioDao(app, getAuthContext());
		// Each unfetched portfolio of the session organization is expanded through
		// loadPortfolioDetails. That call repeats the access check and loads the documents for
		// every portfolio.
		List<ArchPortfolio> archivePortfolios = archivePortfolioDao.findUnfetched(getSessionOrgId(), conn);
		List<Object> result = new ArrayList();
		for (ArchPortfolio portfolio : archivePortfolios)
			result.add(loadPortfolioDetails(portfolio.getId(), app, conn));
		Map<String, Object> data = new HashMap<>();
		data.put("unfetched", result);
		return data;
	}

	private final Map<String, Object> loadPortfolios(AppContext app, Connection conn) throws SQLException, StatusException {
		List<ArchPortfolio> portfolios;
		ArchPortfolioDao archivePortfolioDao = new ArchPortfolioDao(app, getAuthContext());
		// With the archive read permission, all portfolios of the session organization are listed;
		// without it, only those of the current user.
		if (AccessChecker.checkAccess("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", (ProviderSupplier) app, conn)) {
			portfolios = archivePortfolioDao.findByOrgId(getSessionOrgId(), conn);
		} else {
			portfolios = archivePortfolioDao.findByUserId(AccessChecker.getCurrentUser().getId(), conn);
		}
		// LinkedHashMap keeps the DAO order, keyed by the ID as a string.
		Map<String, Object> data = new LinkedHashMap();
		for (ArchPortfolio portfolio : portfolios)
			data.put(portfolio.getId().toString(), portfolio);
		return data;
	}

	private final Map<String, Object> makePortfolioAvailable(Long portfolioId, String fileId, AppContext app, Connection conn) throws JsonParseException, ErrorCodeException, StatusException, SQLException {
		ArchPortfolioDao archivePortfolioDao = new ArchPortfolioDao(app, getAuthContext());
		ArchDocumentDao archiveDocumentDao = new ArchDocumentDao(app, getAuthContext());
		ArchPortfolio archivePortfolio = archivePortfolioDao.findPortfolio(portfolioId, conn);
		if (archivePortfolio == null)
			throw itemNotFoundError("ArchPortfolio", portfolioId);
		checkPortfolioAccess(archivePortfolio, app, conn);
		// A fileId is required, and it is tested only after the access check has run.
		if (fileId != null) {
			archivePortfolio.setProcessedBy(getSessionUserId());
			archivePortfolio.setFileId(fileId);
			// The portfolio goes back to an unfetched, unprocessed state. The fetch count is set
			// to zero and success and message are cleared. processedStatus and processedStatusMsg
			// are passed to setUpdateNullAttributes for this update.
			archivePortfolio.setFetchCount(Long.valueOf(0L));
			archivePortfolio.setSuccess(null);
			archivePortfolio.setMessage(null);
			archivePortfolio.setUpdateNullAttributes("processedStatus", "processedStatusMsg");
			try {
				archivePortfolioDao.update(archivePortfolio, conn);
			} catch (BoException ex) {
				throw createInternalError("Cannot update archive portfolio with ID '" + archivePortfolio.getId() + "'", ex);
			}
		} else {
			throw new ErrorCodeException("Cannot make archive portfolio available: fileId needs to be specified.");
		}
		// Every document of the portfolio is then updated with the value 0. The first failure
		// aborts with an internal error, after the portfolio update has already been issued.
		for (ArchDocument archiveDocument : archiveDocumentDao.listDocuments(portfolioId, false, false, conn))
			try {
				archiveDocumentDao.updateDocument(archiveDocument, Long.valueOf(0L), conn);
			} catch (BoException ex) {
				throw createInternalError("Cannot update archive document with ID '" + archiveDocument.getId() + "'", ex);
			}
		return loadPortfolioDetails(portfolioId, app, conn);
	}

	// Portfolios of other users require the archive read permission.
	private final void checkPortfolioAccess(ArchPortfolio archivePortfolio, AppContext app, Connection conn) throws ErrorCodeException {
		// IDs are compared by long value, so equal IDs held in different Long objects still count
		// as the owner.
		if (archivePortfolio.getUserId().longValue() != AccessChecker.getCurrentUser().getId().longValue())
			checkPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", app, conn);
	}
}
