package seltato;

/**
 * Allows implementing classes to be informed about expired timeouts.
 *
 */
public interface TimeoutListener {
    /**
     * After a timeout has expired, this method will be called to inform the implementing class about the timeout having expired.
     * @param timeoutValue  The timeout value after which the timeout was expired
     */
    void onTimeout(long timeoutValue);
}
