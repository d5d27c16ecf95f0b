/*
 * Holds one rule for placing a signature automatically: who signs, which phrase to search for, how
 * to align the mark, which pages it goes on, and an anchor rectangle with the template page size.
 * The column list from defAttributes and the audit flag tell the inherited persistence which
 * columns make up the row. validate checks the fields and also rewrites some of them, so it should
 * run before the object is stored. It clears the action and teaser text of an auto seal rule, and
 * the page indices of any page mode other than custom.
 */
package welroren.workflow.bo;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

/**
 * Business object for automatic signature positions
 */
public class AutoSigPos extends Entity
{
    private static final long serialVersionUID = 20250526001L;

    private Long orgId;
    private Boolean active;
    private Long templateId;
    private String signerName;
    private String signerFirstname;
    private String signerLastname;
    private Long workflowStepId;
    private String searchPhrase;
    private String xAlignment;
    private String yAlignment;
    private String pageMode;
    private String pageIndices;
    /**
     * May be null, true or false; true makes validate drop the workflow action and teaser text,
     * and the getIsAutoSeal and getAutoSealFlag accessors both read this one field.
     */
    private Boolean isAutoSeal;
    private Long wflActionTypeId;
    private String teaserText;
    private Long priorityIndex;
    private Long anchorPage;
    private Long anchorTop;
    private Long anchorLeft;
    private Long anchorWidth;
    private Long anchorHeight;
    private Long templatePageWidth;
    private Boolean isTemplateKeyword;
    private Long templatePageHeight;
    private Boolean isAutoCompletion;

    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames =
        { "OrgId", "Active", "templateId", "signerName", "signerFirstname", "signerLastname", "workflowStepId",
            "SearchPhrase", "XAlignment", "YAlignment", "PageMode", "PageIndices", "IsAutoSeal", "WflActionTypeId",
            "DateCreated", "DateChanged", "CreatedBy", "ModifiedBy", "TeaserText", "PriorityIndex", "anchorPage",
            "anchorTop", "anchorLeft", "anchorWidth", "anchorHeight", "templatePageWidth", "templatePageHeight",
            "isTemplateKeyword", "isAutoCompletion" };

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public boolean hasAuditColumns()
    {
        return true;
    }

    /**
     * Throws a LookupException naming the first field that fails, checked in the order below. With
     * draft true, missing required values pass, but lengths, allowed value lists and the page
     * index format are still enforced. For example, XAlignment "middle" is rejected even for a
     * draft.
     */
    public void validate(boolean draft) throws LookupException
    {

        Entity be = this;
        // These four ownership and audit fields are required only outside draft mode; CreatedBy
        // and DateCreated are read through the inherited accessors.
        if (getOrgId() == null && !draft)
        {
            throw new LookupException(be, "OrgId", BoErrorType.REQUIRED);
        }
        if (getCreatedBy() == null && !draft)
        {
            throw new LookupException(be, "CreatedBy", BoErrorType.REQUIRED);
        }
        if (getDateCreated() == null && !draft)
        {
            throw new LookupException(be, "DateCreated", BoErrorType.REQUIRED);
        }
        if (getActive() == null && !draft)
        {
            throw new LookupException(be, "Active", BoErrorType.REQUIRED);
        }

        // A null flag is tolerated in drafts and then skips the auto seal handling below.
        Boolean isAutoSeal = getIsAutoSeal();
        if (isAutoSeal == null)
        {
            if (!draft)
            {
                throw new LookupException(be, "IsAutoSeal", BoErrorType.REQUIRED);
            }
        }
        else if (isAutoSeal)
        {
            // wenn diese Regel für ein Autosiegel verwendet wird, darf es keine Aktion oder Teaser-Text geben
            setWflActionTypeId((Long) null);
            // Because these fields are cleared here, the teaser length check further down only
            // ever sees the text of rules that are not auto seals.
            setTeaserText(null);
        }
        // An action type is demanded only when the flag is explicitly false, so a draft with a
        // null flag passes without one; a true flag is excluded by the FALSE check as well.
        if ((getWflActionTypeId() == null) && Boolean.FALSE.equals(isAutoSeal) && !draft)
        {
            throw new LookupException(be, "WflActionTypeId", BoErrorType.REQUIRED);
        }
        String searchPhrase = getSearchPhrase();
        if (searchPhrase == null)
        {
            if (!draft)
            {
                throw new LookupException(be, "SearchPhrase", BoErrorType.REQUIRED);
            }
        }
        else if (searchPhrase.length() > 255)
        {
            // The 255 limit for SearchPhrase and the other text fields applies to drafts too; a
            // 256-character phrase throws TOO_LONG with 255 as its argument.
            throw new LookupException(be, "SearchPhrase", BoErrorType.TOO_LONG, 255);
        }
        // Signer first and last name go to the inherited length check with the same 255 limit.
        checkMaxLength("signerFirstname", getSignerFirstname(), 255);
        checkMaxLength("signerLastname", getSignerLastname(), 255);
        String xAlign = getXAlignment();
        if (xAlign == null)
        {
            if (!draft)
            {
                throw new LookupException(be, "XAlignment", BoErrorType.REQUIRED);
            }
        }
        else if (xAlign.length() > 255)
        {
            throw new LookupException(be, "XAlignment", BoErrorType.TOO_LONG, 255);
        }
        else
        {
            // Values are matched exactly with equals, so "Left" or " left" is rejected; this
            // two-argument LookupException carries no error type, unlike the REQUIRED and TOO_LONG
            // cases.
            List<String> xAlignList = Arrays.asList("start", "end", "left", "right", "center");
            if (!xAlignList.contains(xAlign))
            {
                throw new LookupException(be, "XAlignment");
            }
        }
        String yAlign = getYAlignment();
        if (yAlign == null)
        {
            if (!draft)
            {
                throw new LookupException(be, "YAlignment", BoErrorType.REQUIRED);
            }
        }
        else if (yAlign.length() > 255)
        {
            throw new LookupException(be, "YAlignment", BoErrorType.TOO_LONG, 255);
        }
        else
        {
            // Vertical alignment has its own list of three values: "center" is accepted, "middle"
            // is not.
            List<String> yAlignList = Arrays.asList("top", "bottom", "center");
            if (!yAlignList.contains(yAlign))
            {
                throw new LookupException(be, "YAlignment");
            }
        }
        String pageMode = getPageMode();
        if (pageMode == null)
        {
            if (!draft)
            {
                throw new LookupException(be, "PageMode", BoErrorType.REQUIRED);
            }
        }
        else if (pageMode.length() > 255)
        {
            throw new LookupException(be, "PageMode", BoErrorType.TOO_LONG, 255);
        }
        else
        {
            // PageMode must be one of four exact values, and only custom keeps a page index list.
            List<String> pageModes = Arrays.asList("all", "first", "last", "custom");
            if (!pageModes.contains(pageMode))
            {
                throw new LookupException(be, "PageMode");
            }
            else
            {
                // Any other valid mode wipes the page indices in place, so a list left over from
                // an earlier custom setting cannot survive validation.
                if (!pageMode.equals("custom"))
                {
                    setPageIndices((String) null);
                }
            }
        }
        // Teaser text is optional; only its length is checked.
        String teaserText = getTeaserText();
        if (teaserText != null && teaserText.length() > 255)
        {
            throw new LookupException(be, "TeaserText", BoErrorType.TOO_LONG, 255);
        }
        String pageIndices = getPageIndices();
        if (pageIndices != null)
        {
            if (pageMode != null && !pageMode.equals("custom"))
            {
                throw new LookupException(be, "PageIndices");
            }
            if (pageIndices.length() > 255)
            {
                throw new LookupException(be, "PageIndices", BoErrorType.TOO_LONG, 255);
            }
            else
            {
                // Pattern.matches needs the whole string to match. "1,3,10" passes, while "1, 3",
                // "1,,3", "3," and the empty string fail. Zero is accepted, and no range or order
                // of the numbers is checked.
                String regex = "\\d+(?:,\\d+)*";
                if (!Pattern.matches(regex, pageIndices))
                {
                    throw new LookupException(be, "PageIndices");
                }
            }
        }
        else if ("custom".equals(pageMode))
        {
            // Custom mode without indices fails even in draft mode, because this branch does not
            // look at the draft flag.
            throw new LookupException(be, "PageIndices");
        }
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public Long getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public Boolean getActive()
    {
        return active;
    }

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public String getSearchPhrase()
    {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase)
    {
        this.searchPhrase = searchPhrase;
    }

    public String getXAlignment()
    {
        return xAlignment;
    }

    public void setXAlignment(String xAlignment)
    {
        this.xAlignment = xAlignment;
    }

    public String getYAlignment()
    {
        return yAlignment;
    }

    public void setYAlignment(String yAlignment)
    {
        this.yAlignment = yAlignment;
    }

    public String getPageMode()
    {
        return pageMode;
    }

    public void setPageMode(String pageMode)
    {
        this.pageMode = pageMode;
    }

    public String getPageIndices()
    {
        return pageIndices;
    }

    public void setPageIndices(String pageIndices)
    {
        this.pageIndices = pageIndices;
    }

    public Boolean getIsAutoSeal()
    {
        return isAutoSeal;
    }

    /**
     * Second name for the isAutoSeal field; both getter and setter pairs read and write the same
     * value.
     */
    public Boolean getAutoSealFlag()
    {
        return isAutoSeal;
    }

    public void setIsAutoSeal(Boolean isAutoSeal)
    {
        this.isAutoSeal = isAutoSeal;
    }

    public void setAutoSealFlag(Boolean autoSealFlag)
    {
        this.isAutoSeal = autoSealFlag;
    }

    public String getTeaserText()
    {
        return teaserText;
    }

    public void setTeaserText(String teaserText)
    {
        this.teaserText = teaserText;
    }

    public Long getTemplatePageHeight()
    {
        return templatePageHeight;
    }

    public void setTemplatePageHeight(Long templatePageHeight)
    {
        this.templatePageHeight = templatePageHeight;
    }

    public Long getWflActionTypeId()
    {
        return wflActionTypeId;
    }

    public void setWflActionTypeId(Long wflActionTypeId)
    {
        this.wflActionTypeId = wflActionTypeId;
    }

    public String getSignerName()
    {
        return signerName;
    }

    public void setSignerName(String signerName)
    {
        this.signerName = signerName;
    }

    public String getSignerFirstname()
    {
        return signerFirstname;
    }

    public void setSignerFirstname(String signerFirstname)
    {
        this.signerFirstname = signerFirstname;
    }

    public String getSignerLastname()
    {
        return signerLastname;
    }

    public void setSignerLastname(String signerLastname)
    {
        this.signerLastname = signerLastname;
    }

    public Long getWorkflowStepId()
    {
        return workflowStepId;
    }

    public void setWorkflowStepId(Long workflowStepId)
    {
        this.workflowStepId = workflowStepId;
    }

    public Long getAnchorWidth()
    {
        return anchorWidth;
    }

    public void setAnchorWidth(Long anchorWidth)
    {
        this.anchorWidth = anchorWidth;
    }

    public Long getAnchorLeft()
    {
        return anchorLeft;
    }

    public void setAnchorLeft(Long anchorLeft)
    {
        this.anchorLeft = anchorLeft;
    }

    public Long getAnchorTop()
    {
        return anchorTop;
    }

    public void setAnchorTop(Long anchorTop)
    {
        this.anchorTop = anchorTop;
    }

    public Long getAnchorPage()
    {
        return anchorPage;
    }

    public void setAnchorPage(Long anchorPage)
    {
        this.anchorPage = anchorPage;
    }

    /** Same as {@link #getSearchPhrase()}: the keyword that places the signature. */
    public String getSearchText()
    {
        return getSearchPhrase();
    }

    /** Same as {@link #setSignerFirstname(String)}. */
    public void setSignerFirstName(String signerFirstName)
    {
        setSignerFirstname(signerFirstName);
    }

    /** Same as {@link #setSignerLastname(String)}. */
    public void setSignerLastName(String signerLastName)
    {
        setSignerLastname(signerLastName);
    }

    /** Same as {@link #setPriorityIndex(Long)}: the place of the position in the order. */
    public void setSortOrder(Long sortOrder)
    {
        setPriorityIndex(sortOrder);
    }

    public Long getPriorityIndex()
    {
        return priorityIndex;
    }

    public void setPriorityIndex(Long priorityIndex)
    {
        this.priorityIndex = priorityIndex;
    }

    public Long getAnchorHeight()
    {
        return anchorHeight;
    }

    public void setAnchorHeight(Long anchorHeight)
    {
        this.anchorHeight = anchorHeight;
    }

    public Long getTemplatePageWidth()
    {
        return templatePageWidth;
    }

    public void setTemplatePageWidth(Long templatePageWidth)
    {
        this.templatePageWidth = templatePageWidth;
    }

    public Boolean getIsTemplateKeyword()
    {
        return isTemplateKeyword;
    }

    public void setIsTemplateKeyword(Boolean isTemplateKeyword)
    {
        this.isTemplateKeyword = isTemplateKeyword;
    }

    public Boolean getIsAutoCompletion()
    {
        return isAutoCompletion;
    }

    public void setIsAutoCompletion(Boolean isAutoCompletion)
    {
        this.isAutoCompletion = isAutoCompletion;
    }

}
