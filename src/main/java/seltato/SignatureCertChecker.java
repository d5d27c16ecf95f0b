/*
 * Daemon thread that wakes every five seconds until its end time passes or cancel is called.
 * Whenever the check interval has passed, it warns about a nearing expiry and queries the
 * revocation state through the SignUnit2. Two static maps keyed by the expiry date's millis are
 * shared by all instances, so checkers whose certificates expire at the same instant share one
 * check and warning schedule. A failed check or a non-valid state ends the loop early and leads to
 * the same unverifyPin step as an expired end time. Callers can wait on the object until isChecked
 * turns true.
 */
package seltato;

import java.util.Date;
import java.util.HashMap;

/**
 * An extra thread to check the signature certificate
 * and to give a warning when the certificate is to expire.
 */

class SignatureCertChecker extends Thread {
   private SignUnit2 signatureCert;
   private long endTime;
   private boolean running;
   private long expiryThreshold;
   private static HashMap<Long,Long> lastCheckTimes = new HashMap<Long,Long>();
   private static HashMap<Long,Long> lastWarnTimes = new HashMap<Long,Long>();
   private long checkIntervalMillis;
   private Date expiryDate;
   private boolean checked;
   private boolean checkOcsp;
   private boolean checkFlag;
   private boolean ocspRetry;
   
   
   public SignatureCertChecker(
      SignUnit2 signatureCert, long endTime, boolean checkOcsp, boolean checkFlag, 
      long certExpiryAlarmDays, Date certExpiryDate, long ocspPeriodMillis
   ) {
      this.running = true;
      setName( "CheckSigClearanceThread-" + ObjectIds.idOf( this ) );
      setDaemon( true );
      this.signatureCert = signatureCert;
      this.endTime = endTime;
      this.checkOcsp = checkOcsp;
      // Without OCSP there is no first check to wait for, so isChecked is true from the start.
      if (!checkOcsp) { checked = true; }
      this.checkFlag = checkFlag;
      if (certExpiryAlarmDays > 0) { 
         // For example, 30 alarm days put the threshold 2,592,000,000 ms before expiry. With zero
         // or fewer days the threshold stays 0 and no warning is raised.
         expiryThreshold = certExpiryDate.getTime() - certExpiryAlarmDays * 86400000;
      }
      expiryDate = certExpiryDate;
      // Periods below one second fall back to one day:
      checkIntervalMillis = ocspPeriodMillis < 1000
         ? 24 * 60 * 60 * 1000  // a day
         : ocspPeriodMillis;
      Logger.logVerbose( "Will check the signature certificate in " + signatureCert + " every " + (checkIntervalMillis/1000) + " seconds." );
   }
   
   
   public void cancel() { this.running = false; }
   
   
   /**
    * Returns true, if the first OCSP check has been completed.
    */
   public boolean isChecked() { return checked; }
   
   
   @Override
   public void run() {
      SecPkiSessionRegistry.getInstance().ensureRequestScope();
      for (;;) {
         // Both cancel and the end time are only noticed at the next five-second wake-up.
         if (!running || (endTime - System.currentTimeMillis()) <= 0) { break; }
         
         boolean recentCheck;
         synchronized (lastCheckTimes) {
            Long lastCheck = lastCheckTimes.get( expiryDate.getTime() );
            long lastCheckTime = (lastCheck == null) ? 0 : lastCheck.longValue();
            // A missing entry counts as time 0, so the first pass for an expiry date always
            // checks.
            recentCheck = (System.currentTimeMillis() - lastCheckTime) <= checkIntervalMillis;
            if (ocspRetry || !recentCheck) {
               // The time is stored inside the lock before the check runs, so another checker with
               // the same expiry date skips its check until the interval passes.
               lastCheckTimes.put( expiryDate.getTime(), System.currentTimeMillis() );
            }
         }
         
         if (ocspRetry || !recentCheck) {

            boolean warnDue;
            synchronized (lastWarnTimes) {
               Long lastWarn = lastWarnTimes.get( expiryDate.getTime() );
               long lastWarnTime = (lastWarn == null) ? 0 : lastWarn.longValue();
         
               // At most one warning evaluation is made per 24 hours per expiry date. The time is
               // stored even while the threshold is still ahead, so the first warning after the
               // threshold can come up to a day later.
               warnDue = expiryThreshold > 0 && lastWarnTime + 24*60*60*1000 < System.currentTimeMillis();
               if (warnDue) {
                  lastWarnTimes.put( expiryDate.getTime(), System.currentTimeMillis() );
               }
            }
            if (warnDue) {
               
               if (expiryThreshold - System.currentTimeMillis() < 0) {
                  String msg = "The signature certificate of " + signatureCert + " is expiring at " + expiryDate + '.';
                  Logger.logWarning( msg );
                  signatureCert.notifyAdmin( msg );
               }
            }
            if (checkOcsp) {
               int revocationState = 0;
               boolean passedOCSPCheck = false;
               try {
                  // Check the revocation state and store the returned signer certificate:
                  CertificateInfo[] sigs = signatureCert.collectSignatureResults( checkFlag, null );
                  // Only the first result is used. Its signer certificate, when present, replaces
                  // the unit's payload.
                  revocationState = sigs[0].getRevocationState();
                  byte[] signerCert = sigs[0].getCertBytes();
                  if (null != signerCert) { signatureCert.setPayload( signerCert ); }
                  passedOCSPCheck = true;
                  ocspRetry = false;
               } catch (SignException se) {
                  Logger.logException( se );
                  String msg = "The validity of the signature certificate in " + signatureCert + " could not be checked: " + se;
                  Logger.logWarning( msg );
                  // During a retry the admin was already told, so only the first failure in a row
                  // is sent.
                  if (!ocspRetry) {
                     signatureCert.notifyAdmin( msg );
                  }

                  int e = se.getStatus();
                  // Statuses 313 and 318 are treated as an interrupted responder connection and
                  // retried on the next pass without waiting for the interval, but only after a
                  // first check has completed. Any other failure, or one on the very first check,
                  // ends the loop.
                  if ((e == 313 || 
                       e == 318) && isChecked()) {
                     Logger.logWarning( "Connection to OCSP responder has been interrupted - OCSP request will be repeated." );
                     ocspRetry = true;
                  } else {
                     break;
                  }
               }
               if (passedOCSPCheck) {               
                  String res = null;
                  boolean isValid = false;
                  // States 4, 6 and 7 count as valid. Every other state, including unknown ones,
                  // notifies the admin and ends the loop.
                  switch (revocationState) {
                     case 1: res = " is not issued by a trusted certificate authority."; break;
                     case 2: res = " is not known in the trust center which issued the certificate."; break;
                     case 3: res = " was revoked according to OCSP."; break;
                     case 4: Logger.logInfo( "The signature certificate in " + signatureCert + " is valid according to OCSP." ); isValid = true; break;
                     case 5: res = " was revoked according to a CRL."; break;
                     case 6: Logger.logInfo( "The signature certificate in " + signatureCert + " is valid according to CRL." ); isValid = true; break;
                     case 7: Logger.logInfo( "The signature certificate in " + signatureCert + " was issued by a trusted CA, but has not been checked for revocation." ); isValid = true; break;
                     default: res = " has an unknown revocation state: " + revocationState; break;
                  }

                  if (!isValid) {
                     String msg = "The signature certificate in " + signatureCert + res + " Please remove.";
                     Logger.logWarning( msg );
                     signatureCert.notifyAdmin( msg );
                     break;
                  }
               }
            }
         }
            
         // Set after every pass, whether a check ran or not, and waiters on this object are woken.
         synchronized (this) {
            this.checked = true;
            notifyAll();
         }
        
         try { Thread.sleep( 5000 ); }
         catch (InterruptedException ie) { Logger.logException( ie ); }
      }
      
      // Reached after the end time, a failed check or an invalid state. After cancel nothing more
      // is done.
      if (running) {
         Logger.logInfo( "Signature clearance time of " + signatureCert + " has ended." );
         try {
            signatureCert.unverifyPin();
            signatureCert.setCertExpiryDate( (Date) null );

            // Releases waiters even when the loop broke during the first pass before checked was
            // set. This is skipped if the calls above throw.
            synchronized (this) {
               this.checked = true;
               notifyAll();
            }
         } catch (Exception e) {
            Logger.logException( e, "Cannot lock sign unit, but signature clearance time has ended." );
         }
      }
   }
}
