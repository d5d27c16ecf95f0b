/*
 * Gathers bulk-signature signers from CSV files, parameter maps, single IDs or user groups into
 * column maps keyed "SecSignId", "E-Mail", "Vorname" and "Nachname", whose lists share row
 * indexes. fillSignerProfiles checks every non-empty SecSignId against the organization and fills
 * blank email and name cells from stored profiles. addSignersToSession then files the rows in a
 * per-user session SignerMap under a source-specific key and keeps a running "totalSignerCount".
 * getBulkProcess turns a portfolio with uploaded documents and step signers into a
 * BulkSignProcess: it links the portfolio to the process, clones each document once per step
 * signer, moves signature annotations to the clones and saves one process signer per step signer.
 * All database work uses the injected connection, and findBulkProcess is the one method here that
 * calls commit on it.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import seltato.BulkSignActionHandler.SignerImportType;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class BulkSignPortfolioService implements BulkSignService {

	@Injectable
	private AppContext dataContext;
	@Injectable
	private Connection connection;
	@Injectable
	private AbstractServerSession userContext;
	@Injectable
	private WorkflPortfolioStepService signerLookup;

	@Override
	public void signItems(List<HttpResponse> csvFiles, Boolean checkSignerProfile)
			throws ParseException, IOException, ErrorCodeException, SQLException, BoException {
		// Each file stays paired with its own signers, so the session entry written for that file
		// can record the file's name and size.
		List<Map<String, Object>> signerMap = new ArrayList<>();
		Map<String, List<String>> normalizedSignersMap = new HashMap<>();
		for (HttpResponse file : csvFiles) {
			Map<String, List<String>> currentSigners = SignerMaps.readCsvSigners(file);
			SignerMaps.validateCsv(file, currentSigners);
			fillSignerProfiles(currentSigners, userContext.getOrgId());
			SignerMaps.mergeSignerMaps(currentSigners, normalizedSignersMap);
			Map<String, Object> signerMaps = new HashMap<>();
			signerMaps.put("fileContent", file);
			signerMaps.put("signers", currentSigners);
			signerMap.add(signerMaps);
		}
		if (!MapValues.isMapEmpty(buildParams())) {
			SignerMaps.mergeSignerMaps(SignerMaps.toSignerMap(buildParams()), normalizedSignersMap);
		}
		SignerMaps.normalizeSignerMap(normalizedSignersMap);
		// Nothing is added to the session until every file has been read, validated and checked
		// against the organization, so an exception for any file leaves the session's signer lists
		// as they were; checkSignerProfile reaches addSignersToSession as certificateCheck.
		signerMap.forEach(map -> {
			addSignersToSession((Map<String, List<String>>) map.get("signers"), SignerImportType.CSV,
					(HttpResponse) map.get("fileContent"), null, null, checkSignerProfile);
		});
	}

	@Override
	public void applyBulkOptions(Map<String, List<String>> signers, SignerImportType source, HttpResponse file,
			String sourceType, String groupName, Boolean checkUniqueness)
			throws ErrorCodeException, SQLException, BoException {
		SignerMaps.validateSignerMap(signers);
		fillSignerProfiles(signers, userContext.getOrgId());
		// sourceMap is taken before the session's signers are merged into signers, and only
		// sourceMap is passed to addSignersToSession.
		Map<String, List<String>> sourceMap = CollectionUtils.copyMap(signers);
		if (!MapValues.isMapEmpty(buildParams())) {
			SignerMaps.mergeSignerMaps(SignerMaps.toSignerMap(buildParams()), signers);
			SignerMaps.normalizeSignerMap(signers);
		}

		addSignersToSession(sourceMap, source, file, sourceType, groupName, checkUniqueness);
	}

	@Override
	public void validateParams(Map<String, Object> userParams) throws ErrorCodeException, SQLException, BoException {
		Map<String, List<String>> signers = SignerMaps.toSignerMap(userParams);
		SignerMaps.validateSignerMap(signers);
		fillSignerProfiles(signers, userContext.getOrgId());
		// totalSignerCount is set to the number of E-Mail rows, replacing any running total, and
		// the whole parameter map then becomes the session SignerMap.
		userParams.put("totalSignerCount", signers.get("E-Mail").size());
		setSignerSession(userParams);
	}

	@Override
	public void cancelBulkProcess(Long portfolioId, Long newStatus)
			throws SQLException, StatusException, LookupException {
		portfolioId = Objects.requireNonNull(portfolioId,
				"Given portfolioId of the initialized portfolio must not be null.");
		WorkflPortfolio portfolio = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class)
				.getPortfolio(portfolioId, connection);
		// newStatus is stored in the portfolio's startedBy field and written back through the same
		// service.
		portfolio.setStartedBy(newStatus);
		BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updatePortfolio(portfolio, connection);
	}

	@Override
	public BulkSignProcess findBulkProcess(Long portfolioId)
			throws BoException, SQLException, StatusException, ErrorCodeException {
		portfolioId = Objects.requireNonNull(portfolioId,
				"Given portfolioId of the initialized portfolio must not be null.");
		BulkSignProcess bulkSignProcess = new BulkSignProcess();
		// initialize runs before getBulkSignProcessId is read, because that id is linked to the
		// portfolio next.
		new BulkSignProcessService(dataContext, null).initialize(bulkSignProcess, connection);
		this.resumeBulkProcess(portfolioId, bulkSignProcess.getBulkSignProcessId());
		resetPortfolioStatus(portfolioId);
		// The commit is reached only after both portfolio updates succeed; an exception from
		// either one skips it.
		connection.commit();
		return bulkSignProcess;
	}

	@Override
	public void clearBulkQueue() {
		// Records a BulkSignStartedNotification for the session's user and organization; no
		// session data is touched.
		new NotificationService(dataContext).persistNotification(
				new BulkSignStartedNotification(userContext.getUserIdNumber(), userContext.getOrgId()), connection);
	}

	@Override
	public void reportError(ErrorCodeException e, Long portfolioId) {
		portfolioId = Objects.requireNonNull(portfolioId,
				"Given portfolioId of the bulk signature portfolio must not be null.");
		// The exception travels inside the notification together with the portfolio id, user and
		// organization; this method declares no checked exceptions.
		new NotificationService(dataContext).persistNotification(new BulkSignStartupErrorNotification(
				userContext.getUserIdNumber(), userContext.getOrgId(), e, portfolioId), connection);
	}

	@Override
	public void saveBulkProcess(BulkSignProcess bulkSignProcess) throws ErrorCodeException {
		bulkSignProcess = Objects.requireNonNull(bulkSignProcess,
				"Given initialized bulkSignProcess of the initialized portfolio must not be null.");

		try {
			// StatusException and SQLException from the delete become an ErrorCodeException with
			// code 500.
			BusinessLogicRegistry.getInstance(BulkSignProcessService.class).delete(bulkSignProcess, connection);
		} catch (StatusException | SQLException ex) {
			throw new ErrorCodeException("Error deleting Bulk Signature Process Initializer.", 500, ex);
		}
	}

	@Override
	public void resumeBulkProcess(Long portfolioId, Long bulkProcessId)
			throws StatusException, SQLException, BoException {
		// po carries only the bulk sign group id to write and poFilter only the portfolio id to
		// match, so no portfolio has to be loaded first.
		WorkflPortfolio po = new WorkflPortfolio();
		po.setBulkSignGroupId(bulkProcessId);
		WorkflPortfolio poFilter = new WorkflPortfolio();
		poFilter.setId(portfolioId);
		BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updatePortfolio(po, poFilter, connection);
	}

	public void resetPortfolioStatus(Long portfolioId) throws StatusException, SQLException, BoException {
		WorkflPortfolio po = new WorkflPortfolio();
		// Type and sign mode are both set to 51 through the same value-and-filter pair that
		// resumeBulkProcess uses.
		po.setPortfolioType(51);
		po.setPortfolioSignMode(51);
		WorkflPortfolio poFilter = new WorkflPortfolio();
		poFilter.setId(portfolioId);
		BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updatePortfolio(po, poFilter, connection);
	}

	@Override
	public BulkSignProcess getBulkProcess(Long portfolioId)
			throws StatusException, SQLException, BoException, ErrorCodeException, CloneNotSupportedException {
		// Documents and step signers are checked before a process is created, so a portfolio
		// lacking either fails with code 500 and nothing is initialized or linked.
		List<WorkflDocument> portfolioDocuments = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class)
				.listByPortfolio(portfolioId, true, connection);

		if (CollectionUtils.isNullOrEmpty(portfolioDocuments)) {
			throw new ErrorCodeException("No Workflow Documents have been uploaded", 500);
		}

		List<WflPfStepSigner> stepSigners = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class)
				.findByStep(portfolioId, connection);
		if (CollectionUtils.isNullOrEmpty(stepSigners)) {
			throw new ErrorCodeException("No Step Signers are assigned to the portfolio", 500);
		}

		BulkSignProcess bulkProcess = new BulkSignProcess();
		BusinessLogicRegistry.getInstance(BulkSignProcessService.class).initialize(bulkProcess, connection);
		resumeBulkProcess(portfolioId, bulkProcess.getBulkSignProcessId());
		// Documents are cloned before process signers are saved; only the cloning step writes the
		// document-signer records that assignSignatureAnnotations reads back.
		copyDocumentsForSigners(portfolioDocuments, stepSigners);
		saveProcessSigners(stepSigners, bulkProcess);

		return bulkProcess;
	}

	@Override
	@NotNull
	public Map<String, List<String>> parseIdentifiers(String group) throws SQLException, StatusException, ErrorCodeException {
		Map<String, List<String>> signerMap = new HashMap<String, List<String>>();
		// A blank group is not an error: the caller receives an empty map.
		if (StringUtils.isBlank(group)) {
			Logger.logVerbose("No Group have been provided in the HTTP-Request Header.");
			return signerMap;
		}

		UserGroupDao2 groupdao = new UserGroupDao2(dataContext, SecAppServerThread.create());
		Long tenantId = groupdao.findIdByName(group, userContext.getOrgId(), connection);
		Set<Long> userIds;
		// When findIdByName returns null for the organization, members are looked up by group name
		// alone through the registry's group DAO; otherwise they are looked up by that id within
		// the organization.
		if (tenantId == null) {
			userIds = SecPkiSessionRegistry.getInstance().getGroupDao().findUsersByGroupName(group);
		} else {
			userIds = SecPkiSessionRegistry.getInstance().getGroupMemberDao().findUserIds(tenantId,
					userContext.getOrgId());
		}

		// An empty member set is reported as code 500 with the group name.
		if (userIds.isEmpty()) {
			throw new ErrorCodeException("No users are assigned to the Group with the name " + group, 500);
		} else {
			SecSignIdBL secSignIdBL = new SecSignIdBL(dataContext, SecAppServerThread.create());
			List<SecSignID> secSignIds = secSignIdBL.findByUserIdIds(userIds, false, connection);
			signerMap.put("SecSignId",
					secSignIds.stream().map(SecSignID::getUserName).collect(Collectors.toList()));
		}
		return signerMap;
	}

	@Override
	@NotNull
	public Map<String, List<String>> parseNames(String secSignId) throws ErrorCodeException {
		Map<String, List<String>> signerMap = new HashMap<String, List<String>>();
		// Blank input yields an empty map; otherwise the username is resolved within the session's
		// organization and returned as a one-element "SecSignId" list, or as code 500 when it is
		// unknown.
		if (StringUtils.isBlank(secSignId)) {
			Logger.logVerbose("No SecSignID has been provided in the HTTP-Request Header.");
			return signerMap;
		} else {
			SecSignID secSignID = SecPkiSessionRegistry.getInstance().getSecSignIdBl().findByUsername(secSignId,
					userContext.getOrgId(), false);
			if (secSignID == null) {
				throw new ErrorCodeException(
						"No users with the specified SecSignID could be found. SecSignID: " + secSignId, 500);
			} else {
				List<String> usernames = new ArrayList<>();
				usernames.add(secSignID.getUserName());
				signerMap.put("SecSignId", usernames);
			}
		}
		return signerMap;
	}

	@Override
	@NotNull
	public Map<String, List<String>> normalizeParams(Map<String, List<String>> inputMap) throws ErrorCodeException {
		// Both lists are changed in place by the removals below, so the caller's input map is
		// altered.
		List<String> emailList = inputMap.get("E-Mail");
		List<String> secSignIdList = inputMap.get("SecSignId");

		// Each value found in both columns is kept in only one of them: in SecSignId when a
		// SecSignID with that username exists in the organization, otherwise in E-Mail.
		Collection<String> common = CollectionUtils.filterByPredicate(emailList, secSignIdList,
				String::equals);
		for (Object username : common) {
			SecSignID secSignID = SecPkiSessionRegistry.getInstance().getSecSignIdBl().findByUsername((String) username,
					userContext.getOrgId(), false);
			if (secSignID == null) {
				// username is typed Object, so List.remove(Object) is called and drops the first
				// equal element rather than an element at an index.
				secSignIdList.remove(username);
			} else {
				emailList.remove(username);
			}
		}

		// The new lists line up row by row, SecSignIds first with blank emails, then emails with
		// blank SecSignIds. Example: E-Mail [a@x, bob] and SecSignId [bob, carol], with bob found,
		// give SecSignId [bob, carol, ""] and E-Mail ["", "", a@x].
		List<String> newSecSignIdList = new ArrayList<>();
		newSecSignIdList.addAll(secSignIdList);
		newSecSignIdList.addAll(Collections.nCopies(emailList.size(), ""));

		List<String> newEmailList = new ArrayList<>();
		newEmailList.addAll(Collections.nCopies(secSignIdList.size(), ""));
		newEmailList.addAll(emailList);

		Map<String, List<String>> normalizedSignerMap = new HashMap<>();
		normalizedSignerMap.put("SecSignId", newSecSignIdList);
		normalizedSignerMap.put("E-Mail", newEmailList);
		return normalizedSignerMap;
	}

	private final void fillSignerProfiles(Map<String, List<String>> signers, Long orgId)
			throws SQLException, BoException, ErrorCodeException {
		// signers must hold "SecSignId", "E-Mail", "Vorname" and "Nachname" lists in which one
		// index describes one signer, and the last three lists must accept set.
		List<String> secSignIds = signers.get("SecSignId");
		SecSignIdBL secSignIdBL = new SecSignIdBL(dataContext, null);
		IdProfileDao idProfileDao = new IdProfileDao(dataContext, null);

		List<SecSignID> secSignIdList = secSignIdBL.findByUsernames(secSignIds, orgId, connection);

		// The number of SecSignIDs found must equal the number of non-empty input ids. Example:
		// ["jdoe", "", "xyz"] with only jdoe found gives 1 against 2, and the error names xyz.
		if (secSignIdList.size() != secSignIds.stream().filter(secSignId -> !secSignId.isEmpty()).count()) {
			Set<String> usernames = secSignIdList.stream().map(SecSignID::getUserName).collect(Collectors.toSet());

			Set<String> originalSet = new HashSet<>(secSignIds);
			originalSet.removeIf(String::isEmpty);
			Set<String> difference = CollectionUtils.difference(originalSet, usernames);

			throw new ErrorCodeException(
					"There are no Users with the following usernames: " + String.join(", ", difference));
		}

		Map<String, IdProfile> idProfileMap = idProfileDao.mapBySecSignIds(secSignIdList, connection);
		for (String id : secSignIds) {
			if (StringUtils.isBlank(id)) {
				continue;
			}

			// indexOf returns the first row holding this id, so a repeated id only ever fills its
			// first row.
			int index = secSignIds.indexOf(id);

			IdProfile profile = idProfileMap.get(id);
			List<String> emails = signers.get("E-Mail");
			List<String> firstNames = signers.get("Vorname");
			List<String> lastNames = signers.get("Nachname");

			// Only blank cells are filled, and only from non-null profile values, so a value the
			// signer supplied is kept. Example: the row with SecSignId jdoe and a blank E-Mail
			// takes jdoe's stored address.
			if (StringUtils.isBlank(emails.get(index)) && profile.getEmailAddress() != null) {
				emails.set(index, profile.getEmailAddress());
			}

			if (StringUtils.isBlank(firstNames.get(index)) && profile.getFirstName() != null) {
				firstNames.set(index, profile.getFirstName());
			}

			if (StringUtils.isBlank(lastNames.get(index)) && profile.getLastName() != null) {
				lastNames.set(index, profile.getLastName());
			}
		}
	}

	private final void addSignersToSession(Map<String, List<String>> newSigners, SignerImportType source,
			HttpResponse file, String sourceType, String groupName, Boolean certificateCheck) {
		newSigners = CollectionUtils.copyMap(newSigners);
		// Writes into the map returned by buildParams are how this method records signers; it
		// never calls setSignerSession.
		Map<String, Object> userParameters = buildParams();

		Map<SignerImportType, String> sourceMap = new EnumMap<>(SignerImportType.class);
		sourceMap.put(SignerImportType.CSV, "importedFromCSV");
		sourceMap.put(SignerImportType.TEXT, "importedFromText");
		sourceMap.put(SignerImportType.DIRECT, "importedFromSecSignID");

		// Each import source has its own session key; DIRECT imports with sourceType "group" go
		// under "importedFromGroup" instead of "importedFromSecSignID".
		String sourceName = sourceMap.get(source);
		if (source == SignerImportType.DIRECT && "group".equals(sourceType)) {
			sourceName = "importedFromGroup";
		}

		List<String> externals = new ArrayList<>();

		List<String> secIDs = newSigners.get("SecSignId");
		for (String secSignID : secIDs) {
			// Type 1 is recorded when certificateCheck is not TRUE and the row has a SecSignId,
			// type 3 otherwise, so "External" has one entry per SecSignId row.
			if (!Boolean.TRUE.equals(certificateCheck) && !"".equals(secSignID)) {
				externals.add(SignerType.getTypeName(1));
			} else {
				externals.add(SignerType.getTypeName(3));
			}
		}
		newSigners.put("External", externals);

		Map<String, Object> newSignerAdditions = new HashMap<>();
		newSignerAdditions.put("signers", newSigners);

		if (source == SignerImportType.CSV) {
			newSignerAdditions.put("csvFilename", file.getFileName());
			newSignerAdditions.put("csvFilesize", file.getSize());
		} else if (source == SignerImportType.DIRECT && "group".equals(sourceType)) {
			newSignerAdditions.put("groupName", groupName);
		}

		List<Map<String, Object>> existingSigners = new ArrayList<>(MapValues.getMapList(userParameters, sourceName));

		// A new entry is appended when the key holds none yet, and for every CSV import and every
		// DIRECT import whose sourceType is not "user". TEXT imports and DIRECT "user" imports
		// instead add each column's values to the first existing entry, creating any missing
		// column.
		if (existingSigners.isEmpty() || (source != SignerImportType.TEXT && (source != SignerImportType.DIRECT || !"user".equals(sourceType)))) {
			existingSigners.add(newSignerAdditions);
		} else {
			Map<String, List<String>> existingSignersMap = (Map<String, List<String>>) existingSigners.get(0).get("signers");
			newSigners.forEach((key, value) -> existingSignersMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(value));
		}

		userParameters.put(sourceName, existingSigners);

		// totalSignerCount grows by this batch's E-Mail row count, so an earlier 3 plus 2 new rows
		// gives 5; the first batch sets it outright.
		if (userParameters.containsKey("totalSignerCount")) {
			userParameters.put("totalSignerCount",
					SoapRequestUtils.addToInteger(MapValues.getInteger(userParameters, "totalSignerCount"), newSigners.get("E-Mail").size()));
		} else {
			userParameters.put("totalSignerCount", newSigners.get("E-Mail").size());
		}
	}

	private final void copyDocumentsForSigners(List<WorkflDocument> documents, List<WflPfStepSigner> signers)
			throws BoException, StatusException, SQLException, ErrorCodeException, CloneNotSupportedException {
		// For each original document, the copies and document-signer records are saved first, the
		// original is stored as unselected, and only then are its annotations moved, because that
		// step reads the records just written.
		for (WorkflDocument document : documents) {
			createSignatureEntries(signers, document);
			document.setSelected(Boolean.FALSE);
			BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).update(document, connection);
			assignSignatureAnnotations(documents, signers, document);
		}
	}

	private final void createSignatureEntries(List<WflPfStepSigner> stepSigners, WorkflDocument document)
			throws BoException, StatusException, SQLException, ErrorCodeException, CloneNotSupportedException {
		for (WflPfStepSigner signer : stepSigners) {
			WorkflDocument newDocument = SignerMaps.copyDocument(document);
			BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).saveDocument(newDocument, connection);

			WflPfBSSgnDocSgn wflPfBSSgnDocSgn = SignerMaps.createDocSigner(
					signerLookup.loadPortfolioStep(signer.getWorkflPfStepId()), newDocument);
			BusinessLogicRegistry.getInstance(WflPfBSSgnDocSgnDao.class).save(wflPfBSSgnDocSgn, connection);
		}
	}

	private final void assignSignatureAnnotations(List<WorkflDocument> documents, List<WflPfStepSigner> stepSigners,
			WorkflDocument document) throws SQLException, StatusException, LookupException {
		for (WflPfDocSigAnnot annotation : BusinessLogicRegistry.getInstance(WflPfDocSigAnnotDao.class)
				.findByDocId(document.getId(), connection)) {
			// An annotation belongs to the first step signer with the same step id; if none
			// matches, get(0) throws IndexOutOfBoundsException.
			WflPfStepSigner signer = stepSigners.stream()
					.filter(ss -> ss.getWorkflPfStepId().equals(annotation.getWorkflPfStepId())).collect(Collectors.toList())
					.get(0);
			// The document's position in the portfolio list decides which copy the annotation
			// moves to.
			int index = documents.indexOf(document);

			List<WflPfBSSgnDocSgn> DocSigners = BusinessLogicRegistry.getInstance(WflPfBSSgnDocSgnDao.class)
					.findAll(connection);
			// The records whose step-signer id equals this signer's step id are kept in the order
			// findAll returns them, and the index-th one must be this document's copy. Example:
			// documents [D0, D1] processed in order give records [c0, c1] for the step, so D1's
			// annotations move to c1.
			DocSigners = DocSigners.stream()
					.filter(sig -> sig.getWflPfStepSignerId().equals(signer.getWorkflPfStepId()))
					.collect(Collectors.toList());
			WflPfBSSgnDocSgn DocumentSigner = DocSigners.get(index);

			annotation.setWorkflowDocumentId(DocumentSigner.getWorkflowDocumentId());
			BusinessLogicRegistry.getInstance(WflPfDocSigAnnotDao.class).update(annotation, connection);
		}
	}

	private final void saveProcessSigners(List<WflPfStepSigner> stepSigners, BulkSignProcess bulkProcess)
			throws BoException, StatusException, SQLException {
		BulkStepSignerService bulkStepSigrService = BusinessLogicRegistry.getInstance(BulkStepSignerService.class);
		for (WflPfStepSigner signer : stepSigners) {
			bulkStepSigrService.save(SignerMaps.toSignerRecord(bulkProcess, signer), connection);
		}
	}

	/**
	 * Value type of the session cache; fromMap puts all entries of the given map into a new
	 * SignerMap.
	 */
	static class SignerMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 20250411001L;

		static SignerMap fromMap(Map<String, Object> source) {
			return new SignerMap(source);
		}

		SignerMap() {
		}

		SignerMap(Map<String, Object> source) {
			putAll(source);
		}
	}

	@Override
	public void startBulkSignScheduler() {
		Map<String, Object> userParameters = buildParams();
		if (!MapValues.isMapEmpty(userParameters)) {
			// The session cache is cleared only when the signer map has entries; buildParams
			// creates an empty map first if none exists.
			CacheManager.getInstance().clearSessionCache(userContext, BulkSignService.class, String.class, SignerMap.class);
		}
	}

	@Override
	public Map<String, Object> buildParams() {
		// Returns the session map stored under "SignerMapOfSession" and creates an empty SignerMap
		// on first use.
		return getSessionCache().getOrCreate("SignerMapOfSession", SignerMap::new);
	}

	public void setSignerSession(Map<String, Object> map) {
		// Replaces the whole session entry, so keys that only the old map held are dropped.
		getSessionCache().put("SignerMapOfSession", SignerMap.fromMap(map));
	}

	@NotNull
	private Cache<String, SignerMap> getSessionCache() {
		// The cache is scoped to BulkSignService and the current user context, with String keys
		// and SignerMap values.
		return CacheManager.getInstance()
				.sessionCacheFor(BulkSignService.class, userContext, String.class, SignerMap.class).get();
	}

}
