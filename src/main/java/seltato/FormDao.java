package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;

/**
 * Data access for Form rows, and the creation of forms from request data.
 */
public class FormDao extends BusinessLogic<Form> {

  /**
   * The kinds of form. The id is stored in Form.formTypeId, the name is used in the REST data.
   */
  public enum FormType {
    PDF(1L, "pdf"),
    HTML(2L, "html");

    private final Long typeId;
    private final String typeName;

    FormType(Long typeId, String typeName) {
      this.typeId = typeId;
      this.typeName = typeName;
    }

    public Long getTypeId() {
      return typeId;
    }

    public String getTypeName() {
      return typeName;
    }

    /**
     * Forms stored without a type are PDF forms.
     */
    @NotNull
    public static FormType fromId(@Nullable Long typeId) {
      // A null id gives PDF instead of an error.
      if (typeId == null) {
        return PDF;
      }
      for (FormType type : values()) {
        // equals, not ==, because boxed Long ids are compared.
        if (type.typeId.equals(typeId)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown form type id: " + typeId);
    }

    /**
     * The name is matched without regard to case.
     */
    @NotNull
    public static FormType fromName(@NotNull String typeName) {
      // A null name matches nothing and ends in the IllegalArgumentException below.
      for (FormType type : values()) {
        if (type.typeName.equalsIgnoreCase(typeName)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown form type: " + typeName);
    }
  }

  public FormDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected Form newBo() {
    return new Form();
  }

  /**
   * The attributes of a form component, keyed by lower-case attribute name, without nulls and
   * without the binary default value.
   */
  @NotNull
  public static Map<String, Object> toMap(@NotNull FormComponent formComponent) {
    return boToMap(formComponent, true, true);
  }

  /**
   * Creates a form of the organisation together with the components and sections the data lists.
   */
  @NotNull
  public Form createWithComponents(@NotNull Map<String, Object> formData, @NotNull Long orgId, Connection connection)
      throws BoException, ErrorCodeException, StatusException, SQLException {
    try {
      return SecPkiSessionRegistry.getInstance().getFormFieldService().buildForm(formData, orgId);
    } catch (DatabaseException2 | DataAccessException e) {
      // Database errors are wrapped so that callers get a StatusException with the cause attached.
      throw new StatusException("Cannot create form with components: " + e.getMessage(), e);
    }
  }

  /**
   * Creates a form of the organisation from the data, without components.
   */
  @NotNull
  public Form createFromMap(@NotNull Map<String, Object> formData, @NotNull Long orgId, Connection connection)
      throws BoException, ErrorCodeException, StatusException, SQLException {
    try {
      return SecPkiSessionRegistry.getInstance().getFormFieldService().createBaseForm(formData, orgId);
    } catch (DatabaseException2 e) {
      // Only DatabaseException2 is wrapped here; other exceptions pass through unchanged.
      throw new StatusException("Cannot create form: " + e.getMessage(), e);
    }
  }
}
