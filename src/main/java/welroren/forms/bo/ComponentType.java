package welroren.forms.bo;

import seltato.Entity;

/*
 * The component type definition.
 */
public class ComponentType extends Entity {

  private static final long serialVersionUID = 20210804001L;

  /** The id of each component type is fixed */
  public static final Long ID_ONE = 1L;
  /**
   * The ids run from 1 to 4 in declaration order. A new type needs a constant here with the next
   * fixed id.
   */
  public static final Long ID_TWO = 2L;
  public static final Long ID_THREE = 3L;
  public static final Long ID_FOUR = 4L;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private static final String[] attributeNames = {"description"};
}
