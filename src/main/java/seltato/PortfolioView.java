/*
 * Builds the data behind a portfolio QR code view for a real portfolio, decides whether the view
 * can be opened, and produces the portfolio download. Identifiers come from the details map filled
 * by the constructors, while view settings and workflow configuration are looked up by this view's
 * id. buildDetails and buildExtraDetails both go through buildItems, which loads settings and the
 * portfolio, then appends item maps in a fixed order: revocation warnings, title, note, general
 * info, signatories, actions and login action. getSupplementalDetails checks the download
 * permission, reads zip options from workflow configuration and hands them to the zip builder.
 * Failures in item building become RuntimeExceptions, while download failures become
 * StatusExceptions.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioView extends DocumentView {

    public PortfolioView() {
        this.viewType = DocumentViewType.PORTFOLIO_VIEW;
        this.viewKind = ViewVersion.V1;
    }

    /**
     * Restores a view from an existing entity, id, version and details map; the map is stored as
     * given.
     */
    public PortfolioView(DocumentEntity entity, Long id, ViewVersion viewVersion, Map<String, Object> details){
        this.entity = entity;
        this.id = id;
        this.viewType = DocumentViewType.PORTFOLIO_VIEW;
        this.viewKind = viewVersion;
        this.details = details;
    }

    /**
     * Creates a fresh entity and stores the five identifiers under the detail keys that the
     * getters and download code read back, such as "portfolio_id" and "workstep_signer_id".
     */
    public PortfolioView(Long id, Long portfolioId, String portfolioTransactionId, Long workstepId, Long workstepSignerId, String externalSecret) {
        this.entity = DocumentEntity.create();
        this.viewType =DocumentViewType.PORTFOLIO_VIEW;
        this.id = id;
        this.viewKind =ViewVersion.V1;

        Map<String, Object> details = new HashMap<>();
        details.put("portfolio_id", portfolioId);
        details.put("portfolio_transaction_id", portfolioTransactionId);
        details.put("workstep_id", workstepId);
        details.put("workstep_signer_id", workstepSignerId);
        details.put("external_secret", externalSecret);

        this.details = details;
    }

    /**
     * Reads the portfolio id from the details map via the inherited detail accessor; used by item
     * building, availability and download.
     */
    private final Long getPortfolioId() throws PortfolioException {
        return this.getLongDetail("portfolio_id");
    }

    private final String getTransactionId() throws PortfolioException {
        return this.getStringDetail("portfolio_transaction_id");
    }

    /**
     * The basic details are the public variant, built with the logged-in flag false.
     */
    @Override
    public Map<String, Object> buildDetails(OrgTheme theme, Locale locale, Long organizationId, AppContext appContext, SecAppServerThread secAppServerThread, Connection connection) {
        return buildItems(theme, locale, organizationId, appContext, secAppServerThread, connection, false);
    }

    /**
     * The extra details are the internal variant, built with the logged-in flag true.
     */
    @Override
    public Map<String, Object> buildExtraDetails(OrgTheme theme, Locale locale, Long organizationId, AppContext appContext, SecAppServerThread secAppServerThread, Connection connection) {
        return buildItems(theme, locale, organizationId, appContext, secAppServerThread, connection, true);
    }

    /**
     * Reads the settings for the caller's audience and maps their accessible flag to an
     * availability; if loading fails the error is logged and REQUIRES_LOGIN is returned.
     */
    @Override
    public ViewAvailability createDocument(boolean isLoggedIn, Connection connection) {
        QrViewType qrViewType = isLoggedIn ? QrViewType.QRCODE_INTERNAL_VIEW : QrViewType.QRCODE_PUBLIC_VIEW;
        PortfolioViewSettingsService viewSettings = BusinessLogicRegistry.getInstance(PortfolioViewSettingsService.class);
        try {
            return resolveAvailability(isLoggedIn, viewSettings.getOrCreateViewSettings(qrViewType, this.id, connection).isAccessible());
        } catch (Exception ex) {
            Logger.logException(ex, "Retrieving ViewSettingConfig failed.");
            return ViewAvailability.REQUIRES_LOGIN;
        }
    }

    /**
     * Accessible settings win regardless of login; otherwise a logged-in caller gets
     * REQUIRES_CONFIGURATION and an anonymous one REQUIRES_LOGIN. Example: loggedIn true,
     * settingsValid false gives REQUIRES_CONFIGURATION.
     */
    private ViewAvailability resolveAvailability(boolean loggedIn, boolean settingsValid) {
        if (settingsValid) {
            return ViewAvailability.AVAILABLE;
        } else if (loggedIn) {
            return ViewAvailability.REQUIRES_CONFIGURATION;
        }
        return ViewAvailability.REQUIRES_LOGIN;
    }

    /**
     * Collects items into one list returned under "items". Every exception, including the
     * RuntimeExceptions thrown by signatory building, is wrapped in a new RuntimeException with
     * the cause attached.
     */
    private Map<String, Object> buildItems(OrgTheme theme, Locale locale, Long organizationId, AppContext appContext, SecAppServerThread secAppServerThread, Connection connection, boolean isLoggedIn) {
        PortfolioCleanupService portfolioCleanupService = new PortfolioCleanupService(appContext, secAppServerThread);
        WorkflowHistoryDao2 workflowHistoryDao = new WorkflowHistoryDao2(appContext, secAppServerThread);
        PortfolioViewSettingsService viewSettings = new PortfolioViewSettingsService(appContext, secAppServerThread);
        QRCodeViewService qrCodeViewService = new QRCodeViewService(appContext, secAppServerThread);
        PortfolioMetaDataDao portfolioMetaDataDao = BusinessLogicRegistry.getInstance(PortfolioMetaDataDao.class);

        try {
            QrViewType qrViewType = isLoggedIn ? QrViewType.QRCODE_INTERNAL_VIEW : QrViewType.QRCODE_PUBLIC_VIEW;

            // Settings are selected by this view's id.
            PortfolioViewOptions portfolioViewSettingsConfig = viewSettings.getOrCreateViewSettings(qrViewType, this.id, connection);
            // The portfolio is read once and then passed to every item builder that needs it.
            WorkflPortfolio portfolio = portfolioCleanupService.getPortfolio(getPortfolioId(), connection);

            Map<String, Object> qrCodeViewResponse = new HashMap<>();
            List<Map<String, Object>> qrCodeViewItems = new ArrayList<>();

            // Warnings are added before the title, so revoked documents appear at the top of the
            // list.
            addRevocationWarnings(portfolio, qrCodeViewItems, locale, appContext, theme, connection);

            addTitleItem(qrCodeViewItems, portfolio);

            if(portfolioViewSettingsConfig.getDetails().isPresent()){
                addNoteItem(qrCodeViewItems, portfolioViewSettingsConfig.getDetails().get());
            }

            if(portfolioViewSettingsConfig.isGeneralInfo()) {
                addGeneralInfoItem(qrCodeViewItems, portfolio, workflowHistoryDao, connection, theme, locale);
            }

            if(portfolioViewSettingsConfig.isSignatories()) {
                qrCodeViewItems.add(buildSignatoriesItem(portfolio, connection, appContext, secAppServerThread, theme, locale));
            }

            if(portfolioViewSettingsConfig.isExportable()) {
                addActionsItem(qrCodeViewItems, portfolioViewSettingsConfig);
            }

            // Anonymous callers see a login action only if the internal settings for this id are
            // accessible, which takes a second settings lookup.
            if(!isLoggedIn) {
                PortfolioViewOptions portfolioViewSettingsConfigInternal = viewSettings.getOrCreateViewSettings(QrViewType.QRCODE_INTERNAL_VIEW, this.id, connection);
                if(portfolioViewSettingsConfigInternal.isAccessible()){
                    addLoginActionItem(qrCodeViewItems);
                }
            }
            qrCodeViewResponse.put("items", qrCodeViewItems);
            return qrCodeViewResponse;
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving data for portfolio", e);
        }
    }

    /**
     * Fills the theme pattern for the document's revocation type with three values in this order:
     * bold escaped document name, formatted revocation date and escaped revoker name.
     */
    private String formatRevocationMessage(WorkflDocument document, Locale locale, OrgTheme theme, AppContext appContext) {
        try {
            // Only the document name and the revoker name are escaped; the strong tags are added
            // afterwards so they stay markup.
            String docName = "<strong>" + escapeHtml(document.getName()) + "</strong>";
            String revokeDate = DateFormatting.formatLocalDateTime(document.getRevokedDate(), locale);
            String revokerName = escapeHtml(SecPkiSessionRegistry.getInstance().getUserService().getUserName(document.getRevokedById()));
            String messageKey = DocumentTypeResolver.resolve(document.getRevocationType()).getMessageKey();
            String pattern = theme.getTextForLocale(messageKey, locale);

            return String.format(pattern, docName, revokeDate, revokerName);
        } catch (SQLException | ErrorCodeException | StatusException e) {
            Logger.logException(e,"Error during formatting revocation message.");
            return "Revocation message could not be loaded.";
        }
    }

    /**
     * Escapes the five HTML-significant characters. A null input becomes the text "null" through
     * String.valueOf. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void addNoteItem(List<Map<String, Object>> items, String details) {
        Map<String, Object> noteItem = new HashMap<>();
        noteItem.put("type", "note");
        noteItem.put("note", details);
        items.add(noteItem);
    }

    private void addLoginActionItem(List<Map<String, Object>> items) {
        Map<String, Object> loginItem = new HashMap<>();
        loginItem.put("type", "login_action");
        items.add(loginItem);
    }

    /**
     * Uses the portfolio's own name as title, not a theme text.
     */
    private void addTitleItem(List<Map<String, Object>> items, WorkflPortfolio portfolio) {
        Map<String, Object> titleItem = new HashMap<>();
        titleItem.put("type", "title");
        titleItem.put("title", portfolio.getName());
        items.add(titleItem);
    }

    /**
     * Status fields come from PortfolioState for the portfolio type; finished_date is added only
     * when the history holds a matching entry, so clients must treat it as optional.
     */
    private void addGeneralInfoItem(List<Map<String, Object>> items, WorkflPortfolio portfolio, WorkflowHistoryDao2 historyDao, Connection connection, OrgTheme theme, Locale locale) throws SQLException, PortfolioException, StatusException {
        Map<String, Object> infoItem = new HashMap<>();
        infoItem.put("type", "general_info");
        infoItem.put("title", portfolio.getName());
        infoItem.put("started_date", DateFormatting.formatLocalDateTime(portfolio.getDateStarted(), locale));
        // status_type is the severity constant's name in lower case.
        PortfolioState portfolioState = PortfolioState.fromId(portfolio.getPortfolioType().intValue());
        infoItem.put("status_type", portfolioState.getSeverity().name().toLowerCase());
        infoItem.put("status_translated", theme.getTextForLocale(portfolioState.getResultMessageId(), locale));
        infoItem.put("status_description_translated", theme.getTextForLocale(portfolioState.getMessageId(), locale));

        Optional<String> finished_date = findFinishedDate(historyDao, connection, locale);
        if(finished_date.isPresent()) {
            infoItem.put("finished_date", finished_date.get());
        }
        items.add(infoItem);
    }

    /**
     * Returns the formatted creation date of the first history entry, in the order the DAO returns
     * them, whose workflow template id equals 3, or empty when none match.
     */
    private Optional<String> findFinishedDate(WorkflowHistoryDao2 historyDao, Connection connection, Locale locale) throws SQLException, PortfolioException, StatusException {
        // A null template id is replaced by -1 before the comparison, so such entries are skipped
        // instead of failing on unboxing.
        return historyDao.findByPortfolioId(getPortfolioId(), connection).stream()
                .filter(wh -> 3L == Optional.ofNullable(wh.getWorkflowTemplateId()).orElse(-1L))
                .map(Entity::getCreatedDate)
                .map(date -> DateFormatting.formatLocalDateTime(date, locale))
                .findFirst();
    }

    /**
     * Same rules as the preview: one entry per enabled action, and the section is added only when
     * at least one entry exists.
     */
    private void addActionsItem(List<Map<String, Object>> items, PortfolioViewOptions portfolioViewSettingsConfig) throws PortfolioException {
        List<Map<String, Object>> actions = new ArrayList<>();
        if(portfolioViewSettingsConfig.isDownloadDocument()){
            actions.add(createAction("download_portfolio", "link", getDownloadLink()));

        }
        if(portfolioViewSettingsConfig.isSharePortfolioView()){
            actions.add(createAction("share_link", null, null));
        }
        if (!actions.isEmpty()) {
            Map<String, Object> actionsItem = new HashMap<>();
            actionsItem.put("type", "actions");
            actionsItem.put("actions", actions);
            items.add(actionsItem);
        }
    }

    /**
     * The extra key is added only when both key and value are non-null, so share_link entries
     * carry only their type.
     */
    private Map<String, Object> createAction(String type, String key, Object value) {
        Map<String, Object> action = new HashMap<>();
        action.put("type", type);
        if (key != null && value != null) {
            action.put(key, value);
        }
        return action;
    }

    /**
     * Builds the download path from the entity's string form, so it depends on
     * DocumentEntity.toString.
     */
    private String getDownloadLink() {
        return "/rest/signatureportal/v1/QR/V1/" + entity.toString() + "/Download";
    }

    /**
     * Walks the portfolio's steps in the order returned by findOrderedByPortfolio and concatenates
     * the signer views each step yields, then converts each to a template map for the theme and
     * locale.
     */
    private Map<String, Object> buildSignatoriesItem(WorkflPortfolio portfolio, Connection connection, AppContext appContext, SecAppServerThread secAppServerThread,OrgTheme theme, Locale locale) throws SQLException, StatusException {
        WorkflPfStepDao2 portfolioStepStatusDao = new WorkflPfStepDao2(appContext, secAppServerThread);
        WflActionOptionRepository wflActionOptionDao = new WflActionOptionRepository(appContext, secAppServerThread);
        WflPfStepSignerDao2 wflSecStepSignerDao = new WflPfStepSignerDao2(appContext, secAppServerThread);

        List<WorkflPfStep> steps = portfolioStepStatusDao.findOrderedByPortfolio(portfolio.getId(), connection);
        PortfolioState portfolioState = PortfolioState.fromId(portfolio.getPortfolioType().intValue());
        List<SignatoryStepView> signatoryStepViews = new ArrayList<>();
        for (WorkflPfStep step : steps) {
            List<SignatoryStepView> localStepViews = buildSignatories(step, portfolioState, wflActionOptionDao, wflSecStepSignerDao, connection);
            signatoryStepViews.addAll(localStepViews);
        }

        Map<String, Object> signatoriesItem = new HashMap<>();
        signatoriesItem.put("signatories", signatoryStepViews.stream().map(signatoriesView -> signatoriesView.toTemplateMap(theme, locale)).collect(Collectors.toList()));
        signatoriesItem.put("type", "signatories");
        return signatoriesItem;
    }

    /**
     * Produces nothing unless the portfolio type counts as revoked; then adds one warning per
     * document whose revocation type is not blank.
     */
    private void addRevocationWarnings(WorkflPortfolio portfolio, List<Map<String, Object>> items, Locale locale, AppContext appContext, OrgTheme theme,Connection connection) throws SQLException, StatusException {
        if (WorkflPfStatusDao.isRevoked(portfolio.getPortfolioType().intValue())) {
            DateTimeFormatter documentRevokedFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

            WorkflDocumentDao2 workflDocumentDao = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
            List<WorkflDocument> documents = workflDocumentDao.listByPortfolio(portfolio.getId(), false, connection);

            String warningTitle = theme.getTextForLocale("80002430", locale);

            // Documents without a revocation type are skipped, so a revoked portfolio can still
            // yield no warnings.
            documents.stream()
                    .filter(doc -> StringUtils.isNotBlank(doc.getRevocationType()))
                    .forEach(doc -> {
                        String body = formatRevocationMessage(doc, locale, theme, appContext);
                        // A note that is null or only whitespace counts as absent; when present it
                        // sets both the footer title text and the footer text, so the two always
                        // appear together.
                        Optional<String> details = Optional.ofNullable(doc.getRevocationNote()).filter(s -> !s.trim().isEmpty());
                        addWarningItem(items, warningTitle, body, details.map(d -> theme.getTextForLocale("80002421", locale)), details);
                    });
        }
    }

    /**
     * Footer keys are put only when their Optional holds a value, leaving them out of the map
     * otherwise.
     */
    private void addWarningItem(List<Map<String, Object>> items, String title, String body, Optional<String> footerTitle, Optional<String> detail) {
        Map<String, Object> warningItem = new HashMap<>();
        warningItem.put("type", "warning");
        warningItem.put("title", title);
        warningItem.put("body", body);
        footerTitle.ifPresent(ft -> warningItem.put("footer_title", ft));
        detail.ifPresent(d -> warningItem.put("footer_text", d));
        items.add(warningItem);
    }

    /**
     * Fetches the step's action options and the step's signers for this portfolio, then lets
     * SignatoryStepView build the views; checked failures become a RuntimeException naming the
     * step id.
     */
    private List<SignatoryStepView> buildSignatories(WorkflPfStep step, PortfolioState portfolioState, WflActionOptionRepository wflActionOptionDao, WflPfStepSignerDao2 wflSecStepSignerDao, Connection connection) {
        try {
            return SignatoryStepView.createSignerViews(
                    step,
                    wflActionOptionDao.findByWorkflowActionId(step.getWorkflowActionId(), connection),
                    wflSecStepSignerDao.findByStepAndSigner(getPortfolioId(), step.getId(), connection),
                    portfolioState
            );
        } catch (SQLException | PortfolioException | StatusException e) {
            throw new RuntimeException("Error processing workflow step: " + step.getId(), e);
        }
    }

    // True when the view settings for the requested audience do not allow downloading.
    private boolean isDownloadDisallowed(boolean internal, Connection connection) throws StatusException {
        PortfolioViewSettingsService viewSettings = BusinessLogicRegistry.getInstance(PortfolioViewSettingsService.class);
        QrViewType qrViewType = internal ? QrViewType.QRCODE_INTERNAL_VIEW : QrViewType.QRCODE_PUBLIC_VIEW;
        try {
            return !viewSettings.getOrCreateViewSettings(qrViewType, this.id, connection).isDownloadDocument();
        } catch (Exception e) {
            Logger.logException(e, "Loading potfolio view settings config failed.");
            throw new StatusException("Loading portfolio view settings config failed: " + e.getMessage(), e);
        }
    }

    /**
     * Order matters: the permission check runs first, so a forbidden download throws before
     * auditing or any configuration is read.
     */
    @Override
    public Map<String, Object> getSupplementalDetails(boolean internal, Connection connection, AppContext appContext) throws StatusException, ErrorCodeException {
        if(isDownloadDisallowed(internal, connection)){
            throw new StatusException("Download not allowed.");
        }

        // Only internal downloads are recorded in the audit service.
        if(internal){
            SecPkiSessionRegistry.getInstance().getAuditService().record("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio");
        }

        // Each zip option has an internal and a public configuration key, chosen by the same flag
        // as the settings.
        WorkflowConf workflowConf = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConf(this.id);
        // This flag is the negation of the configured value, so an enabled genzipforsingledoc key
        // produces false here.
        boolean zipConfig = workflowConf.isEnabled(internal
                ? "genzipforsingledoc_qr_code_internal"
                : "genzipforsingledoc_qr_code_public") == false;
        boolean included = workflowConf.isEnabled(internal
                ? "addvrfyreportinzip_qr_code_internal"
                : "addvrfyreportinzip_qr_code_public");
        boolean activityLog = workflowConf.isEnabled(internal
                ? "addprotocolinzip_qr_code_internal"
                : "addprotocolinzip_qr_code_public");
        boolean signatures = workflowConf.isEnabled(internal
                ? "addsignaturesinzip_qr_code_internal"
                : "addsignaturesinzip_qr_code_public");
        boolean documents = workflowConf.isEnabled(internal
                ? "adddocumentsinzip_qr_code_internal"
                : "adddocumentsinzip_qr_code_public");

        // Documents, signatures, verification report and protocol follow configuration; uploads
        // and attachments are always excluded.
        DocumentSelection selection = new DocumentSelection();
        selection.setIncludeDocuments(documents);
        selection.setIncludeSignatures(signatures);
        selection.setIncludeVerificationReport(included);
        selection.setIncludeProtocol(activityLog);
        selection.setIncludeUploads(false);
        selection.setIncludeAttachments(false);

        try {
            WflPfStepSignerDao2 signerDao = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);
            // The signer is loaded by the stored workstep signer id; the fixed boolean arguments
            // and empty set are passed to the zip builder unchanged on every call.
            PortfolioDownload response = PortfolioZipBuilder.createZipFromPortfolioWithOptions(
                    getPortfolioId(),
                    getLongDetail("workstep_id"),
                    signerDao.findById(getLongDetail("workstep_signer_id"), connection),
                    selection,
                    true,
                    zipConfig,
                    new HashSet<>(),
                    true,
                    false,
                    false,
                    appContext,
                    connection
            );

            // A null result is reported as a StatusException, but since it is thrown inside the
            // try it is caught below and rethrown as "Download Portfolio failed: No documents to
            // download.".
            if (response != null) {
                Map<String, Object> download = new HashMap<>();
                download.put("download-portfolio", response);
                return download;
            } else {
                throw new StatusException("No documents to download.");
            }
        } catch (Exception e) {
            Logger.logException(e, "Retrieving Portfolio Download data failed.");
            throw new StatusException("Download Portfolio failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns true when the portfolio cannot be found, when its transaction id differs from the
     * stored one, or when any exception occurs; false only when the portfolio exists and the ids
     * match.
     */
    @Override
    public boolean isAvailable(Connection connection){
        try {
            PortfolioCleanupService portfolioCleanupService = BusinessLogicRegistry.getInstance(PortfolioCleanupService.class);
            WorkflPortfolio portfolio = portfolioCleanupService.getPortfolio(getPortfolioId(), connection);

            if (portfolio == null) {
                Logger.logVerbose("Portfolio not found for ID: " + getPortfolioId());
                return true;
            }

            // A null transaction id on the portfolio throws here and ends in the catch block, so
            // it also yields true.
            if(!portfolio.getTransactionId().equals(getTransactionId())) {
                Logger.logVerbose("Transaction ID mismatch for portfolio ID: " + getPortfolioId());
                return true;
            }
        } catch (Exception e) {
            Logger.logException(e, "Error while determining if PortfolioView is unavailable.");
            return true;
        }
        return false;
    }
}
