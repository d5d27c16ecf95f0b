/*
 * Places a field or a standalone component on a form and keeps its layout and styling: page,
 * position and size, grid row and column with spans, font, colors, the hidden and required flags,
 * and a default value as text or bytes. The pair formId and sequence is its key, exposed both as
 * an attribute string and as a FormComponentPk object. validate needs componentId or fieldId and
 * limits the text default value.
 */
package welroren.forms.bo;

import seltato.Entity;
import seltato.FormComponentPk;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Maps forms and components and additionally stores form component formatting
 * options.
 * Components can be inserted into specific positions in a cell
 * grid. Additionally, the component size in number of cells occupied can be
 * specified.
 *
 */
public class FormComponent extends Entity {

  private static final long serialVersionUID = 20230627001L;

  /** Font family definition */
  public static enum FontFamily {
    /**
     * Each constant pairs a numeric id with a font name; the ids begin at 1.
     */
    ARIAL(1, "Arial"),
    COURIER(2, "Courier"),
    COURIERNEW(2, "CourierNew"),
    HELVETICA(3, "Helvetica"),
    SYMBOL(4, "Symbol"),
    TIMES(5, "Times"),
    TIMESNEWROMAN(6, "TimesNewRoman"),
    ZAPFDINGBATS(7, "ZapfDingbats");

    private final Integer id;
    private final String fontName;
    
    FontFamily(int id, String fontName) {
      this.id = id;
      this.fontName = fontName;
    }
  }
  
  /** Font style definition */
  public static enum FontStyle {
   /**
    * Ids run from 1 to 4 in declaration order.
    */
   PLAIN(1),
   BOLD(2),
   ITALIC(3),
   BOLDITALIC(4);
  
    private final Integer id;
    FontStyle(int id) {
      this.id = id;
    }
  }  
  
	/*
	 * Returns the names of the attributes of this entity.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	private Long formId; 
	private Integer sequence;
	private Long fieldId;
	private Long componentId;
	private Integer page;
	private Boolean isRequired;
	private Long posX;
  private Long posY;
	private Long width;
  private Long height;
	private Long rowIndex;
  private Long colIndex;
  private Long rowSpan;
  private Long colSpan;
  private Integer fontFamilyId;
  private Integer fontSize;
  private Integer fontStyleId;
  private String fontColor;
  private String backgroundColor;
  private Boolean isHidden;
  private String  defaultValue;
  private byte[]  defaultValueLob;
	
  private static final String[] attributeNames = {
      "formId", "sequence", "fieldId", "componentId", "isRequired",
      "name", "page", "posX", "posY", "width", "height", "rowIndex",
      "colIndex", "rowSpan", "colSpan", "fontFamilyId", "fontSize",
      "fontStyleId", "fontColor", "backgroundColor", "isHidden", "defaultValue", "defaultValueLob"      
  };
	  
	  
	  /**
	   * The inherited validate is not invoked here, so only the component-or-field rule and the
	   * 4000-character limit on defaultValue apply. The first failure is thrown.
	   */
	  @Override
	  public void validate() throws LookupException {
	    // Either a component or a field is required
	    if (getComponentId() == null && getFieldId() == null) {
	      throw new LookupException(this, "componentId", BoErrorType.MANDATORY);
	    }
	    
	    checkMaxLength(getDefaultValue(), "defaultValue", 4000);
	    
	  }
	  
	  
	  public Long getFormId() {
	    return formId;
	  }

	  public void setFormId(Long formId) {
	    this.formId = formId;
	  }

	  public Integer getSequence() {
	    return sequence;
	  }

	  public void setSequence(Integer sequence) {
	    this.sequence = sequence;
	  }

	  public Long getFieldId() {
	    return fieldId;
	  }

	  public void setFieldId(Long fieldId) {
	    this.fieldId = fieldId;
	  }

	  public Long getComponentId() {
	    return componentId;
	  }

	  public Integer getPage() {
	    return page;
	  }

	  /**
	   * Takes any Number and stores its intValue, so a Long 3 becomes 3 and a BigDecimal 2.7
	   * becomes 2. A null argument leaves the current page unchanged, so this setter never clears
	   * the page back to null.
	   */
	  public void setPage(Number number) {
	    if(null != number) {
	      this.page = number.intValue();
	    }
	  }

	  public Long getPosX() {
	    return posX;
	  }

	  public void setPosX(Long posX) {
	    this.posX = posX;
	  }

	  public Long getPosY() {
	    return posY;
	  }

	  public void setPosY(Long posY) {
	    this.posY = posY;
	  }

	  public Long getWidth() {
	    return width;
	  }

	  public void setWidth(Long width) {
	    this.width = width;
	  }

	  public Long getHeight() {
	    return height;
	  }

	  public void setHeight(Long height) {
	    this.height = height;
	  }

	  public Integer getFontFamilyId() {
	    return fontFamilyId;
	  }

	  public Integer getFontSize() {
	    return fontSize;
	  }

	  public Integer getFontStyleId() {
	    return fontStyleId;
	  }

	  public String getFontColor() {
	    return fontColor;
	  }

	  public String getBackgroundColor() {
	    return backgroundColor;
	  }

	  public Boolean getIsRequired() {
	    return isRequired;
	  }

	  public void setIsRequired(Boolean isRequired) {
	    this.isRequired = isRequired;
	  }

    public Boolean getIsHidden() {
      return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
      this.isHidden = isHidden;
    }
    
    /**
     * Returns false for every instance; this entity is keyed by formId and sequence instead.
     */
    @Override
    public boolean isNameUnique() {
      return false;
    }

    /**
    * Entity primary key
    */
    @Override
    public String getPrimaryKeyAttributes() {
      // Comma-separated key attribute names. They must stay in step with getFormComponentPk, which
      // builds its key from the same two fields in the same order.
      return "formId,sequence";
    }
    
    @Override
    public boolean isAudited() {
      return false;
    }

   
    public Long getRowIndex() {
      return rowIndex;
    }

    public Long getColIndex() {
      return colIndex;
    }

    public Long getRowSpan() {
      return rowSpan;
    }

    public Long getColSpan() {
      return colSpan;
    }

    
    /**
     * Shows the key, the two link ids, the flags and the text default value, with name printed
     * under the label _name. defaultValueLob and the layout fields are left out.
     */
    @Override
    public String toString() {
      return "FormComponent ["
          + "formId=" + formId + ", sequence=" + sequence + ", "
          + "fieldId=" + fieldId 
          + ", componentId=" + componentId 
          + ", isRequired=" + isRequired 
          + ", hidden=" + isHidden 
          + ", defaultValue=" 
          + defaultValue
          + ", _name=" + name
          + "]";
    }


    public String getDefaultValue() {
      return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
    }
    
    public byte[] getDefaultValueLob() {
      return defaultValueLob;
    }

    public void setDefaultValueLob(byte[] defaultValueLob) {
      this.defaultValueLob = defaultValueLob;
    }


    /**
     * Builds a new key object on each call from the current formId and sequence, so a later
     * setSequence does not change a key taken earlier.
     */
    public FormComponentPk getFormComponentPk() {
      return new FormComponentPk(formId, sequence);
    }

}
