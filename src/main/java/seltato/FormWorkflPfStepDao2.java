/*
 * Data access for workflow portfolio step rows: a default factory, a bulk insert with fixed
 * options, and a lookup that returns one step's rows as maps.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflPfStep;

public class FormWorkflPfStepDao2 extends BusinessLogic<FormWorkflPfStep> {

  public FormWorkflPfStepDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormWorkflPfStep newBo() {
    return new FormWorkflPfStep();
  }

  /**
   * Fills only the form instance id and the sequence from the class constants; every other field
   * stays unset.
   */
  public static FormWorkflPfStep createDefault() {
    FormWorkflPfStep dto = new FormWorkflPfStep();
    dto.setFormInstanceId(FormWorkflPfStep.DEFAULT_ID);
    dto.setSequence(FormWorkflPfStep.DEFAULT_SEQUENCE);
    return dto;
  }

  /**
   * Every list insert on this class goes to insertBoListInternal with these fixed arguments.
   */
  @Override
  public void insertBoList(List<FormWorkflPfStep> workflPfSteps, Connection conn) throws StatusException, SQLException, BoException, LookupException {
    super.insertBoListInternal(workflPfSteps, false, 500, conn, false);
  }

  /**
   * Both ids must be non-null, or NullPointerException is thrown with the matching message before
   * any query. The example carries only the workflow step id, so every stored row for that step
   * comes back, each converted by boToMap; no rows give an empty list.
   */
  public List<Map<String, Object>> findSignerAssociations(@NotNull Long portfolioFormId, @NotNull Long workflowStepId, Connection conn) throws SQLException {
    Objects.requireNonNull(portfolioFormId, "Cannot get workflow portfolio signer form associations. Portfolio ID is null.");
    Objects.requireNonNull(workflowStepId, "Cannot get workflow portfolio signer form associations. Workflow portfolio ID is null.");

    ArrayList<Map<String, Object>> result = new ArrayList<>();

    // get associations
    FormWorkflPfStep example = new FormWorkflPfStep();
    example.setWorkflPfStepId(workflowStepId);
    final List<FormWorkflPfStep> signers = findByExample(example, conn);

    for (FormWorkflPfStep signer : signers) {
      result.add(BusinessLogic.boToMap(signer));
    }

    return result;
  }
}
