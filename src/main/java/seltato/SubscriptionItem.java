/*
 * Carries one subscription item's data from the loop that reads the subscription JSON to the later
 * steps that sync user types and create, resize or renew packages. Fields are filled one by one
 * through setters, so each is null or zero until its setter runs.
 */
package seltato;

import java.util.Date;
import java.util.List;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;

public class SubscriptionItem
{

    private int quantity;
    private String templateId;

    private Date periodStart;
    /**
     * Millisecond date converted from the item's current_period_end in seconds; new packages end
     * here and renewal compares it with notValidAfter.
     */
    private Date periodEnd;
    private Boolean cancelAtPeriodEnd;

    /**
     * Already filtered by visibility for tenant or parent owners; quantity changes and renewals
     * take the first template here with the runtime they need.
     */
    private List<CntngntTemplate> templates;
    private CntngntUserType userType;

    /**
     * Compared with each package's stored item ID to tie existing packages to this item.
     */
    private String stripeItemId;

    public CntngntUserType getUserType()
    {
        return userType;
    }

    public void setUserType(CntngntUserType userType)
    {
        this.userType = userType;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }

    public void setPeriodStart(Date periodStart)
    {
        this.periodStart = periodStart;
    }

    public Date getPeriodEnd()
    {
        return periodEnd;
    }

    public void setPeriodEnd(Date periodEnd)
    {
        this.periodEnd = periodEnd;
    }

    public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd)
    {
        this.cancelAtPeriodEnd = cancelAtPeriodEnd;
    }

    public List<CntngntTemplate> getTemplates()
    {
        return templates;
    }

    public void setTemplates(List<CntngntTemplate> templates)
    {
        this.templates = templates;
    }

    public String getStripeItemId()
    {
        return stripeItemId;
    }

    public void setStripeItemId(String stripeItemId)
    {
        this.stripeItemId = stripeItemId;
    }

}
