/*
 * Holds an SMTP signing gateway configuration for transfer and moves it to and from the stored
 * SmtpSignConfig through fromSignConfig and toSignConfig. Scalar fields start from ConfigDefaults
 * or SmtpSignConfig defaults, and list and map fields start empty, so a fresh object has no null
 * collections. Both conversions use the same field-to-property pairs, so those values survive a
 * round trip. toSignConfig writes none of the organisation, id, host, user, password or sender
 * fields back. Most string getters pass their field through StringUtils.normalize on each read.
 */
package seltato;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignConfig;

public class SmtpSignConfigTO extends TransferObject
{
	private static final long serialVersionUID = 20250428001L;
	private Long orgId;
	/**
	 * These defaults only last for objects made with the constructor and not then filled by
	 * fromSignConfig, which overwrites these fields with the stored values.
	 */
	private Integer port = ConfigDefaults.SMTP_PORT_UNSET;
	private String hostName;
	private Integer listenBacklog = ConfigDefaults.SMTP_LISTEN_BACKLOG_DEFAULT;
	private String username;
	private Integer sendToPort = ConfigDefaults.SMTP_SENDTO_PORT_DEFAULT;
	private String userpwd;
	private String sender;
	private String recipient;
	private Long configId;
	private Boolean enabled = ConfigDefaults.ENABLED_DEFAULT;
	/**
	 * Unlike most fields these have no default and no setter, and neither conversion sets them,
	 * which is why their getters are marked nullable.
	 */
	@Nullable private Boolean signEnabled;
	@Nullable private Boolean verifyEnabled;
	private Boolean sendToTls = ConfigDefaults.USE_START_TLS_DEFAULT;
	private Boolean sendToSsl = ConfigDefaults.USE_SSL_DEFAULT;
	private Boolean trustAllCerts = ConfigDefaults.TRUST_ALL_DEFAULT;
	private String defaultKeyname;
	private Boolean verbose;
	private Boolean archiveOrigMails = ConfigDefaults.SIGN_MAILS_DEFAULT;
	private Boolean archiveSignedMails = ConfigDefaults.SIGN_ATTACHMENTS_DEFAULT;
	private Boolean fileRecordDailyDir = ConfigDefaults.ENCRYPT_MAILS_DEFAULT;
	private String defaultCertificatename;
	private Integer maxRetry = ConfigDefaults.SMTP_MAX_RETRY_DEFAULT;
	private Integer retryMaxWaitTime = ConfigDefaults.SMTP_RETRY_MAX_WAIT_DEFAULT;
	private Integer warnmailThreshold = ConfigDefaults.INTERVAL_DEFAULT;
	private Integer adminmailThreshold = ConfigDefaults.PRIORITY_DEFAULT;
	private Boolean useOversigSubTenant = SmtpSignConfig.DEFAULT_DISABLED;
	private Boolean logAdditionalDetails = ConfigDefaults.AUDIT_ENABLED_DEFAULT;
	private List<String> signedHeaders;
	private Map<String, String> headers;
	private Map<String, String> extraHeaders;
	private List<EmailSignTO> rules;
	private List<EmailEncrTO> mappings;
	/**
	 * This starts as the immutable empty list, so replace it through the setter; calling add on it
	 * throws UnsupportedOperationException.
	 */
	private List<String> allowedSmtpClients = Collections.emptyList();

	public SmtpSignConfigTO()
	{
		this.verbose = ConfigDefaults.DEBUG_DEFAULT;
		// The collections start as shared immutable empties, so getters on a fresh object never
		// return null. Add or put on them throws, so changes have to go through the setters.
		this.signedHeaders = Collections.emptyList();
		this.headers = Collections.emptyMap();
		this.extraHeaders = Collections.emptyMap();
		this.rules = Collections.emptyList();
		this.mappings = Collections.emptyList();
	}

	/**
	 * The transfer object of a stored configuration; the reverse of {@link #toSignConfig()}, with
	 * the organisation, the id, the next mail server (host, user, password) and the error message
	 * sender taken over too. Rules and mappings are set by the caller.
	 */
	public static SmtpSignConfigTO fromSignConfig(SmtpSignConfig bo)
	{
		// bo must not be null; the first getter call on it would throw NullPointerException.
		SmtpSignConfigTO to = new SmtpSignConfigTO();
		to.orgId = bo.getOrgId();
		to.configId = bo.getId();
		to.port = bo.getPort();
		to.listenBacklog = bo.getListenBacklog();
		to.sendToPort = bo.getSendToPort();
		to.hostName = bo.getSendToAddress();
		to.username = bo.getSendToAuthUsername();
		to.userpwd = bo.getSendToAuthPassword();
		to.sender = bo.getErrormsgSender();
		// Each assignment from here down reads the property that toSignConfig writes from the same
		// field. For example, enabled is read from SendToTls and written back to it, so converting
		// there and back keeps these values.
		to.enabled = bo.getSendToTls();
		to.sendToTls = bo.getCopyAllToDebugDir();
		to.sendToSsl = bo.getCopyUsigToDebugDir();
		to.trustAllCerts = bo.getCopyErrToDebugDir();
		to.archiveOrigMails = bo.getSendReport();
		to.archiveSignedMails = bo.getArchiveSignedMails();
		to.fileRecordDailyDir = bo.getFileRecordDailyDir();
		to.maxRetry = bo.getMaxRetry();
		to.retryMaxWaitTime = bo.getRetryMaxWaitTime();
		to.warnmailThreshold = bo.getWarnmailThreshold();
		to.adminmailThreshold = bo.getAdminmailThreshold();
		to.useOversigSubTenant = bo.getUseOversigTsServer();
		to.logAdditionalDetails = bo.getLogPartDetails();
		// This overwrites the DEBUG_DEFAULT that the constructor set, so that default holds only
		// for objects not built from a stored config.
		to.verbose = bo.getSign();
		return to;
	}

	public SmtpSignConfig toSignConfig()
	{
		// The new object gets no id, organisation, host, credentials, sender, rules or mappings
		// from this method; a caller that needs them sets them on the result.
		SmtpSignConfig bo = new SmtpSignConfig();
		bo.setPort(this.port);
		bo.setListenBacklog(this.listenBacklog);
		bo.setSendToPort(this.sendToPort);
		bo.setSendToTls(this.enabled);
		bo.setCopyAllToDebugDir(this.sendToTls);
		bo.setCopyUsigToDebugDir(this.sendToSsl);
		bo.setCopyErrToDebugDir(this.trustAllCerts);
		bo.setSendReport(this.archiveOrigMails);
		bo.setArchiveSignedMails(this.archiveSignedMails);
		bo.setFileRecordDailyDir(this.fileRecordDailyDir);
		bo.setMaxRetry(this.maxRetry);
		bo.setRetryMaxWaitTime(this.retryMaxWaitTime);
		bo.setWarnmailThreshold(this.warnmailThreshold);
		bo.setAdminmailThreshold(this.adminmailThreshold);
		bo.setUseOversigTsServer(this.useOversigSubTenant);
		bo.setLogPartDetails(this.logAdditionalDetails);
		bo.setSign(this.verbose);
		return bo;
	}

	public Long getOrgId()
	{
		return this.orgId;
	}

	public Integer getTimeout()
	{
		return this.port;
	}

	public String getHost()
	{
		// normalize runs on each read, not on assignment, so the field itself keeps whatever was
		// copied in.
		return StringUtils.normalize(this.hostName);
	}

	public Integer getSslPort()
	{
		return this.listenBacklog;
	}

	public String getUsername()
	{
		return StringUtils.normalize(this.username);
	}

	public Integer getAuthType()
	{
		return this.sendToPort;
	}

	public String getPassword()
	{
		return StringUtils.normalize(this.userpwd);
	}

	public String getSender()
	{
		return StringUtils.normalize(this.sender);
	}

	public String getRecipient()
	{
		return StringUtils.normalize(this.recipient);
	}

	public Long getConfigId()
	{
		return this.configId;
	}

	public Boolean getEnabled()
	{
		return this.enabled;
	}

	@Nullable
	public Boolean getSignEnabled()
	{
		return this.signEnabled;
	}

	@Nullable
	public Boolean getVerifyEnabled()
	{
		return this.verifyEnabled;
	}

	public Boolean getUseStartTls()
	{
		return this.sendToTls;
	}

	public Boolean getUseSsl()
	{
		return this.sendToSsl;
	}

	public Boolean getTrustAll()
	{
		return this.trustAllCerts;
	}

	public String getKeyAlias()
	{
		return StringUtils.normalize(this.defaultKeyname);
	}

	public Boolean isDebug()
	{
		// A null field counts as false, so this never returns null; the other Boolean getters
		// return their field as it is.
		return (this.verbose != null && this.verbose);
	}

	public Boolean getSignAttachments()
	{
		return this.archiveSignedMails;
	}

	public String getCertificateName()
	{
		return StringUtils.normalize(this.defaultCertificatename);
	}

	public List<String> getSignedHeaders()
	{
		// Returns the held list itself; on a fresh object that is the immutable empty list.
		return this.signedHeaders;
	}

	public void setSignedHeaders(List<String> signedHeaders)
	{
		this.signedHeaders = signedHeaders;
	}

	public Map<String, String> getHeaders()
	{
		return this.headers;
	}

	public void setHeaders(Map<String, String> headers)
	{
		this.headers = headers;
	}

	public Map<String, String> getExtraHeaders()
	{
		return this.extraHeaders;
	}

	public void setExtraHeaders(Map<String, String> extraHeaders)
	{
		this.extraHeaders = extraHeaders;
	}

	public List<EmailSignTO> getRules()
	{
		return this.rules;
	}

	public void setRules(List<EmailSignTO> rules)
	{
		this.rules = rules;
	}

	public List<EmailEncrTO> getMappings()
	{
		return this.mappings;
	}

	public void setMappings(List<EmailEncrTO> mappings)
	{
		this.mappings = mappings;
	}

	/**
	 * The addresses or host names of the SMTP clients allowed to deliver to the gateway.
	 */
	public List<String> getAllowedSmtpClients()
	{
		// Neither conversion touches this list, so it keeps its empty default unless the setter
		// replaces it.
		return this.allowedSmtpClients;
	}

	public void setAllowedSmtpClients(List<String> allowedSmtpClients)
	{
		this.allowedSmtpClients = allowedSmtpClients;
	}
}
