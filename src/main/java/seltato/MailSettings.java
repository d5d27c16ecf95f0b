/*
 * Mail processing settings held as nullable wrappers and strings, so each value can be true,
 * false, a number, or null when not given. Every setter stores its argument unchanged, without
 * checks or conversion. Only some fields have getters.
 */
package seltato;

/**
 * Transfer object for mail settings.
 *
 */
public class MailSettings extends TransferObject {

    private static final long serialVersionUID = 20250422001L;

    /**
     * The Boolean flags have three states. A caller writing if (settings.isEnabled()) throws
     * NullPointerException on unboxing when the flag was never set.
     */
    private Boolean enabled;

    private Boolean notifyOnError;

    private Boolean useSsl;

    private Boolean verifySignature;

    /**
     * Long values with no default, range check or unit conversion here; a negative or zero value
     * is stored as given.
     */
    private Long timeoutMs;

    private Long retryCount;

    private String template;

    private Boolean autoReply;

    private Long maxSize;

    /**
     * Filled by setIntervalSec, whose parameter is named pollInterval; the value is stored
     * unchanged.
     */
    private Long intervalSec;

    /**
     * Filled by setLimit, whose parameter is named maxMessagesPerPoll.
     */
    private Long limit;

    /**
     * Filled by setDelayMs, whose parameter is named processingDelay.
     */
    private Long delayMs;

    /**
     * Filled by setBatchSize, whose parameter is named pollBatchSize.
     */
    private Long batchSize;

    private String host;

    private String username;

    /**
     * Kept as the plain String given to setPassword.
     */
    private String password;

    /**
     * @param maxSize the maxSize to set
     */
    public void setMaxSize(final Long maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * @param pollInterval the interval to set
     */
    public void setIntervalSec(final Long pollInterval) {
        this.intervalSec = pollInterval;
    }

    /**
     * @param maxMessagesPerPoll the limit to set
     */
    public void setLimit(final Long maxMessagesPerPoll) {
        this.limit = maxMessagesPerPoll;
    }

    /**
     * @param processingDelay the delay to set
     */
    public void setDelayMs(final Long processingDelay) {
        this.delayMs = processingDelay;
    }

    public Boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isNotifyOnError() {
        return this.notifyOnError;
    }

    public void setNotifyOnError(final Boolean notifyOnError) {
        this.notifyOnError = notifyOnError;
    }

    public Boolean isUseSsl() {
        return this.useSsl;
    }

    public void setUseSsl(final Boolean useSsl) {
        this.useSsl = useSsl;
    }

    public Boolean isVerifySignature() {
        return this.verifySignature;
    }

    public void setVerifySignature(final Boolean verifySignature) {
        this.verifySignature = verifySignature;
    }

    public Long getTimeoutMs() {
        return this.timeoutMs;
    }

    public void setTimeoutMs(final Long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public Long getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(final Long retryCount) {
        this.retryCount = retryCount;
    }

    public String getTemplate() {
        return this.template;
    }

    public void setTemplate(final String template) {
        this.template = template;
    }

    public Boolean isAutoReply() {
        return this.autoReply;
    }

    public void setAutoReply(final Boolean autoReply) {
        this.autoReply = autoReply;
    }

    /**
     * @param pollBatchSize the batch size to set
     */
    public void setBatchSize(final Long pollBatchSize) {
        this.batchSize = pollBatchSize;
    }

    /**
     * @param host the host to set
     */
    public void setHost(final String host) {
        this.host = host;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(final String password) {
        this.password = password;
    }

}
