package welroren.forms.bo;

import seltato.Entity;

/**
 * Form's section. A section is a way to group one or more components in the 
 * screen.
 *
 */
public class FormSection extends Entity {

  private static final long serialVersionUID = 20241211001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  /**
   * The attribute name is trlHelptext with a lowercase t, unlike trlHelpText in Field and
   * FieldOption. Keep the field and the name in the list below in step.
   */
  private Long trlTitle;
  private Long trlHelptext;

  private static final String[] attributeNames = {
      "trlTitle",  "trlHelptext"
  };

  
  public void setTrlTitle(Long trlTitle) {
    this.trlTitle = trlTitle;
  }

  public Long getTrlTitle() {
    return trlTitle;
  }


  public void setTrlHelptext(Long trlHelptext) {
    this.trlHelptext = trlHelptext;
  }

  public Long getTrlHelptext() {
    return trlHelptext;
  }


}
