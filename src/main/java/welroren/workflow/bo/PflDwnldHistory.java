/*
 * Logs one download from a portfolio: when it happened, who made it (identified by the secSignId,
 * email address or API user name fields), and which document of which portfolio step. The document
 * type is stored as an integer code taken from an ArchiveEntryType.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.ArchiveEntryType;
import seltato.Entity;

/**
 * Business object for portfolio download history entries
 */
public class PflDwnldHistory extends Entity
{
    private static final long serialVersionUID = 20240716001L;
    private Date dateDownloaded;
    private String secSignId;
    private String emailAddress;
    private String apiUserName;
    /**
     * Held as the integer code, not as an ArchiveEntryType object; only the setter further down
     * takes an ArchiveEntryType.
     */
    private Integer documentType;
    private String documentName;
    private Long portfolioId;
    private Long wflPortfolioStepId;

    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames =
        {"dateDownloaded", "secSignId", "emailAddress", "apiUserName", "documentType",
            "documentName", "portfolioId", "wflPortfolioStepId"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    public Date getDateDownloaded()
    {
        return dateDownloaded;
    }

    public void setDateDownloaded(Date dateDownloaded)
    {
        this.dateDownloaded = dateDownloaded;
    }

    public Integer getDocumentType()
    {
        return documentType;
    }

    public String getDocumentName()
    {
        return documentName;
    }

    public void setDocumentName(String documentName)
    {
        this.documentName = documentName;
    }

    public void setPortfolioId(Long portfolioId)
    {
        this.portfolioId = portfolioId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getWflPortfolioStepId()
    {
        return wflPortfolioStepId;
    }

    public void setWflPortfolioStepId(Long wflPortfolioStepId)
    {
        this.wflPortfolioStepId = wflPortfolioStepId;
    }

    /**
     * Copies the code field of the given type. There is no setter taking an Integer, so
     * documentType can only be filled from an ArchiveEntryType here, and a null argument throws
     * before the field changes.
     */
    public void setDocumentType(ArchiveEntryType archiveEntryType)
    {
        documentType = archiveEntryType.code;
    }

    public String getSecSignId()
    {
        return secSignId;
    }

    public void setSecSignId(String secSignId)
    {
        this.secSignId = secSignId;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getApiUserName()
    {
        return apiUserName;
    }

    public void setApiUserName(String apiUserName)
    {
        this.apiUserName = apiUserName;
    }
}
