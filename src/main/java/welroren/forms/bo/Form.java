/*
 * Holds a form's definition: organisation, title id, workflow context, page geometry (rows,
 * columns, width, height) and form type. Its id can be set directly or through setFormId, which
 * writes the same inherited id field. validate adds only a mandatory orgId check.
 */
package welroren.forms.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class Form extends Entity {

  private static final long serialVersionUID = 20241217001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long orgId;
  private Boolean showSuggestion;
  private Long trlTitle;
  private Long workflowContextId;
  private Long rowCount;
  private Long columnCount;
  private Long pageWidth;
  private Long pageHeight;
  private Long formTypeId;
  
  /**
   * Returned as-is by defAttributes. name and trlDescription are listed without a field in this
   * class, and toString reads name from the inherited field.
   */
  private static final String[] attributeNames = {"orgId",  "name",  "showSuggestion",
      "trlTitle",  "workflowContextId", "rowCount",  "columnCount",  "pageWidth", 
      "pageHeight", "trlDescription", "formTypeId"};


  
  /**
   * Runs the inherited checks first, then requires orgId. Every other attribute, including
   * formTypeId and the page dimensions, may stay null.
   */
  @Override
  public void validate() throws LookupException {
    super.validate();
    // Check orgId
    if (getOrgId() == null) {
      throw new LookupException(this, "orgId", BoErrorType.MANDATORY);
    }
  }

  
  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  /**
   * Writes the inherited id field directly. setFormId relies on this, so both setters store the
   * same value.
   */
  public void setId(Long id) {
    this.id = id;
  }

  /** Sets the id (column formId). */
  public void setFormId(Long formId) {
    setId(formId);
  }

  public Boolean getShowSuggestion() {
    return showSuggestion;
  }

  public void setShowSuggestion(Boolean showSuggestion) {
    this.showSuggestion = showSuggestion;
  }

  public Long getTrlTitle() {
    return trlTitle;
  }

  public void setTrlTitle(Long trlTitle) {
    this.trlTitle = trlTitle;
  }

  public Long getWorkflowContextId() {
    return workflowContextId;
  }

  public void setWorkflowContextId(Long workflowContextId) {
    this.workflowContextId = workflowContextId;
  }

  public Long getRowCount() {
    return rowCount;
  }

  public void setRowCount(Long rowCount) {
    this.rowCount = rowCount;
  }

  public Long getColumnCount() {
    return columnCount;
  }

  public void setColumnCount(Long columnCount) {
    this.columnCount = columnCount;
  }

  public Long getPageWidth() {
    return pageWidth;
  }

  public void setPageWidth(Long pageWidth) {
    this.pageWidth = pageWidth;
  }

  public Long getPageHeight() {
    return pageHeight;
  }

  public void setPageHeight(Long pageHeight) {
    this.pageHeight = pageHeight;
  }

  public Long getFormTypeId() {
    return formTypeId;
  }

  public void setFormTypeId(Long formTypeId) {
    this.formTypeId = formTypeId;
  }
  
  
  /**
   * Prints only name, showSuggestion and trlTitle, so neither the id nor orgId appears.
   */
  @Override
  public String toString() {
    return "Form ["
      + "name=" + name + ", showSuggestion=" + showSuggestion + ", "
      + "trlTitle=" + trlTitle + "]";
  }

   
}
