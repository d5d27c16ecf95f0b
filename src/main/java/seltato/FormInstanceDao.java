/*
 * Reads and writes form instances through the inherited query-by-example and upsert helpers, and
 * turns a form document into a one-page PDF. The step query builds an example instance joined to a
 * workflow-portfolio-step example and hands it to findByExample, and listByStep wraps that call so
 * BoException becomes FormDataException. findByIdOrNull attaches the owning form through a new
 * FormDao on the same connection. buildDocument walks the document's components once and sends
 * each to addLabeledField or addFieldComponent, which append elements to the single page before
 * the builder produces the document.
 */
package seltato;

import java.awt.Color;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

public class FormInstanceDao extends BusinessLogic<FormInstance> {

  public FormInstanceDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormInstance newBo() {
    return new FormInstance();
  }

  /**
   * Builds a two-level example: the instances returned are those joined on formInstanceId to a
   * step row whose workflPfStepId equals signerStepId, with the join alias naming that joined
   * step.
   */
  public @NotNull List<FormInstance> findByWorkflowStep(Long signerStepId, Connection conn) throws SQLException, AnnotationFieldException, QbePatternConditionException, BoException {

    FormWorkflPfStep workflPfStepPattern = new FormWorkflPfStep();
    workflPfStepPattern.setFormInstanceId(1L);

    FormWorkflPfStep step = new FormWorkflPfStep();
    step.setJoinPattern(workflPfStepPattern);
    step.setWorkflPfStepId(signerStepId);
    step.setJoinAlias("FormWorkflPfStep");

    FormInstance pattern = new FormInstance();
    pattern.addJoin("formInstanceId", 12, step);

    return findByExample(pattern, conn);
  }

  /**
   * The form instances of the given portfolio step, as {@link #findByWorkflowStep(Long, Connection)};
   * a failing query pattern becomes a FormDataException.
   */
  public @NotNull List<FormInstance> listByStep(Long workflPfStepId, Connection conn) throws SQLException, FormDataException {
    try {
      return findByWorkflowStep(workflPfStepId, conn);
    } catch (BoException e) {
      throw new FormDataException("Cannot load the form instances of step " + workflPfStepId, e);
    }
  }

  /**
   * A null id returns null without touching the connection. Otherwise the form is attached only
   * when the instance exists and carries a formId, so an instance without a formId comes back with
   * its form unset.
   */
  public FormInstance findByIdOrNull(Long formInstanceId, Connection conn) throws StatusException, SQLException {
    if (formInstanceId == null) {
      return null;
    } else {
      // The instance is read with its form.
      FormInstance instance = findById(formInstanceId, conn);
      if (instance != null && instance.getFormId() != null) {
        instance.setForm(new FormDao(context, session).findById(instance.getFormId(), conn));
      }
      return instance;
    }
  }

  /**
   * All components land on the one page created here, and their x and y from the document are used
   * directly as page coordinates.
   */
  public static PdfDocument2 buildDocument(FormDocument document) throws ParseException, PdfException, IOException {
    PdfDocumentBuilder b = new PdfDocumentBuilder();
    PdfPage p = b.addPage();

    // Components that carry a field become a label plus a text field. Other components are only
    // drawn if they are SeltaToExtendedTO; any remaining types are skipped silently.
    for (FormComponent2 comp : document.getComponents()) {
      if (comp.getField() != null) {
        addLabeledField(p, comp, comp.getField());
      } else if (comp instanceof SeltaToExtendedTO x) {
        addFieldComponent(p, x);
      }
    }
    return b.build();
  }

  /**
   * A TextFieldComponent3 is drawn as an image filling the component's box, loaded from its own
   * image data; any other type only logs a warning and adds nothing to the page.
   */
  private static void addFieldComponent(PdfPage p, SeltaToExtendedTO comp) throws IOException {
    if (comp instanceof TextFieldComponent3 tf) {
      ImageElement image = new ImageElement();
      image.setX(comp.getX());
      image.setY(comp.getY());
      image.setWidth(comp.getWidth().intValue());
      image.setHeight(comp.getHeight().intValue());

      image.loadImage(tf.getImageData());
      p.addElement(image);
    } else {
      Logger.logWarning("Non-field form component type is unknown!");
    }
  }

  /**
   * The label goes 9 units above the field in 9-point gray, e.g. a field at y=120 gets its label
   * at y=111. The component id is appended to the field name, e.g. name city and id 7 give city_7,
   * so components sharing one field get separate names when their ids differ. getLabel() is
   * dereferenced, so each field needs a label.
   */
  private static void addLabeledField(PdfPage p, FormComponent2 c, FieldTO field) {
    String fieldName = field.getName();
    String label = field.getLabel().getText();
    String value = field.getValue();

    TextElement labelElement = new TextElement();
    labelElement.setX(c.getX().intValue()).setY(c.getY().intValue()-9);
    labelElement.setText(label+": ").setFontSize(9).setStrokeColor(Color.gray);
    p.addElement(labelElement);

    PdfTextField tf = new PdfTextField();
    tf.setX(c.getX().intValue()).setY(c.getY()).setWidth(c.getWidth().intValue()).setHeight(c.getHeight().intValue());
    tf.setFieldName(fieldName +"_"+c.getId().toString()).setDisplayName("Display Name").setValue(value);
    final RectangleShape bounds = new RectangleShape();
    bounds.setFillColor(Color.decode("#F0F0F0")).setStrokeColor(Color.red);
    tf.setBounds(bounds).setFont(Fonts.StandardFont.Helvetica).setTextColor(Color.black);

    p.addElement(tf);
  }

  /**
   * A null formId is rejected before anything is written; the same object passed to upsertBo is
   * returned to the caller.
   */
  public FormInstance insert(Long formId, Connection conn) throws StatusException, SQLException, LookupException {
    if (formId == null) {
      throw new StatusException("Cannot insert new form instance. FormId is null.");
    }
    FormInstance instance = new FormInstance();
    instance.setFormId(formId);
    upsertBo(instance, conn, true);
    return instance;
  }
}
