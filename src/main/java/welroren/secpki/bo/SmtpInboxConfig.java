package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * 
 * <h2>Database table/BO SMTPINBOXCONFIG:</h2>
 *
 * Contains the config of the SMTP inbox for an org.<br /> 
 *
 * <b>Fields:</b>
 * 
 * <ul>
 *   <li><b>orgId</b></li>
 *   <li><b>port</b></li>
 *   <li><b>bindAddress</b></li>
 *   <li><b>listenBacklog</b></li>
 *   <li><b>inboxDomain</b></li>
 * </ul>
 * 
 */
public class SmtpInboxConfig extends Entity {

    private static final long serialVersionUID = 20241105001L;

    private static final String[] attributeNames = {
        "orgId", 
        "port",
        "bindaddress",
        "listenbacklog",
        "inboxDomain",
        "dateCreated", 
        "dateChanged",
        "createdBy", 
        "modifiedBy"
    };

    private Long orgId;
    private Integer port;
    private String bindAddress;
    private Integer listenBacklog;
    private String inboxDomain;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Required: orgId and port. bindAddress and inboxDomain are capped at 255. listenBacklog is
     * not checked.
     */
    @Override
    public void check() throws LookupException {
        super.check();
        checkRequired("orgId", getOrgId());
        checkRequired("port", getPort());
        // The key passed is "bindaddress", matching attributeNames rather than the field name.
        checkMaxLength("bindaddress", getBindAddress(), 255);
        checkMaxLength("inboxDomain", getInboxDomain(), 255);
    }

    /**
     * @return the orgId
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(Integer port) {
        // No range check is made. Any non-null Integer passes check().
        this.port = port;
    }

    /**
     * @return the bindaddress
     */
    public String getBindAddress() {
        return bindAddress;
    }

    /**
     * @param bindaddress the bindaddress to set
     */
    public void setBindAddress(String bindaddress) {
        this.bindAddress = bindaddress;
    }

    /**
     * @return the listenBacklog
     */
    public Integer getListenBacklog() {
        return listenBacklog;
    }

    /**
     * @param listenbacklog the listenbacklog to set
     */
    public void setListenBacklog(Integer listenbacklog) {
        // listenBacklog is not validated by check(), so null or any Integer is kept as given.
        this.listenBacklog = listenbacklog;
    }

    /**
     * @return the inboxDomain
     */
    public String getInboxDomain() {
        return inboxDomain;
    }

    /**
     * @param inboxDomain the inboxDomain to set
     */
    public void setInboxDomain(String inboxDomain) {
        this.inboxDomain = inboxDomain;
    }
}
