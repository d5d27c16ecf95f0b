package welroren.archive.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A workflow portfolio handed to the archive: who archived it when, the id of the file in the
 * archive, the status the archive reported back, and how often and by whom it was fetched.
 */
public class ArchPortfolio extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private Long userId;
    private Long workflowPortfolioId;
    private Date archiveDate;
    private String fileId;
    private Boolean processedStatus;
    private String processedStatusMsg;
    private Long processedBy;
    /**
     * Null until set. Nothing here starts it at zero or counts it up.
     */
    private Long fetchCount;
    private String fetchData;
    private Long fetchedBy;

    /**
     * The attribute is named "userIdId" although the field is userId. getUserIdId and setUserIdId
     * expose the field under that name, so renaming one side means changing the other, and the
     * checkRequired call below, too.
     */
    private static final String[] attributeNames = {"orgId", "userIdId", "workflowPortfolioId", "archiveDate", "fileId",
        "processedStatus", "processedStatusMsg", "processedBy", "fetchCount", "fetchData", "fetchedBy"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Org, archiving user and workflow portfolio are required. archiveDate, fileId and the
        // processing and fetch fields may stay null, as they do before the archive reports back.
        checkRequired("orgId", orgId);
        // Reports the failure under the attribute name "userIdId", not under the field name.
        checkRequired("userIdId", userId);
        checkRequired("workflowPortfolioId", workflowPortfolioId);
    }

    /** The same as {@link #getId()}. */
    public Long getObjectId() {
        return getId();
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The user id of the user who archived the portfolio.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** The same as {@link #getUserId()}: the value of the attribute userIdId. */
    public Long getUserIdId() {
        return userId;
    }

    public void setUserIdId(Long userIdId) {
        this.userId = userIdId;
    }

    /** The same as {@link #getUserId()}. */
    public Long getOwnerId() {
        return userId;
    }

    public Long getWorkflowPortfolioId() {
        return workflowPortfolioId;
    }

    public void setWorkflowPortfolioId(Long workflowPortfolioId) {
        this.workflowPortfolioId = workflowPortfolioId;
    }

    public Date getArchiveDate() {
        return archiveDate;
    }

    public void setArchiveDate(Date archiveDate) {
        this.archiveDate = archiveDate;
    }

    /**
     * The id of the file in the archive.
     */
    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Whether the archive processed the portfolio successfully; null while it has not reported.
     */
    public Boolean getProcessedStatus() {
        return processedStatus;
    }

    public void setProcessedStatus(Boolean processedStatus) {
        this.processedStatus = processedStatus;
    }

    /** The same as {@link #setProcessedStatus(Boolean)}. */
    public void setSuccess(Boolean success) {
        this.processedStatus = success;
    }

    public String getProcessedStatusMsg() {
        return processedStatusMsg;
    }

    public void setProcessedStatusMsg(String processedStatusMsg) {
        this.processedStatusMsg = processedStatusMsg;
    }

    /** The same as {@link #setProcessedStatusMsg(String)}. */
    public void setMessage(String message) {
        this.processedStatusMsg = message;
    }

    public Long getProcessedBy() {
        return processedBy;
    }

    public void setProcessedBy(Long processedBy) {
        this.processedBy = processedBy;
    }

    public Long getFetchCount() {
        return fetchCount;
    }

    public void setFetchCount(Long fetchCount) {
        this.fetchCount = fetchCount;
    }

    public String getFetchData() {
        return fetchData;
    }

    public void setFetchData(String fetchData) {
        this.fetchData = fetchData;
    }

    public Long getFetchedBy() {
        return fetchedBy;
    }

    public void setFetchedBy(Long fetchedBy) {
        this.fetchedBy = fetchedBy;
    }
}
