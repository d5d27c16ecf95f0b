/*
 * Runs forever. Each pass creates a new AcmeClient and calls renewCertificate only when
 * installCertificate returns true, then sleeps before the next pass. Failures and interruptions
 * are logged, and the loop goes on.
 */
package seltato;

public class CertRenewalThread extends Thread {
    
    @Override
    public void run() {
        for(;;) {
            try {
                AcmeClient acmeClient = new AcmeClient();
                if (acmeClient.installCertificate()) {
                    acmeClient.renewCertificate(null,  null);
                }
            } catch (Exception e) {
                Logger.logException(e, "SecRouter's ACME certificate request failed");
                // continue and try again
            }
            try {
                // 25 * 60 * 60 * 1000 = 90,000,000 ms, a 25-hour pause between passes.
                sleep(25 * 60 * 60 * 1000);
            } catch (InterruptedException e) {
                Logger.logWarning("SecRouter's ACME certificate renewal thread interrupted during sleep: " + e.getMessage());
            }
        }
    }

}
