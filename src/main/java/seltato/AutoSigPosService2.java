package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.workflow.bo.AutoSigPos;

/**
 * Business logic for {@link AutoSigPos} objects.
 */
public class AutoSigPosService2 extends BusinessLogic<AutoSigPos> {
  /**
   * @param context Rule context.
   * @param session current session thread.
   */
  public AutoSigPosService2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * @return a new automatic signature position instance.
   */
  @Override
  protected AutoSigPos newBo() {
    return new AutoSigPos();
  }

  /**
   * Removes one automatic signature position record.
   * @param posId automatic signature position record identifier.
   * @param connection active database connection.
   * @throws StatusException if the provided id is null or more than one record was deleted.
   * @throws SQLException gets thrown only if a fatal database error occurs.
   */
  public void deleteById(Long posId, Connection connection) throws StatusException, SQLException {
    // A null id is rejected before any delete is issued.
    if (posId == null) {
      throw new StatusException("Cannot delete automatic signature position. Given automatic signature position id is null.");
    }

    AutoSigPos example = new AutoSigPos();
    example.setId(posId);

    // A count of zero is accepted and only logged. The exception for more than one row comes after
    // the delete has run, so those rows stay deleted unless the caller rolls the connection back.
    long deleted = deleteBoCount(example, connection);
    if (deleted > 1) {
      throw new StatusException("Deleted " + deleted + " automatic signature positions with ID '" + posId + "'. Only 1 automatic signature position " +
                                "should have existed with that ID.");
    }
    Logger.logVerbose("Deleted " + deleted + " automatic signature position(s).");
  }

  /**
   * Finds a given list of automatic signature positions.
   * @param example search example.
   * @param connection open database connection.
   * @return zero or more found automatic signature positions.
   * @throws StatusException if given automatic signature position is null.
   * @throws SQLException gets thrown only if a fatal database error occurs.
   */
  private final List<AutoSigPos> findByPosition(AutoSigPos example, Connection connection) throws SQLException, StatusException {
    // The ordering is written onto the caller's example object, which is changed by this call.
    if (example == null) {
      throw new StatusException("Cannot get list of automatic signature positions. Given automatic signature position is null.");
    }
    // Results come back in ascending priority index, so the first element has the lowest index.
    example.setOrderBy("priorityIndex ASC"); // Sorts response array by priority index
    return findByExample(example, connection);
  }

  /**
   * Finds a list of active automatic signature positions depending on autoseal flag and organization identifier.
   * @param isAutoSeal autoseal flag.
   * @param orgId organization identifier.
   * @param connection open database connection.
   * @throws SQLException gets thrown only if a fatal database error occurs.
   * @throws StatusException if organization id is null.
   * @return a list of automatic signature positions depending criteria provided.
   */
  public List<AutoSigPos> listForOrg(boolean isAutoSeal, Long orgId, Connection connection) throws SQLException, StatusException {
    // Only active positions for this organization are returned, filtered by the given auto-seal
    // flag.
    if (orgId == null) {
      throw new StatusException("Cannot get automatic signature position list. OrgId is null.");
    }
    AutoSigPos sigPosExample = new AutoSigPos();
    sigPosExample.setAutoSealFlag(Boolean.valueOf(isAutoSeal));
    sigPosExample.setActive(Boolean.valueOf(true));
    sigPosExample.setOrgId(orgId);
    return findByPosition(sigPosExample, connection);
  }

  /**
   * Finds a list of automatic signature positions for a given portfolio.
   * @param portfolioId workflow portfolio identifier.
   * @param connection database connection.
   * @throws StatusException see {@link #findByPosition(AutoSigPos, Connection)}.
   * @throws SQLException gets thrown only if a fatal database error occurs.
   * @return a list of automatic signature positions depending criteria provided.
   */
  public List<AutoSigPos> findByPortfolioId(Long portfolioId, Connection connection) throws StatusException, SQLException {
    AutoSigPos portfolioExample = new AutoSigPos();
    // The portfolio id is matched against the template id field of the position.
    portfolioExample.setTemplateId(portfolioId);
    return findByPosition(portfolioExample, connection);
  }

  /**
   * Finds a list of automatic signature positions for a given workflow step.
   * @param pfStepId step identifier.
   * @param connection database connection.
   * @throws StatusException see {@link #findByPosition(AutoSigPos, Connection)}.
   * @throws SQLException gets thrown only if a fatal database error occurs.
   * @return a list of automatic signature positions depending criteria provided.
   */
  public List<AutoSigPos> findByStepId(Long pfStepId, Connection connection) throws StatusException, SQLException {
    AutoSigPos pfStepIdExample = new AutoSigPos();
    // No null check is done on the step id here.
    pfStepIdExample.setWorkflowStepId(pfStepId);
    return findByPosition(pfStepIdExample, connection);
  }

  /**
   * Converts a list of automatic signature positions to a list of Map instances.
   * @param list automatic signature position that will be converted to an identically mapped list of {@link Map} instances.
   * @return a list of Map instances representing a list of automatic signature position.
   */
  public static List<Map<String,Object>> toMaps(List<AutoSigPos> list) {
    // A null list throws NullPointerException. Keys mix lower case and camel case, and consumers
    // depend on the exact spelling.
    List<Map<String,Object>> boList = new ArrayList<Map<String,Object>>();
    for (AutoSigPos bo : list) {
      Map<String,Object> assMap = new HashMap<String,Object>();
      // Every key except pages and teasertext is always present; its value may be null.
      assMap.put("autosigposid",            bo.getId());
      assMap.put("searchphrase",            bo.getSearchPhrase());
      assMap.put("xalignment",              bo.getXAlignment());
      assMap.put("yalignment",              bo.getYAlignment());
      assMap.put("pagemode",                bo.getPageMode());
      assMap.put("isautoseal",              bo.getIsAutoSeal());
      assMap.put("isautocompletion",        bo.getIsAutoCompletion());
      assMap.put("wflactiontypeid",         bo.getWflActionTypeId());
      assMap.put("signername",              bo.getSignerName());
      assMap.put("signerFirstName",         bo.getSignerFirstname());
      assMap.put("signerLastName",          bo.getSignerLastname());
      assMap.put("workflowstepid",          bo.getWorkflowStepId());
      assMap.put("anchorPage",              bo.getAnchorPage());
      assMap.put("anchorTop",               bo.getAnchorTop());
      assMap.put("anchorLeft",              bo.getAnchorLeft());
      assMap.put("anchorWidth",             bo.getAnchorWidth());
      assMap.put("anchorHeight",            bo.getAnchorHeight());
      assMap.put("templatePageWidth",       bo.getTemplatePageWidth());
      assMap.put("templatePageHeight",      bo.getTemplatePageHeight());
      assMap.put("isTemplateKeyword",       bo.getIsTemplateKeyword());
      if (bo.getPageIndices() != null) {
        // Page indices stay strings, split on commas without trimming or parsing. "1,2, 3" gives
        // ["1", "2", " 3"], and an empty string gives [""].
        assMap.put("pages",                 Arrays.stream(bo.getPageIndices().split(",")).collect(Collectors.toList()));
      }
      // The teaser text key is left out entirely when there is no teaser text.
      if (bo.getTeaserText() != null) {
        assMap.put("teasertext",            bo.getTeaserText());
      }
      boList.add(assMap);
    }
    return boList;
  }

  /**
   * Inserts or updates one automatic signature position record.
   *
   * @param bo automatic signature position to be inserted or updated.
   * @param connection database connection
   */
  @Override
  public void upsertBo(AutoSigPos bo, Connection connection) throws BoException, StatusException, SQLException, LookupException {
    // The position is validated with false before the base upsert runs.
    bo.validate(false);
    super.upsertBo(bo, connection);
  }

  /**
   * Replaces an existing record in the database.
   * @param victim first business object, validated before the replacement.
   * @param bo second business object.
   * @param connection database connection
   */
  @Override
  public long replaceBo(AutoSigPos victim, AutoSigPos bo, Connection connection) throws BoException, StatusException, SQLException, LookupException {
    // Only the record being replaced is validated, with true; the new record is not checked here.
    victim.validate(true);
    return super.replaceBo(victim, bo, connection);
  }
}
