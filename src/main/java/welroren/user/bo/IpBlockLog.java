package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A log entry of an IP address blocked by the IP blocker: address, time and reason. The fetch
 * offset only pages a search, it is not stored.
 */
public class IpBlockLog extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long fetchOffset;
    private String ipAddress;
    private Date dateBlocked;
    private String reason;

    /**
     * fetchOffset is not listed, so it is never part of the stored attributes. dateCreated has no
     * field in this class.
     */
    private static final String[] attributeNames = {"ipAddress", "dateBlocked", "reason", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the address is required. dateBlocked and reason may be null.
        checkRequired("ipAddress", ipAddress);
    }

    public Long getFetchOffset() {
        return fetchOffset;
    }

    public void setFetchOffset(Long fetchOffset) {
        this.fetchOffset = fetchOffset;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Date getDateBlocked() {
        return dateBlocked;
    }

    public void setDateBlocked(Date dateBlocked) {
        this.dateBlocked = dateBlocked;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
