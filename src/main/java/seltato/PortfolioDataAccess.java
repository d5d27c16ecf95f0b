/*
 * A PortfolioDataSource backed by the database for one portfolio and one of its steps. Each call
 * fetches fresh data through a DAO obtained from BusinessLogicRegistry, keyed by the portfolio id,
 * the step id or both, over the connection given at construction. Nothing is cached between calls.
 * Signing rights are decided instead by the step rights service, from the portfolio and step
 * objects.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioDataAccess implements PortfolioDataSource {
  private WorkflPortfolio portfolio;
  private WorkflPfStep step;
  private AppContext appContext;
  private Connection connection;
  
  public PortfolioDataAccess(WorkflPortfolio portfolio, WorkflPfStep step, AppContext appContext, Connection connection) {
    this.portfolio = portfolio;
    this.step = step;
    this.appContext = appContext;
    this.connection = connection;
  }

  @Override
  public List<FormInstance> getFormInstances() throws AnnotationFieldException, QbePatternConditionException, SQLException, BoException {
    // Needs a non-null step; here and in getSteps a null step fails with a NullPointerException
    // before any query runs.
    return BusinessLogicRegistry.getInstance(FormInstanceDao.class).findByWorkflowStep(step.getId(), connection);
  }
  
  @Override
  public List<WorkflDocument> getDocuments( ) throws StatusException, SQLException {
    return BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).listByPortfolio(portfolio.getId(), true, connection);
  } 
  
  @Override
  public boolean isCompleted() throws SQLException, StatusException {
    // Completion means that an uploaded document record exists for the portfolio.
    return BusinessLogicRegistry.getInstance(PortfolioUploadDocDao.class).existsForPortfolio(portfolio.getId(), connection);
  }
  
  @Override
  public List<WorkflPfDocCheck> getSteps() throws AnnotationFieldException, QbePatternConditionException, SQLException, BoException {
    return BusinessLogicRegistry.getInstance(StepAccessDao.class).findByPortfolioAndStep(portfolio.getId(), step.getId(), connection);
  }

  @Override
  public boolean canSign( ) throws SQLException, ErrorCodeException {
    return SecPkiSessionRegistry.getInstance().getStepRightsService().isEidSigApprovalRequired(portfolio, step);
  }

}
