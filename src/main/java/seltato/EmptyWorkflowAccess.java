/*
 * A PortfolioDataSource with no content: form instances, documents and steps come back as empty
 * immutable lists, and the portfolio never counts as completed. Only canSign queries the database,
 * reading the signature approval type id for the stored portfolio id over the stored connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocCheck;

public class EmptyWorkflowAccess implements PortfolioDataSource {
  private Long portfolioId;
  private AppContext appContext;
  private Connection connection;
  
  public EmptyWorkflowAccess(Long portfolioId, AppContext appContext, Connection connection) {
    this.portfolioId = portfolioId;
    this.appContext = appContext;
    this.connection = connection;
  }

  @Override
  public List<FormInstance> getFormInstances() throws AnnotationFieldException, QbePatternConditionException, SQLException, BoException {
    return Collections.emptyList();
  }
  
  @Override
  public List<WorkflDocument> getDocuments( ) throws StatusException, SQLException {
    return Collections.emptyList();
  } 
  
  @Override
  public boolean isCompleted() throws SQLException, StatusException {
    return false;
  } 
  
  @Override
  public List<WorkflPfDocCheck> getSteps() throws AnnotationFieldException, QbePatternConditionException, SQLException, BoException {
    return Collections.emptyList();
  }

  @Override
  public boolean canSign( ) throws SQLException, ErrorCodeException {
    Long approvalTypeId =
      BusinessLogicRegistry.getInstance(WflActionOptionRepository.class).getSigApprovalTypeId(portfolioId,connection);
    // A missing approval type gives false; otherwise signing is allowed only when the id is 6 or
    // 7, so for example 5 yields false.
    return (null != approvalTypeId) && ((6 == approvalTypeId.intValue()) || (7 == approvalTypeId.intValue()));
  }

}
