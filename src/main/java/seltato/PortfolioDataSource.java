/*
 * What a portfolio view reads about a portfolio: its forms, documents and steps, whether it is
 * completed and whether signing is possible. PortfolioDataAccess answers from the database, and
 * EmptyWorkflowAccess answers with empty results.
 */
package seltato;

import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocCheck;

public interface PortfolioDataSource {

  public List<FormInstance> getFormInstances()
      throws AnnotationFieldException, QbePatternConditionException, SQLException, BoException;

  public List<WorkflDocument> getDocuments() throws StatusException, SQLException;

  public boolean isCompleted() throws SQLException, StatusException;

  public List<WorkflPfDocCheck> getSteps()
      throws AnnotationFieldException, QbePatternConditionException, SQLException, BoException;

  public boolean canSign() throws SQLException, ErrorCodeException;

}
