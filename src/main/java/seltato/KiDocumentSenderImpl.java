/*
 * Sends portfolio documents to a KI server that is configured per group. For each workflow step
 * whose action is one of six recognized codes, the documents named by its signature positions have
 * their text extracted and are posted as JSON, with a category derived from the action. Each
 * document and category pair is posted at most once per call. Each post runs on its own new
 * thread, so sendDocumentsToKi returns before the server answers and post failures are only
 * logged. Nothing is sent when the group's configuration does not enable KI.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowConf;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class KiDocumentSenderImpl implements KiDocumentSender {

	@Injectable
	private Connection connection;
	@Injectable
	private WorkflowConfigService2 workflowConfService;
	/**
	 * Appended to the configured server URL to form the save endpoint.
	 */
	private String documentSavePath = "/document/save";

	public KiDocumentSenderImpl() {
	}

	@Override
	public void sendDocumentsToKi(Long portfolioId, List<Map<String, Object>> steps, Long groupId)
			throws StatusException, SQLException, ErrorCodeException {

		// An empty or null step list is an error even when KI is disabled, because this check
		// comes before the configuration is read.
		if (CollectionUtils.isNullOrEmpty(steps)) {
			throw new ErrorCodeException(
					"Failed to save document to KI server. The list of workflowsteps is empty or null.");
		}

		WorkflowConf conf = workflowConfService.getWorkflowConfig(groupId);
		Boolean enabled = conf.getKiEnabled();
		String serverUrl = conf.getKiServerUrl() + documentSavePath;

		if (!Boolean.TRUE.equals(enabled)) {
			Logger.logVerbose("Document Processing with KI-Server is not enabled.");
			return;
		}

		// The map is shared across all steps, so a document already sent with a category is
		// skipped when a later step yields the same category.
		Map<Long, List<String>> docActionMap = new HashMap<Long, List<String>>();

		for (Map<String, Object> step : steps) {

			// An action that is missing, or is neither a String nor a Long, falls back to the
			// empty default and is then tested by isUnknownAction like any other.
			String action = getActionCode(step, "");

			if (isUnknownAction(action)) {
				continue;
			}

			action = normalizeAction(action);

			List<Map<String, Object>> signaturePositions = MapValues.getMapList(step, "sigpos");
			dispatchDocuments(portfolioId, signaturePositions, action, serverUrl, docActionMap);
		}
	}

	// Maps the action types 18, 8 and 9 onto the categories 2, 3 and 4 sent to the KI server.
	private String normalizeAction(String action) {
		if (action.equals(WorkflowActionTypeDao.getTypeName(18))) {
			return WorkflowActionTypeDao.getTypeName(2);
		} else if (action.equals(WorkflowActionTypeDao.getTypeName(8))) {
			return WorkflowActionTypeDao.getTypeName(3);
		} else if (action.equals(WorkflowActionTypeDao.getTypeName(9))) {
			return WorkflowActionTypeDao.getTypeName(4);
		}
		return action;
	}

	private Boolean isUnknownAction(String action) {
		// Only codes 2, 3, 4, 18, 8 and 9 pass, so after normalizeAction every category sent is
		// the type name of 2, 3 or 4.
		return IntStream.of(2, 3, 4, 18, 8, 9).noneMatch(
				code -> action.equals(WorkflowActionTypeDao.getTypeName(code)));
	}

	private String getActionCode(Map<String, Object> step, String action) {
		if (step.get("action") instanceof String) {
			// A String action must be a decimal integer; otherwise Integer.parseInt throws
			// NumberFormatException.
			return WorkflowActionTypeDao.getTypeName(Integer.parseInt((String) step.get("action")));

		} else if (step.get("action") instanceof Long) {
			return WorkflowActionTypeDao.getTypeName(((Long) step.get("action")).intValue());
		}
		return action;
	}

	private void dispatchDocuments(Long portfolioId, List<Map<String, Object>> signaturePositions, String action, String serverUrl, Map<Long, List<String>> docActionMap)
			throws StatusException, SQLException {
		// Documents are loaded once per step, and each position's docid must be a Long that
		// matches a document id.
		List<WorkflDocument> signatureDocuments = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).listByPortfolio(portfolioId, true, connection);
		for (Map<String, Object> position : signaturePositions) {
			Long docID = (Long) position.get("docid");
			docActionMap.computeIfAbsent(docID, k -> new ArrayList<>());
			List<String> actions = docActionMap.get(docID);
			if (!actions.contains(action)) {
				actions.add(action);
				// A docid that is not in the portfolio throws IllegalArgumentException on the
				// calling thread, which stops the remaining positions and steps; threads already
				// started keep running.
				WorkflDocument document = signatureDocuments.stream()
						.filter(doc -> Objects.equals(doc.getDocumentId(), docID))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException("Document not found: " + docID));
				// The thread is started but never joined; an ErrorCodeException from processing is
				// logged here and never reaches the caller.
				Thread documentThread = new Thread(() -> {
					try {
						processDocument(action, document, serverUrl);
					} catch (ErrorCodeException e) {
						Logger.logException(e);
						Logger.logVerbose("Document Processing with KI-Server failed.");
					}
				});
				documentThread.start();
			}
		}
	}

	private void processDocument(String action, WorkflDocumentView document, String serverUrl) throws ErrorCodeException {
		String documentText = joinText(DataIndexer.index(document.getDocumentContent()));
		try {
			postDocument(document.getDocumentName(), documentText, action, serverUrl);

		} catch (IOException e) {
			throw new ErrorCodeException("Failed to save document to KI server", e);
		}
	}

	private String joinText(Iterable<Paragraph> doc) {
		// Each node's text is followed by one space, with no other break between paragraphs:
		// paragraphs [a, b] and [c] give "a b c ".
		StringBuilder fullText = new StringBuilder();

		for (Iterator paragraphs = doc.iterator(); paragraphs.hasNext(); ) {
            Paragraph paragraph = (Paragraph) paragraphs.next();
            Iterator nodes = paragraph.iterator();

            while (nodes.hasNext()) {
                Node node = (Node) nodes.next();
                fullText.append(node.getText()).append(' ');
            }
        }

		return fullText.toString();
	}

	private void postDocument(String documentName, String documentText, String action, String serverUrl) throws IOException {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		int timeout = 30;
		String contentType = "application/json";
		try {
			// The JSON body carries documentName, documentText and category and is sent as UTF-8
			// bytes in a POST with timeout 30.
			Map<String, Object> payload = new HashMap<>();
			payload.put("documentName", documentName);
			payload.put("documentText", documentText);
			payload.put("category", action);
			String payloadString = JsonFormatter.toJson(payload);
			byte[] payloadData = payloadString.getBytes(StandardCharsets.UTF_8);

			HttpRequest httpRequest = new CodeGrantExchange(serverUrl, "POST", timeout, headers, payloadData, contentType, null, null);

			httpRequest.send();
			HttpResponse response = httpRequest.readResponse(false);
			String charset = response.getCharset();
			// The reply is decoded with its declared charset, or UTF-8 when none is given, and is
			// only logged.
			String responseBody = new String(response.getBody(), charset == null ? "UTF-8" : charset);

			Logger.logVerbose("KI-Server well known URLs response: " + responseBody);

		} catch (StatusException e) {
			// A StatusException raised while sending or reading becomes an IOException that names
			// the server URL.
			throw new IOException("Error while sending document to KI-Server. " + "Error while processing Document on the KI-Server at:  " + serverUrl + "'. Exception: " + e.getLocalizedMessage(), e);

		}
	}


}
