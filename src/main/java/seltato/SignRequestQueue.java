package seltato;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Objects;

/*
 * A queue of SignJobs that share the same requirements
 * on the sign unit that may process them.
 */
class SignRequestQueue {
    /**
     * ID_LOCK guards NEXT_ID, so queues built at the same time on different threads still get
     * distinct ids, starting at 1.
     */
    private static final Object ID_LOCK = new Object();
    private static long NEXT_ID = 1;

    private long queueId;
    private Date createdAt;

    //Requests waiting to be processed
    private LinkedList<SignJob> pendingRequests;
    
    private SignUnitManager signUnitSource;

    //Currently processing signature requests
    private LinkedList<SignJob> activeRequests;

    private final Object finishLock = new Object();

    private boolean finished;

    private SignException error;

    private Long requiredSignUnitId;
    private Long requiredUserId;
    private Long requiredUserGroupId;
    private Boolean sealRequired;
    private boolean pseudonymAllowed;

    private boolean softKeyAssigned;
    
    private int timeoutSeconds;
    
    private Connection connection;

    protected SignRequestQueue(SignUnitManager signUnitSource, SignJob[] requests, int timeoutSeconds,
                               Long requiredSignUnitId, Long requiredUserId, Long requiredUserGroupId, 
                               Boolean sealRequired, boolean pseudonymAllowed, boolean softKeyAssigned, Connection connection) {

        // The read and the increment must happen under one lock, or two constructors could take
        // the same id.
        synchronized (ID_LOCK) {
            this.queueId = NEXT_ID;
            NEXT_ID ++;
        }

        this.createdAt = new Date();
        this.signUnitSource = signUnitSource;
        this.timeoutSeconds = timeoutSeconds;
        this.requiredSignUnitId = requiredSignUnitId;
        this.requiredUserId = requiredUserId;
        this.requiredUserGroupId = requiredUserGroupId;
        this.sealRequired = sealRequired;
        this.pseudonymAllowed = pseudonymAllowed;
        this.softKeyAssigned = softKeyAssigned;
        this.connection = connection;

        Logger.logInfo("Creating a sign-request-queue. Required signUnitId=" + (requiredSignUnitId == null ? "any" : requiredSignUnitId.toString())
                + ", required userIdId=" + (requiredUserId == null ? "any" : requiredUserId.toString())
                + ", required userGroupId=" + (requiredUserGroupId == null ? "any" : requiredUserGroupId.toString()) 
                + ", pseudonym " + (pseudonymAllowed ? "" : "NOT ") + "allowed, soft key assigned="
                + softKeyAssigned+ ". "
                + (sealRequired == null ? "Don't care if the sign unit contains a seal." : "The sign unit must " + (sealRequired ? "" : "not ") + "contain a seal."));
        
        //Initialize the SignJobs and chain the parent queue to each one.
        this.pendingRequests = new LinkedList<SignJob>(Arrays.asList(requests));
        
        for (SignJob job : this.pendingRequests) {
            job.setSignRequest(this);
        }
        
        this.activeRequests = new LinkedList<SignJob>();
        
        // Jobs are numbered from 1 in list order, and the number becomes the job's sig type as a
        // string. For example, the third job gets "3".
        int sigTypeIndex = 0;
        
        for (SignJob job : this.pendingRequests) {
            sigTypeIndex++;
            Objects.requireNonNull(job, "Sign-request " + sigTypeIndex +" in list is null.");
            job.setSigType(Integer.toString(sigTypeIndex));
        }
    }
    
    /**
     * Returns the next pending sign request for the given sign unit.
     * Throws a NoSuchElementException if the sign unit does not meet the
     * requirements of this queue. If the queue is empty and !wait, null
     * is returned. If the queue is empty and wait, a NoSuchElementException
     * is thrown when no request is active, else it waits once (up to 50 ms)
     * for a request to come back and returns null if none did.
     */
    protected synchronized SignJob getNext(SignUnit2 freeSignUnit, boolean wait) {
        
        // An ineligible unit gets an exception rather than null, so callers can tell "not
        // eligible" apart from "nothing pending right now".
        if (!freeSignUnit.checkClearance(this.requiredSignUnitId, this.requiredUserId, this.requiredUserGroupId, this.sealRequired, this.pseudonymAllowed, this.connection))
            throw new NoSuchElementException();
        
        SignJob job = null;
        // With wait set, this loop runs at most twice. wait is cleared before the single 50 ms
        // wait, so a second empty attempt returns null.
        while (job == null) {
            try {
                job = pendingRequests.removeFirst();
            }
            catch (NoSuchElementException ex) {
                if (wait) {
                    wait = false; //don't wait again
                    // With no active job, nothing can be requeued, so waiting is pointless and the
                    // empty-queue exception is passed on.
                    if (activeRequests.isEmpty()) {
                        throw ex;
                    }
                    try {
                        // wait releases this queue's monitor, so requeue and releaseRequest can
                        // run and wake this thread early.
                        wait(50);
                    }
                    catch (InterruptedException ex2) { Logger.logException(ex2, "Interrupted in SignUnit.getNext()"); }
                }
                else //!wait
                    return null;
            }
        }
        // The job stays active until releaseRequest or requeue removes it. While any job is
        // active, the timeout thread keeps resetting its clock.
        activeRequests.add(job);
        return job;
    }
    
    /*
     * Removes the job from the queue of active requests and
     * notifies waiting threads after that.
     */
    protected synchronized void releaseRequest(SignJob job) {
        activeRequests.remove(job);
        // Wakes every getNext caller blocked in its 50 ms wait on this monitor.
        notifyAll();
    }
    
    public boolean isServableBy(SignUnit2 unit) {
        return unit.checkClearance(this.requiredSignUnitId, this.requiredUserId, this.requiredUserGroupId, this.sealRequired, this.pseudonymAllowed, this.connection);
    }

    /*
     * Puts a sign job back into the 'pending request' queue
     * and notifies a thread waiting for the next one.
     */
    protected synchronized void requeue(SignJob job) {
        // A requeued job goes behind the jobs that are still pending.
        pendingRequests.add(job); //Add to end of list
        activeRequests.remove(job);
        // One returned job can serve only one caller, so a single waiter is woken.
        notify(); //Wakes a single waiting thread
    }

    public Long getRequiredUserId() {
        return requiredUserId;
    }

    public Long getRequiredUserGroupId() {
        return requiredUserGroupId;
    }

    protected int getPendingCount() { return pendingRequests.size(); }

    protected boolean isPendingEmpty() {
        return !pendingRequests.iterator().hasNext();
    }

    /**
     * Stores the error for rethrowError. Only when signalCompletion is set does it also end
     * awaitCompletion; otherwise the error surfaces once the queue finishes.
     */
    public void signalError(SignException pxe, boolean signalCompletion) {
        this.error = pxe;
        if (signalCompletion) {
            synchronized (finishLock) {
                finished = true;
                finishLock.notifyAll();
            }
        }
    }

    public void rethrowError() throws SignException {
        if(null != this.error)
            throw this.error;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Starts the watcher thread, blocks until the queue is finished, then rethrows any stored
     * error. Because finished is checked under finishLock, a completion signalled before the wait
     * is not missed.
     */
    protected void awaitCompletion() throws SignException {
        NoCardTimeoutThread wt = new NoCardTimeoutThread(this);
        wt.start();
        synchronized (finishLock) {
            if (!finished) {
                try {
                    // An interrupt ends the wait without finished being set; any error stored so
                    // far is still rethrown.
                    finishLock.wait();
                }
                catch(InterruptedException ix) {
                    Logger.logWarning("Interrupted while waiting for a sign request queue to finish: "+ix.getMessage());
                    Logger.logException(ix);
                }
            }
        }
        rethrowError();
    }
    
    public Connection getConnection() {
        return this.connection;
    }

    /**
     * Signals completion once no request is pending or active, and cancels
     * the pending requests when no suitable sign unit becomes available
     * within the timeout.
     */
    class NoCardTimeoutThread extends Thread {
        private SignRequestQueue owner;

        public NoCardTimeoutThread(SignRequestQueue theBatch) {
            // A daemon thread, so a watcher that is still polling does not keep the JVM alive.
            this.setDaemon(true);
            owner = theBatch;
        }

        @Override
        public void run() {

            /*
             * When:
             * - no request is active
             * - requests are still pending
             * - and no suitable sign unit has been available for > TIMEOUT
             * Then cancel the queue.
             */
            long waitStart = System.currentTimeMillis();
            while(true) {
                // Takes the queue monitor, the same lock getNext and requeue use, so the active
                // and pending lists are seen together.
                synchronized (owner) {
                    if (!activeRequests.isEmpty()) {
                        // While any job is active, the no-unit clock restarts.
                        waitStart = System.currentTimeMillis();
                    }
                    else {
                        if (pendingRequests.isEmpty()) {
                            // The lock order here is queue monitor, then finishLock. signalError
                            // takes finishLock alone; keep this order.
                            synchronized (finishLock) {
                                finished = true;
                                finishLock.notifyAll();
                            }
                            return;
                        }
                        else if (softKeyAssigned || signUnitSource.hasAvailableUnit(owner)) {
                            if (softKeyAssigned) {
                                Logger.logVerbose("A suitable SoftSignUnit has been assigned to this signature request.");
                            }
                            else {
                                Logger.logVerbose("At least one suitable, enabled smartcard sign unit is available for this signature request.");
                            }
                            // A suitable unit or an assigned soft key restarts the clock, so only
                            // time spent with no usable unit counts.
                            waitStart = System.currentTimeMillis();
                        }
                        else if (owner.timeoutSeconds != 0 && System.currentTimeMillis() - waitStart > owner.timeoutSeconds * 1000) {
                            String msg = owner.timeoutSeconds < 0 ? "because no suitable smartcard or soft token is available."
                                                                  : "because the timeout of " + owner.timeoutSeconds + " seconds for waiting for a suitable smart card and its PIN or for a suitable soft token has been hit.";
                            Logger.logWarning("Interrupting a sign request queue, " + msg);
                            error = new SignException(false, pendingRequests.size()+" documents could not be signed, " + msg);
                            // No job is active at this point, so every remaining job is dropped
                            // and counted in the error message.
                            pendingRequests.clear();
                            synchronized (finishLock) {
                                finished = true;
                                finishLock.notifyAll();
                            }
                            break;
                        }
                    }
                }
                try {
                    // Polls every 5 ms, holding no lock while sleeping.
                    sleep(5); //(Re)check for newly connected sign unit every 5 ms
                }
                catch(InterruptedException ignored) { Logger.logWarning("NoCardTimeOutThread interrupted during sleep: "+ignored.getMessage()); }
            }
        }
    }
}
