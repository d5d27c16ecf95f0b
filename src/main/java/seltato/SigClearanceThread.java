package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.common.GeneralOptions;

/**
 * This thread asks for and verifies the signature PIN (and, if required, the decryption PIN)
 * of a smart card and then starts the check of the signature certificate.
 */
public class SigClearanceThread extends Thread {

    private long timeoutMinutes;
    private boolean stopRequested;
    private SignUnit2 signUnit;
    private Date validationDate;
    private GeneralOptions options;
    private boolean validateChain;
    private boolean checkRevocation;
    private int certExpireWarnDays;
    private boolean decryptionPinRequired;

    private long ocspCacheMillis;

    /**
     * The constructor creates a thread that will ask for and verify the PIN at the card reader and then
     * starts a {@link SignatureCertChecker} in order to check revocation information for the signature certificate.
     * @param signUnit reference to the object representing the smartcard reader
     * @param timeoutMinutes the time in minutes passed on to the certificate check
     * @param validationDate the validation date
     * @param decryptionPinRequired whether the decryption PIN shall be verified as well
     * @param properties SecSignerApi properties
     */
    public SigClearanceThread(SignUnit2 signUnit,  int timeoutMinutes,
                              Date validationDate, boolean decryptionPinRequired, @NotNull GeneralOptions properties)
    {
        // Fails early, since every option copied below is read from the properties.
        Objects.requireNonNull(properties, "Properties are null in GetSigClearanceThread.");
        this.options = properties;
        this.signUnit = signUnit;
        this.timeoutMinutes = (long) timeoutMinutes;
        this.validationDate = validationDate;
        this.decryptionPinRequired = decryptionPinRequired;
        this.certExpireWarnDays   = options.getCertExpireWarnDays();
        // Seconds in the options, milliseconds here: a limit of 300 gives 300000.
        this.ocspCacheMillis = options.getOcspCacheTimeLimit() * 1000;
        this.validateChain = options.isSecSignerApiValidateCertChain();
        this.checkRevocation = options.isSecSignerApiCheckRevocation();

        // The name carries this object's id and the creating thread's id, so log lines can be
        // traced to both.
        this.setName("GetSigClearanceThread-"+ ObjectIds.idOf(this) + ">" +  ObjectIds.currentThreadId());
    }

    /**
     * Asks the {@link SigClearanceThread} to stop asynchronously.
     */
    public void requestStop() {
        // Checked before each PIN trial and before each stage. It does not interrupt a trial that
        // is already in progress.
        this.stopRequested = true;
    }

    /**
     * The thread.
     */
    @Override
    public void run() {
        // Null after the loop when the PIN was verified or the stage did not run. Non-null means
        // the last trial failed.
        Exception sigPinException = null;

        if (!stopRequested) {

            //
            // Ask for and verify the user's signature PIN, if necessary up to three times.
            //
            for (int pinTrials = 0; pinTrials < 3 && !stopRequested; pinTrials++) {
                byte [] userSuppliedPin = null;
                // Read again on each trial, so a stored PIN is looked up for the card that is
                // currently in the reader.
                String serial = signUnit.getCardSerial();
                Logger.logVerbose("Smart card number " + serial);
                if (null != serial) {
                    String pinAsBase64 = options.getStoredSigPin(serial);
                    if (null != pinAsBase64) {
                        try {
                            userSuppliedPin = Base64Codec.decode(pinAsBase64.getBytes(StandardCharsets.UTF_8));
                            Logger.logWarning("Will use the signature PIN given in the properties file for this smart card having the number " + serial);
                        } catch (Exception ex) {
                            // never mind, just ask the user.
                            Logger.logException(ex);
                            Logger.logError("Could not Base64 decode the signature PIN given in the properties file for this smart card having the number " + serial + ": " + ex.getMessage());
                        }
                    }
                }
                // Reset so that only the outcome of the latest trial counts.
                sigPinException = null;
                try {
                    if (null != userSuppliedPin) {
                        signUnit.verifyPin(userSuppliedPin);
                    } else {
                        signUnit.verifyPinOnCard();
                    }
                    break; // pin is OK. Exit loop.
                } catch (StatusException e) {
                    // error message is emitted below when there have been 3 trials.
                    Logger.logException(e);
                    // 603: wrong PIN, 602: the user refused to enter the PIN
                    if (e.getStatus() == 603) {
                        Logger.logWarning( "Wrong signature PIN entered at " + signUnit + ": " + e + ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the signature PIN." );
                    }
                    else if (e.getStatus() == 602) {
                        Logger.logError("User denied to enter the signature PIN at " + signUnit + " " + e);
                        // A refusal ends both PIN stages at once. The report below then asks for
                        // reinsertion instead of reporting three failures.
                        stopRequested = true;
                        break;
                    }
                    sigPinException = e;
                } catch (Exception e) {
                    Logger.logException(e);
                    sigPinException = e;
                }

                // signature PIN not ok: retry after a short break.
                String msg = "Cannot verify signature PIN of smart card in " + signUnit
                + ", because of a technical problem " + sigPinException;
                // A stored PIN stays the same between trials, so a retry would only repeat the
                // rejected PIN against the card's error counter. The process exits instead.
                if (null != userSuppliedPin) {
                    msg += ". SecPKI will exit. Please correct the PIN of the card having the number " +
                        serial + " in the properties file before restarting!";
                    Logger.logError(msg);
                    signUnit.notifyAdmin(msg);
                    System.exit(72);
                }
                Logger.logWarning(msg + ". Retrying.");
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // will retry at once.
                    Logger.logWarning("Interrupted while waiting for the next trial to verify the user's signature PIN at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }
        }


        //
        // now same thing with decryption pin.
        //
        Exception decPinException = null;

        // Skipped when the unit has no PIN dialog or no decryption PIN is required.
        // decPinException then stays null.
        if ( !stopRequested && signUnit.supportsPinDialog() && decryptionPinRequired)
        {
            for (int pinTrials = 0; pinTrials < 3 && !stopRequested; pinTrials++) {
                Logger.logInfo( " ********   ATTENTION: please enter the PIN of your DECRYPTION key on " + signUnit);
                decPinException = null;
                try {
                    signUnit.setPinDialog(null);
                    Logger.logInfo("Decryption PIN ok for smart card in " + signUnit);
                    break; // pin is ok, exit loop.
                } catch (StatusException e) {
                    Logger.logException(e);
                    if (e.getStatus() == 603) {
                        Logger.logWarning( "Wrong decryption PIN entered at " + signUnit + " " + e + ". Try again. Mind the PIN error counter! Remove this card if you cannot remember the decryption PIN." );
                    }
                    else if (e.getStatus() == 602) {
                        Logger.logError("User denied to enter the decryption PIN at " + signUnit + " " + e);
                        stopRequested = true;
                        break;
                    }
                    decPinException = e;
                } catch (Exception e) {
                    Logger.logException(e);
                    decPinException = e;
                }

                // decryption pin not ok: retry later.
                String msg = "Cannot verify decryption PIN of smart card in " + signUnit
                + ", because of a technical problem " + decPinException
                + ". Retrying.";
                Logger.logWarning(msg);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // will retry at once.
                    Logger.logWarning("Interrupted while waiting for the next trial to verify the user's decryption PIN at the card reader: " + e.getMessage());
                    Logger.logException(e);
                }
            }

        }

        //
        // Report the outcome of the PIN verification.
        //
        if (stopRequested) {
            Logger.logWarning("Remove the card from " + signUnit + " and reinsert it to ask the user again for permission");
        }
        else if (null != sigPinException) {
            Logger.logError("Failed 3 times to verify signature PIN of smart card in " + signUnit + ". Remove the card and reinsert to try again.");
        }
        else if (null != decPinException) {
            Logger.logError("Failed 3 times to verify decryption PIN of smart card in " + signUnit + ". Remove the card and reinsert to try again.");
        }
        else {
            // PIN was verified ok: stop a previous certificate check, start a new one
            // and wait for its first result.

            SignatureCertChecker checkSigCertThread = signUnit.getCardSession();
            // One certificate check per unit: the previous one is cancelled before the new one
            // replaces it.
            if (null != checkSigCertThread) {
                checkSigCertThread.cancel();
            }

            Date  certExpiryDate = new Date();
            // The deadline is now plus timeoutMinutes in milliseconds, so 5 minutes gives now +
            // 300000. timeoutMinutes is a long, so the product is computed in long.
            checkSigCertThread   = new SignatureCertChecker( signUnit, System.currentTimeMillis()+timeoutMinutes*60*1000, validateChain, checkRevocation, certExpireWarnDays, validationDate, ocspCacheMillis );
            checkSigCertThread.start();

            // Stored as the unit's card session, so the next clearance can cancel it.
            signUnit.setCardSession(checkSigCertThread);
            signUnit.setCertExpiryDate(certExpiryDate);

            // wait until the certificate check has delivered its first result
            Logger.logVerbose("Waiting for the result of the first revocation check of the sign unit.");
            // wait() returns on a notify on the checker object or on a spurious wakeup. The while
            // loop re-tests isChecked in both cases.
            synchronized (checkSigCertThread) {
                for (; ; ) {
                    try {
                        while (!checkSigCertThread.isChecked()) {
                            checkSigCertThread.wait();
                        }
                        if ( checkSigCertThread.isChecked() ) {
                            // mark card ok for signing.
                            signUnit.setClearedToSign();
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait: the PIN is unverified and the loop
                        // keeps waiting for the check result.
                        Logger.logException(e, "GetSigClearanceThread.java interrupted in wait for OCSP check");
                        try {
                            signUnit.unverifyPin();
                        }
                        catch (Exception e2) {
                            Logger.logException(e2);
                        }
                        // keep on waiting for the result.
                    }
                }
            }
        }

        // wake up threads waiting for this sign unit.
        synchronized (signUnit) {
            signUnit.notifyAll();
        }

        // Done last, after the waiters have been woken.
        signUnit.clearClearanceThread();

    } // run()

}
