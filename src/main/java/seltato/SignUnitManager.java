package seltato;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import welroren.smartcard.ctapi.CtApi;
import welroren.smartcard.pkcs11.Pkcs11;

/**
 * Manages a set of {@link SignUnit2}s and distributes {@link SignRequestQueue}s among them.
 */
public abstract class SignUnitManager implements SignUnitEventListener
{
	/**
	 * All {@link SignUnit2}s managed by this {@link SignUnitManager}.
	 */
	protected volatile SignUnit2[] signUnits;

    /**
	 * the open {@link SignRequestQueue}s allowed to be served. Access to this must be synchronized.
	 */
	private List<SignRequestQueue> requestQueue = new LinkedList<SignRequestQueue>();

	/**
	 * The {@link ServiceContext2} of this manager.
	 */
	protected ServiceContext2 listener;

	/**
	 * Creates a new {@link SignUnitManager} and registers a shutdown hook that closes it.
	 */
	protected SignUnitManager() {
		// Every instance registers its own hook. The hook keeps a reference to this manager until
		// the VM exits.
		Thread ret = new Thread(new ShutdownHook());
		Runtime.getRuntime().addShutdownHook(ret);
    }

	
	/**
	 * Return the current listener.
	 * @return the current listener
	 */
	public ServiceContext2 getListener() {
		return this.listener;
	}

    /**
     * Returns a list of managed readers
     */
    protected SignUnit2[] getSignUnits() {
		return signUnits;
    }

    /** Same as {@link #getSignUnits()}. */
    public SignUnit2[] getAll() {
		return getSignUnits();
    }

    /**
     * Returns the managed unit with the given id, or null when there is none
     */
    public SignUnit2 getSignUnit(int id) {
		SignUnit2[] units = signUnits;
		if (null != units) {
			for (SignUnit2 unit : units) {
				if (null != unit && unit.getSignUnitId() == id) {
					return unit;
				}
			}
		}
		return null;
    }


    /**
     * Returns the highest {@link SignUnit2#getSignUnitId()} value of all managed readers, or 0 if there are none.
     */
    protected long getMaxWaitTime() {
		// Stays 0 when there are no units or no value is positive.
		long maxWaitTime = 0;
		if ( null != signUnits) {
		    for (SignUnit2 signUnit : signUnits) {
		        long  signUnitWaitTime = signUnit.getSignUnitId();
		        if (signUnitWaitTime > maxWaitTime) {
		            maxWaitTime = signUnitWaitTime;
		        }
		    }
		}
		return maxWaitTime;
    }

    /**
	 * Digitally signs or seals one or more messages or documents supplied as {@link SignJob}s.
	 * @param jobs one or more jobs to sign.
	 * @param signUnit optional {@link SignUnit2} to sign with, in addition to the managed ones.
	 * @param requiredUserId the required user id, or null
	 * @param requiredUserGroupId the required user group id, or null
	 * @param requiredSigUnitId the required sign unit id, or null
	 * @param sealingRequired whether sealing is required, or null
	 * @param pseudonymAllowed whether pseudonyms are allowed
	 * @param throwOnError whether to throw an error on failed signing of any document
	 * @param maxWaitSeconds the wait time passed on to the {@link SignRequestQueue}
	 * @param callContext the database connection of the call
	 * @throws SignException if signing was not successful.
    */
    public void signDocuments( SignJob[] jobs,
                        	   SignUnit2 signUnit,
                        	   Long requiredUserId,
                        	   Long requiredUserGroupId,
                        	   Long requiredSigUnitId,
                        	   Boolean sealingRequired,
                        	   boolean pseudonymAllowed,
                        	   boolean throwOnError,
                        	   int maxWaitSeconds,
                        	   Connection callContext) throws SignException
    {
    	// initialize all sign requests that shall be served and enqueue it
        SignRequestQueue signRequest = new SignRequestQueue(this, jobs, maxWaitSeconds,
        		                              requiredUserId, requiredUserGroupId, requiredSigUnitId, sealingRequired,
        		                              pseudonymAllowed, null != signUnit, callContext);
        // Registered before the units get the queue, so a unit whose card is inserted meanwhile is
        // offered it by onSignUnitSelected.
        synchronized (requestQueue) {
		requestQueue.add(signRequest);
	}
	// A set, so the optional extra unit is enqueued only once if it equals a managed one by equals
	// and hashCode.
	Set<SignUnit2> signers = new HashSet<SignUnit2>();
	// Read once into a local, since close() may clear the volatile field.
	SignUnit2 [] availableSignUnits = getSignUnits();
	if(null != availableSignUnits)
		signers.addAll(Arrays.asList(availableSignUnits));
	if(null != signUnit)
		signers.add(signUnit);
	if(signers.isEmpty()) {
		synchronized (requestQueue) {
			requestQueue.remove(signRequest);
		}
		throw new SignException(false, "There are no sign units available.");
	}
        for(SignUnit2 s : signers)
	    {
		s.enqueueSignRequest(signRequest);
	}
	// wait until all requests have been served.
	Logger.logVerbose("Waiting for sign request queue to finish");

	try {
		signRequest.awaitCompletion();
	} catch (SignException e1) {
		Logger.logError("A SignUnit could not complete its signature task: " + e1.getMessage());
		// Without throwOnError a failure falls through to the pending count below.
		if (throwOnError) {
		    throw e1;
		}
	} finally {
	    // Removed in every case, so later card insertions no longer receive this queue.
	    synchronized (requestQueue) {
		requestQueue.remove(signRequest);
	    }
	}

	// report documents that could not be signed.
	int nof = signRequest.getPendingCount();
    if (nof > 0) {
		String msg = nof + " documents could not be signed.";
		if (0 != maxWaitSeconds)
		    msg += " Maybe all readers were waiting for card and PIN?";
		// Throws on request or when nothing was signed. With 4 jobs and 1 pending only an error is
		// logged; with 4 pending it throws.
		if (throwOnError || nof >= jobs.length) {
		    throw new SignException(false , msg);
		}
		else {
		    Logger.logError(msg);
		}
    }
    
    
    // Count the created signatures against the license.
    try {
		for (SignJob job : jobs) {
			for (SignJobPart  signJobPart : job.getParts()) {
				ArchiveSignedData signatureInfo = signJobPart.getSignatureInfo();
				Long requestId = null;
				// The deadline value takes precedence over the required user id as the id passed
				// to counting.
				if (job.getDeadline() != null) {
					requestId = job.getDeadline();
				} else if (job.getRequestId() != null) {
					requestId = job.getRequestId().longValue();
				}
				// Without a context nothing is counted.
				if (ContextHolder.getContext() != null) {
					ContextHolder.getContext().countSignature(signatureInfo,
						requestId,
						job.getSizeLimit(),
						null);
				}
			}
		}
    } catch (LicenceCounterException | ContingentException e) {
    	// A license problem fails the whole call, even after the signatures were created.
    	throw new SignException(15, false, "Could not create signatures due to a license problem: " + e.getMessage(), e);
    }
    
} // sign()

    /**
     * Callback method, that gets called after a card was inserted. Offers all open
     * {@link SignRequestQueue}s to the {@link SignUnit2}.
     */
    @Override
    public void onSignUnitSelected(SignUnit2 signUnit, SmartCard card,
								   TokenListener tokenListener)
    {
	Logger.logInfo("Assigning all open sign request queues to " + signUnit + ", because a card was inserted.");
	// Held while iterating, so signDocuments cannot add or remove a queue mid-iteration.
	synchronized (requestQueue) {
	    for (SignRequestQueue queue : requestQueue) {
		signUnit.enqueueSignRequest(queue);
	    }
	}
    }


    /**
	 * Callback method, that gets called by seltato. Nothing to do here.
	 */
    @Override
    public void onCardRemoved() {
    }
    

    /**
     * Check if there are card readers ready to serve a request queue.
     * @param queue the request queue, that wants to be served
     * @return true, if the queue can be served. false, if there are currently no possibilities.
     * In the latter case, software keys that can serve the queue are re-enabled.
     */
    public boolean hasAvailableUnit(SignRequestQueue queue) {
		boolean hasUnit = false;
		SignUnit2 signUnitArr[] = getSignUnits();
		int len = (null == signUnitArr) ? 0 : signUnitArr.length;
		
		for (int i = 0; i < len; i++)
		{
		    if (queue.isServableBy(signUnitArr[i]) && signUnitArr[i].isReadyToSign())
		    {
			hasUnit = true;
			break;
		    }
		}

	// The second pass runs only when no unit is ready. Software key tokens are re-initialised
	// through onCardInserted with null arguments, and the first one that becomes ready ends the
	// search.
	if (!hasUnit) {
		for (int i = 0; i < len; i++)
		{
		    if (queue.isServableBy(signUnitArr[i])) {
			    SmartCard card = (null == signUnits[i]) ? null : signUnits[i].getCard();
			    if (card instanceof SoftKeyToken)
			    {
				    // Try to re-enable a software key before failing
				    Logger.logInfo("Try to re-enable " + signUnits[i]);
				    try {
						signUnits[i].onCardInserted(card, null, null);
						if (!signUnitArr[i].isReadyToSign()) {
						    Logger.logWarning(signUnits[i] + " has not yet been re-enabled. Please repeat sign request if necessary.");
						}
						else {
						    hasUnit = true;
						    break;
						}
					} catch (Exception e) {
						Logger.logError("Could not re-enable " + signUnits[i] + ": " + e);
					}
			    }
		    }
		}
	}
	return hasUnit;
    }

    /**
     * Closes all card readers and unloads the card reader libraries.
     */
    public void close() throws SignException  {
    String failedSignUnits = "";
		if ( null != signUnits ) {
	    // Every unit is tried even after one fails. Names of the failed ones are collected and
	    // reported together at the end.
	    for (int i = 0; i < signUnits.length; i++) {
            String signUnitName = signUnits[i].toString();
			try {
				signUnits[i].closeSignUnit();
				signUnits[i] = null;
		    Logger.logInfo("Successfully closed card reader " + signUnitName);
		    } catch (StatusException e) {
		    Logger.logException(e, "Cannot close card reader " + signUnitName + ": " + e);
		    failedSignUnits +=  signUnitName + " ";
		    }
	    }
	    signUnits = null;
	}
	listener = null;
	requestQueue = null;

    // Libraries are unloaded only after all readers have been closed.
    Logger.logInfo("Unloading all CT-API libraries");
    CtApi.unloadAllLibs();
    Logger.logInfo("Unloading all PKCS#11 libraries");
    Pkcs11.unloadAllLibs();
    // The logger is closed after this method's last log line, so the final exception is not logged
    // here.
    Logger.closeInstance();

    // Thrown as fatal, and only after the libraries and the logger have been shut down.
    if (!failedSignUnits.isEmpty())
    		throw new SignException(true, "Some card readers could not be closed: " + failedSignUnits);
	
    }
    /**
     * Tells if there is exactly one managed SignUnit and it is a remote one.
     */
    public boolean isSingleUnit() {
    	// False when there are no units.
    	return signUnits != null && signUnits.length == 1 && signUnits[0].isRemote(); 
    }
    
    /**
	 * Closes all card readers when the VM shuts down.
	 */
    class ShutdownHook implements Runnable {
    	
    	@Override
    	public void run()
    	{
        	// Printed to the console because close() shuts the logger down.
        	System.out.println("SecSignerApi is being shut down.");
    		// Caught so a failure is reported on stderr instead of ending the hook thread with an
    		// uncaught exception.
    		try {
                // close all card readers
    			SignUnitManager.this.close();
			} catch (Exception e) {
				System.err.println("SecSignerApi could not be shut down: " + e);
				e.printStackTrace();
			}
    	}
    	
    }
    
}
