/*
 * Records one change to a form within a workflow history entry: the field name with its value
 * before and after, and the form status. checkAttributes requires the form id and the workflow
 * history id, and caps the three text fields at 255 characters. setFieldValueAfterFrom stores a
 * status code as the after value in text form.
 */
package welroren.workflow.bo;

import seltato.LookupException;
import seltato.Entity;
import seltato.FormStatusService;

import welroren.bo.BoErrorType;

/**
 * Business object für form history entries
 */
public class FormHistory extends Entity
{
    private static final long serialVersionUID = 20221230001L;
    private Long workflowHistoryId;
    private Long formId;
    private Long formStatusId;
    private String formFieldName;
    private String fieldValueBefore;
    private String fieldValueAfter;

    /**
     * Database columns of this business object
     */
    private static final String[] attributeNames =
        {"workflowHistoryId", "formStatusId", "formFieldName", "fieldValueBefore", "fieldValueAfter", "formId"};

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    /**
     * Validates the attributes of this business object.
     * 
     * @throws LookupException if a required attribute is missing or too long
     */
    @Override
    public void checkAttributes() throws LookupException
    {

        Entity be = this;

        // Checks run in order, so a row missing both ids reports formId first; workflowHistoryId
        // is only checked after the length checks pass.
        if (getFormId() == null)
        {
            throw new LookupException(be, "formId", BoErrorType.REQUIRED);
        }
        String formFieldName = getFormFieldName();
        // A null field name or value is allowed and only length is limited; for example, a
        // 256-character value throws TOO_LONG with 255.
        if (formFieldName != null && formFieldName.length() > 255)
        {
            throw new LookupException(be, "formFieldName", BoErrorType.TOO_LONG, 255);

        }
        String fieldValueBefore = getFieldValueBefore();
        if (fieldValueBefore != null)
        {
            if (fieldValueBefore.length() > 255)
            {
                throw new LookupException(be, "fieldValueBefore", BoErrorType.TOO_LONG, 255);

            }
        }
        String fieldValueAfter = getFieldValueAfter();
        if (fieldValueAfter != null && fieldValueAfter.length() > 255)
        {
            throw new LookupException(be, "fieldValueAfter", BoErrorType.TOO_LONG, 255);

        }
        // formStatusId has no check here and may stay null.
        if (getWorkflowHistoryId() == null)
        {
            throw new LookupException(be, "workflowHistoryId", BoErrorType.REQUIRED);
        }
    }

    public Long getWorkflowHistoryId()
    {
        return workflowHistoryId;
    }

    public void setWorkflowHistoryId(Long workflowHistoryId)
    {
        this.workflowHistoryId = workflowHistoryId;
    }

    public Long getFormId()
    {
        return formId;
    }

    public void setFormId(Long formId)
    {
        this.formId = formId;
    }

    public Long getFormStatusId()
    {
        return formStatusId;
    }

    public void setFormStatusId(Long formStatusId)
    {
        this.formStatusId = formStatusId;
    }

    public String getFormFieldName()
    {
        return formFieldName;
    }

    public void setFormFieldName(String formFieldName)
    {
        this.formFieldName = formFieldName;
    }

    public String getFieldValueBefore()
    {
        return fieldValueBefore;
    }

    public void setFieldValueBefore(String fieldValueBefore)
    {
        this.fieldValueBefore = fieldValueBefore;
    }

    public String getFieldValueAfter()
    {
        return fieldValueAfter;
    }

    public void setFieldValueAfter(String fieldValueAfter)
    {
        this.fieldValueAfter = fieldValueAfter;
    }

    /**
     * Turns the code's value into text with String.valueOf, so a value of 3 is stored as "3". A
     * null status code throws before anything is set.
     */
    public void setFieldValueAfterFrom(FormStatusService.FormStatusCode fstatCode)
    {
        setFieldValueAfter(String.valueOf(fstatCode.getValue()));
    }

}
