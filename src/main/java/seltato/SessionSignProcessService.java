package seltato;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts signature processes in a session: the process gets an id and is kept in the session, so
 * that the later requests of the session find it by that id.
 */
public class SessionSignProcessService {

    /** Process ids, counted on from the start time of the server so that ids are not reused. */
    private static final AtomicLong nextProcessId = new AtomicLong(System.currentTimeMillis());

    private final AbstractServerSession session;

    public SessionSignProcessService(AbstractServerSession session) {
        this.session = session;
    }

    /**
     * Keeps the process in the session and returns its id. A process without id gets a new one.
     *
     * @param process the process to start
     * @param orgId the organisation of the request, which must be the one of the process
     * @return the id of the process
     * @throws ErrorCodeException there is no session, or the process belongs to another organisation
     */
    public String startSignProcess(SignProcessBase process, Long orgId) throws ErrorCodeException {
        // Checked first, so a missing session gives 401 even when the organisation is also wrong.
        if (session == null) {
            throw new ErrorCodeException("Cannot start a signature process without a session.", 401);
        }
        // A null orgId is refused here, whereas updateProcessOrgId then skips the organisation
        // check.
        if (orgId == null || !orgId.equals(process.getOrgId())) {
            throw new ErrorCodeException("Cannot start a signature process for organisation " + process.getOrgId()
                    + " in a request of organisation " + orgId + ".", 403);
        }
        // An id that is already set is kept, so starting the same process again uses the same id.
        if (process.getProcessId() == null) {
            // incrementAndGet keeps ids unique across threads. For example, a start value of 1000
            // gives 1001, then 1002.
            process.setProcessId(Long.valueOf(nextProcessId.incrementAndGet()));
        }
        DocumentUpdater.registerSignProcess(session, process);
        return String.valueOf(process.getProcessId());
    }

    /**
     * Checks that the process of the session with the id belongs to the organisation; the
     * organisation of a process is fixed when it is made.
     *
     * @throws ErrorCodeException there is no such process, or it belongs to another organisation
     */
    public void updateProcessOrgId(String processId, Long orgId) throws ErrorCodeException {
        final SignProcessBase process = DocumentUpdater.findSignProcess(session, processId);
        // Also reached when the session holds no process with this id.
        if (process == null) {
            throw new ErrorCodeException("Signature process '" + processId + "' not found.", 404);
        }
        // With a null orgId only the existence of the process is checked.
        if (orgId != null && !orgId.equals(process.getOrgId())) {
            throw new ErrorCodeException("The signature process '" + processId + "' belongs to organisation "
                    + process.getOrgId() + ", not to " + orgId + ".", 403);
        }
    }
}
