/*
 * Data access for workflow step rows, with a default factory and a lookup that returns a step's
 * signer rows as maps.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflowStep;

public class FormWorkflowStepDao2 extends BusinessLogic<FormWorkflowStep> {

  public FormWorkflowStepDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormWorkflowStep newBo() {
    return new FormWorkflowStep();
  }

  /**
   * The returned object has only its sequence set, to SEQUENCE_NULL.
   */
  public static FormWorkflowStep createDefault() {
    final FormWorkflowStep dto = new FormWorkflowStep();
    dto.setSequence(FormWorkflowStep.SEQUENCE_NULL);
    return dto;
  }

  /**
   * A null id fails fast with NullPointerException. The query runs on a second instance of this
   * class built from the same context and session, and each matching row is copied into a map by
   * boToMap; no match yields an empty list.
   */
  public List<Map<String, Object>> findSignerAssociations(@NotNull Long workflowStepId, Connection conn) throws SQLException {
    Objects.requireNonNull(workflowStepId, "Cannot get workflow signer form associations. WorkflowStepId is null.");

    ArrayList<Map<String, Object>> result = new ArrayList<>();

    // get associations
    FormWorkflowStepDao2 dao2 = new FormWorkflowStepDao2(this.context, this.session);

    FormWorkflowStep example = new FormWorkflowStep();
    example.setWorkflowStepId(workflowStepId);
    final List<FormWorkflowStep> signers = dao2.findByExample(example, conn);

    for (FormWorkflowStep signer : signers) {
      result.add(BusinessLogic.boToMap(signer));
    }

    return result;
  }
}
