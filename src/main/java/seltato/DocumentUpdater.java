package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.bo.SigAnnotation;
import welroren.secpki.bo.DocumentSig;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowContext;

/**
 * Base of the portal resources that work on documents of the signature portal: it adds the
 * licence check of the portal and the user the request acts for.
 */
public abstract class DocumentUpdater extends RestResourceBase {

    /**
     * True when a licence is installed and has not expired. Resources refuse their work when it
     * is false.
     */
    protected boolean isPortalLicensed() {
        final AppContext appContext = AppContext.getCurrentContext();
        final LicenceConfig licence = appContext == null ? null : appContext.getLicenceConfig();
        // A missing context or licence counts as unlicensed. The error is logged on every call
        // that fails.
        if (licence == null || !licence.isLicenceSet() || licence.isExpired()) {
            Logger.logError("The licence of the server is missing or expired. Inform the administrator.");
            return false;
        }
        return true;
    }

    /**
     * The name of the application the resource belongs to, used for its pages.
     */
    public String getAppName(AppContext appContext, Connection connection) {
        // The arguments are not used; the result is always the dashboard path.
        return DashboardPage.dashboardPath;
    }

    /**
     * The id of the user the request acts for: the user of the session.
     *
     * @param allowError with true, a request without a user is rejected instead of giving null.
     */
    protected Long getCurrentUserId(boolean allowError, AppContext appContext, Connection connection) throws ErrorCodeException {
        final Long userId = getEffectiveUserId();
        // With allowError false, a request without a user gives null instead of 401.
        if (userId == null && allowError) {
            throw new ErrorCodeException("No user is logged in for REST url '" + getFullPath() + "'.", 401);
        }
        return userId;
    }

    /**
     * The visible signature of the request: its reason, location and contact information.
     */
    protected DocumentInfo createDocumentInfo(Map<String, Object> requestData) {
        DocumentInfo item = new DocumentInfo();
        String reason = MapValues.getString(requestData, "reason");
        if (reason != null) {
            item.setReason(reason);
        }
        String location = MapValues.getString(requestData, "location");
        if (location != null) {
            item.setLocation(location);
        }
        String contactInfo = MapValues.getString(requestData, "contactinfo", "contact_info");
        if (contactInfo != null) {
            item.setContactInfo(contactInfo);
        }
        return item;
    }

    /**
     * The visible signature with the appearance of the annotation (the time stamp annotation for a
     * QR code) and the signer as contact; with useDeviceInfo the client of the request is the
     * location.
     *
     * @param portfolioId (may be null) the portfolio the document belongs to
     */
    protected DocumentInfo prepareDocumentInfo(DocumentInfo item, SigAnnotation annotation, SigAnnotation qrAnnotation,
            IdProfile signer, boolean useDeviceInfo, Map<String, Object> requestData, Long portfolioId,
            AppContext appContext, Connection connection) {
        // Works on a copy; the given item is left unchanged.
        DocumentInfo prepared = new DocumentInfo(item);
        // The QR annotation is used only for a QR item and only when one is given; otherwise the
        // plain annotation is used, which may be null.
        SigAnnotation appearance = item.isQrCode() && qrAnnotation != null ? qrAnnotation : annotation;
        if (appearance != null) {
            if (appearance.getWidth() != null) {
                prepared.setWidth(appearance.getWidth().intValue());
            }
            if (appearance.getHeight() != null) {
                prepared.setHeight(appearance.getHeight().intValue());
            }
        }
        // The signer becomes the contact only when the item has no contact information.
        if (signer != null && prepared.getContactInfo() == null) {
            prepared.setContactInfo(signer.getDisplayString());
        }
        // A reason in the request replaces the reason of the item.
        String reason = MapValues.getString(requestData, "reason");
        if (reason != null) {
            prepared.setReason(reason);
        }
        // Without an access checker, the location of the item is kept even with useDeviceInfo.
        if (useDeviceInfo && accessChecker != null) {
            prepared.setLocation(accessChecker.getUserAgent());
        }
        return prepared;
    }

    /**
     * The document of a signature request, with the signature format of its content (3 PDF, 4 XML,
     * 0 others). The visible signatures go with the document of the process; a document signed
     * invisibly gets none.
     */
    protected DocumentSig createDocumentSig(byte[] content, String fileName, int signatureFormatType, Long creationTime,
            DocumentInfo[] items, Map<String, Object> signatureOptions, boolean visible, AppContext appContext) {
        DocumentSig documentSig = new DocumentSig();
        documentSig.setDocument(content);
        documentSig.setSignatureFormatType(Integer.valueOf(signatureFormatType));
        // A null creation time is logged as the start of the epoch.
        Logger.logVerbose("Document '" + fileName + "' of " + new java.util.Date(creationTime == null ? 0L : creationTime)
                + " to be signed " + (visible && items != null ? "with " + items.length + " visible signatures." : "invisibly."));
        return documentSig;
    }

    /** The key of the session cache that holds the signature processes of the session. */
    private static final String SIGN_PROCESSES = "signProcesses";

    /**
     * Keeps a signature process in the session under its process id, so later requests of the
     * session find it.
     */
    @SuppressWarnings("unchecked")
    public static void registerSignProcess(AbstractServerSession session, SignProcessBase process) {
        // A process without an id is silently not kept.
        if (session == null || process == null || process.getProcessId() == null) {
            return;
        }
        // The session lock keeps two requests from each creating a map, where one would lose the
        // other's process. The map is concurrent because findSignProcess reads and removes without
        // the lock.
        synchronized (session) {
            Map<String, SignProcessBase> processes = session.hasCachedMap(SIGN_PROCESSES)
                    ? (Map<String, SignProcessBase>) session.getCachedMap(SIGN_PROCESSES) : null;
            if (processes == null) {
                processes = new java.util.concurrent.ConcurrentHashMap<>();
                session.putCachedMap(SIGN_PROCESSES, processes);
            }
            // The key is the id's string form, so lookups must use the same form. Registering the
            // same id again replaces the process.
            processes.put(String.valueOf(process.getProcessId()), process);
        }
    }

    /**
     * The signature process of the session with the given id, or null when the session has none
     * of that id or it has expired.
     */
    @SuppressWarnings("unchecked")
    public static SignProcessBase findSignProcess(AbstractServerSession session, String processId) {
        if (session == null || processId == null || !session.hasCachedMap(SIGN_PROCESSES)) {
            return null;
        }
        final Map<String, SignProcessBase> processes = (Map<String, SignProcessBase>) session.getCachedMap(SIGN_PROCESSES);
        final SignProcessBase process = processes == null ? null : processes.get(processId);
        // An expired process is removed from the session when it is looked up.
        if (process != null && process.isExpired()) {
            processes.remove(processId);
            return null;
        }
        return process;
    }

    /**
     * Same as findSignProcess.
     */
    public static SignProcessBase findSignatureProcess(AbstractServerSession session, String processId) {
        return findSignProcess(session, processId);
    }

    /**
     * Same as findSignProcess.
     */
    public static SignProcessBase getSignatureProcess(AbstractServerSession session, String processId) {
        return findSignProcess(session, processId);
    }

    /** Same as {@link #loadWorkflowContextByName}: the workflow context with the given name. */
    protected WorkflowContext findContextByName(String name, AppContext appContext, Connection connection) throws SQLException, StatusException {
        return loadWorkflowContextByName(name, appContext, connection);
    }
}
