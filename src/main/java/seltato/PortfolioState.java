/*
 * Lists the states a portfolio or its workflow can report. Each state has a numeric id, message
 * ids for display, a severity, a coarser PortfolioStatus and a result message id. Two flags record
 * whether the state is final and whether it triggers notification. Ids run from 1 to 53 without
 * gaps or repeats, and fromId maps a stored id back to its constant. Several states share one
 * status or one result message id.
 */
package seltato;

public enum PortfolioState {
  /**
   * Arguments in order: id, message id, secondary message id or null, severity, status, result
   * message id, final state flag, notify flag. New entries must keep this order and use an unused
   * id, because fromId returns the first constant that matches.
   */
  PORTFOLIO_CREATED(  1, "80000633", null       , MessageSeverity.INFO   , PortfolioStatus.CREATED, "80000111", false, true ),
  /**
   * Only this state, PORTFOLIO_FINISHED and VIRUS_SCAN_WAITING carry a secondary message id; all
   * others pass null.
   */
  PORTFOLIO_STARTED(  2, "80000634", "80000876" , MessageSeverity.WARNING, PortfolioStatus.PENDING, "80000110", false, false),
  PORTFOLIO_FINISHED( 3, "80000635", "80000876" , MessageSeverity.SUCCESS, PortfolioStatus.FINISHED, "80000113", true , true ),
  PORTFOLIO_REJECTED( 4, "80000636", null       , MessageSeverity.ERROR  , PortfolioStatus.REJECTED, "80000114", true , false),
  PORTFOLIO_ERROR(    5, "80000637", null       , MessageSeverity.ERROR  , PortfolioStatus.UNKNOWN, "80000115", true , false),
  /**
   * The notify flag is true only for PORTFOLIO_CREATED, PORTFOLIO_FINISHED, this state,
   * PORTFOLIO_LOCKED, VIRUS_SCAN_WAITING and INITIALIZING.
   */
  PORTFOLIO_PENDING(  6, "80000638", null       , MessageSeverity.WARNING, PortfolioStatus.PENDING, "80000110", false, true ),
  PORTFOLIO_LOCKED(   7, "80000639", null       , MessageSeverity.WARNING, PortfolioStatus.PENDING, "80000110", false, true ),
  PORTFOLIO_DELETED(  8, "80000640", null       , MessageSeverity.ERROR  , PortfolioStatus.DELETED, "80000606", true , false),
  WORKFLOW_DELETED(   9, "80000641", null       , MessageSeverity.ERROR  , PortfolioStatus.DELETED, "80000606", true , false),
  NEEDS_APPROVAL(     10,"80000642", null       , MessageSeverity.INFO   , PortfolioStatus.WAITING, "80000607", false, false),
  FINISHED_EXTERNAL(  11,"80000643", null       , MessageSeverity.SUCCESS, PortfolioStatus.FINISHED, "81000074", true, false),
  SIGNER_ADDED(       12,"80000644", null       , MessageSeverity.WARNING, PortfolioStatus.PENDING, "80000110", false, false),
  SIGNER_UPDATED(     13,"80000645", null       , MessageSeverity.INFO   , PortfolioStatus.PENDING, "80000110", false, false),
  SIGNER_DELETED(     14,"80000646", null       , MessageSeverity.WARNING, PortfolioStatus.PENDING, "80000110", false, false),
  EXTERNAL_DOC_ACCEPTED(15,"80000647", null     , MessageSeverity.INFO   , PortfolioStatus.PENDING, "80000110", false, false),
  EXTERNAL_APPROVAL_DENIED(16,"80000648", null  , MessageSeverity.WARNING, PortfolioStatus.RESHOWN, "80000809", false, false),
  DELEGATE_ACCEPTED( 17,  "80000649" , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  /**
   * Shares the REJECTED status with RESUBMITTED and the two invalidation states but is not final,
   * so finality must be read from the flag rather than derived from the status.
   */
  DELEGATE_REJECTED( 18 , "80000650" , null           , MessageSeverity.WARNING, PortfolioStatus.REJECTED, "80000114", false, false),
  PORTFOLIO_CANCELED( 19, "80000651" , null           , MessageSeverity.ERROR  , PortfolioStatus.CANCELED, "80000608", true , false),
  SIGNED_PENDING(     20, "80000660" , null           , MessageSeverity.WARNING, PortfolioStatus.PENDING,  "80000110", false, false),
  VIEWED_PENDING(     21, "80000661" , null           , MessageSeverity.WARNING, PortfolioStatus.PENDING,  "80000110", false, false),
  STEP_DELETED(       22, ""         , null           , MessageSeverity.WARNING, PortfolioStatus.PENDING,  "80000110", false, false),
  TIMESTAMPED_PENDING(23, "80000718" , null           , MessageSeverity.WARNING, PortfolioStatus.PENDING,  "80000110", false, false),
  VIRUS_SCAN_WAITING( 24,"80000797"  , "80000876"     , MessageSeverity.WARNING, PortfolioStatus.WAITING,  "80000130", false, true),
  VIRUS_SCAN_DELETED( 25,"80000798"  , null           , MessageSeverity.ERROR  , PortfolioStatus.DELETED,  "80000131", true , false),
  SIGNER_DELEGATED(   26,"80001010"  , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80001030", false, false),
  SIGNER_PLACEHOLDER_SET(27,"80001011", null          , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80001031", false, false),
  STEP_UPDATED(       28,"80001012"  , null           , MessageSeverity.WARNING, PortfolioStatus.PENDING,  "80000110", false, false),
  STEP_ADDED(         29,"80001013"  , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  FILLED_PENDING(     30, "80000821" , null           , MessageSeverity.WARNING, PortfolioStatus.PENDING,  "80000110", false, false),
  STEP_UPLOADED(      31, "80001014" , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false), 
  STEP_CHECKED_DOCUMENTS(32, "80001015",null          , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  INVALIDATED(33,     "81001167" , null               , MessageSeverity.ERROR  , PortfolioStatus.INVALIDATED, "81001160", true, false),
  FORM_CHANGED(       34, "80001016" , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  DOCUMENT_ADDED(     35, "80001017" , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  DOCUMENT_REMOVED(   36, "80001018" , null           , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  SIGNATURE_POSITIONS_ADDED(  37,  "80001019", null   , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  SIGNATURE_POSITIONS_MODIFIED(38, "80001020", null   , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  SIGNATURE_POSITIONS_REMOVED( 39, "80001021", null   , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  WORKFLOW_MANAGERS_MODIFIED(40, "80001022", null     , MessageSeverity.INFO   , PortfolioStatus.PENDING,  "80000110", false, false),
  DELETED_FROM_DB(41,"80001023", null                 , MessageSeverity.ERROR  , PortfolioStatus.DELETED,  "80000606", true, false), 
  SEALED(42,         "80001024", null                 , MessageSeverity.SUCCESS, PortfolioStatus.FINISHED, "80000113", true, false),
  POSTAL_APPROVAL(   43, "81100003", null             , MessageSeverity.INFO   , PortfolioStatus.WAITING,  "80000607", false, false),
  /**
   * The only state with a null status, so code that reads the status must allow for null here.
   */
  WAIT_FOR_SIGNER_DELEGATE_APPROVAL(44, "81100100", null, MessageSeverity.INFO   , null                   , "80000607", false, false),
  REFUSED_BY_SIGNER(45, "82020061", null              , MessageSeverity.INFO   , PortfolioStatus.WAITING,  "80000607", false, false),
  /**
   * Final although its severity is only INFO.
   */
  RESUBMITTED(46,       "82020062", null              , MessageSeverity.INFO   , PortfolioStatus.REJECTED, "80000114", true , false),
  WAIT_FOR_INVALIDATION_APPROVAL(  47, "81100015", null, MessageSeverity.INFO  , PortfolioStatus.WAITING,  "80000607", false, false),
  INVALIDATION_APPROVED( 48,           "81100016", null, MessageSeverity.WARNING, PortfolioStatus.PENDING, "80000110", false, false),
  INVALIDATION_DENIED(   49,           "81100021", null, MessageSeverity.WARNING, PortfolioStatus.RESHOWN, "80000809", false, false),
  PERMALINK_STARTED( 50,"80001025", null,                 MessageSeverity.INFO   , PortfolioStatus.WAITING,  "80000112", false, false),
  INITIALIZING( 51, "81100042",                           null, MessageSeverity.INFO,   PortfolioStatus.WAITING,  "81100043",                        false, true),
  /**
   * Both invalidation kinds share one result message id and are final with REJECTED status, unlike
   * INVALIDATED, which has its own INVALIDATED status.
   */
  TEMPORARILY_INVALIDATED( 52,   "80002412",               null, MessageSeverity.ERROR,  PortfolioStatus.REJECTED, "00024118",                        true, false),
  PERMANENTLY_INVALIDATED( 53,   "80002413",               null, MessageSeverity.ERROR, PortfolioStatus.REJECTED, "00024118",                        true, false);
  
  /**
   * Numeric id that fromId uses to map stored values back to constants.
   */
  private final int id;
  private final String messageId;
  private final String secondaryMessageId;
  /**
   * ERROR is used by every state whose status is DELETED, CANCELED or INVALIDATED.
   */
  private final MessageSeverity severity;
  private final PortfolioStatus status;
  private final String resultMessageId;
  /**
   * Fourteen states set this flag, among them every state with status FINISHED, DELETED, CANCELED
   * or INVALIDATED.
   */
  private final boolean finalState;
  private final boolean notify;

  /**
   * Stores each argument unchanged; null is accepted for the secondary message id and for the
   * status.
   */
  PortfolioState(int id, String messageId, String secondaryMessageId, MessageSeverity severity, PortfolioStatus status, String resultMessageId, boolean finalState, boolean notify) {
    this.id = id;
    this.messageId = messageId;
    this.secondaryMessageId = secondaryMessageId;
    this.severity = severity;
    this.status = status;
    this.resultMessageId = resultMessageId;
    this.finalState = finalState;
    this.notify = notify;
  }

  public int getId() {
    return id;
  }
  
  public String getMessageId() {
    return messageId;
  }

  public MessageSeverity getSeverity() {
    return severity;
  }

  public String getResultMessageId() {
    return resultMessageId;
  }

  /**
   * Linear scan over values(): fromId(3) returns PORTFOLIO_FINISHED on the third comparison. An id
   * outside 1 to 53, such as 0 or 54, throws IllegalArgumentException instead of returning null.
   */
  public static PortfolioState fromId(int id) {
    for (PortfolioState state : values()) {
      if (state.getId() == id) {
        return state;
      }
    }
    throw new IllegalArgumentException("No PortfolioState with id: " + id);
  }
}
