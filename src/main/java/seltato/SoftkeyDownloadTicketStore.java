package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;

/**
 * The store for the {@link SoftkeyDownloadTicket}s.
 * 
 */
public class SoftkeyDownloadTicketStore
{
  /**
   * The one instance of this class.
   */
  private static SoftkeyDownloadTicketStore ticketStore;
  
  /**
   * The lifetime of a download ticket in seconds.
   */
  private int ticketLifetimeSeconds;

  /**
   * Create the one instance of this class.
   *
   * @param ticketLifetimeSeconds - the value for {@link #ticketLifetimeSeconds}.
   * 
   * @throws StatusException - if there is already an instance.
   */
  public static void initialize(
    int ticketLifetimeSeconds)
  throws StatusException
  {
    // A second call fails instead of replacing the store, so the lifetime given on the first call
    // stays in force.
    if (ticketStore != null)
      throw new StatusException(
        "There can only be one instance of SoftkeyDownloadTicketStore.");
    
    ticketStore = new SoftkeyDownloadTicketStore(ticketLifetimeSeconds);
  }  // initialize

  /**
   * There must be only one instance of this class and this is it.
   *
   * @return the unique instance.
   * 
   * @exception NullPointerException if there is no instance.
   */
  public static SoftkeyDownloadTicketStore getInstance()
  {
    // Fails with NullPointerException until initialize has run.
    return Objects.requireNonNull(ticketStore,
      "There is no SoftkeyDownloadTicketStore yet.");
  }  // getInstance

  /**
   * Create a new instance of this class.
   *
   * @param ticketLifetimeSeconds - the lifetime of a download ticket in seconds.
   */
  private SoftkeyDownloadTicketStore(
    int ticketLifetimeSeconds)
  {
    this.ticketLifetimeSeconds = ticketLifetimeSeconds;
  }  // SoftkeyDownloadTicketStore

  /**
   * Generate a random ticket ID.
   *
   * @return the generated ticket ID.
   */
  public static String generateTicketId()
  {
    // 16 random bytes, or 128 bits, make up each ticket ID.
    byte[] ticketIdBytes = RandomBytes.generateBytes(16);
    // Base64 output is plain ASCII, so decoding it as UTF-8 gives one character per byte.
    return new String(
      Base64Codec.encode(ticketIdBytes, false),
      StandardCharsets.UTF_8);
  }  // generateTicketId
  
  /**
   * Open a session for the softkey download with the given ticket ID.
   *
   * @param ticketId - the ID of the ticket for the soft signature unit to download.
   * @param conn - the connection for querying the data base.
   * 
   * @return the softkey download session for the ticket.
   *
   * @exception ErrorCodeException if the ticket ID is unknown or the ticket has expired.
   */
  public SoftkeyDownloadTicket openSession(
    String ticketId,
    Connection conn)
  throws ErrorCodeException
  {
    SoftSignUnitManager softSignUnitManager = 
      new SoftSignUnitManager(AppContext.getCurrent(), null);
    // Only the download ticket ID is set, so the lookup is made by that ID.
    SoftSignUnit softSignUnitTemplate = new SoftSignUnit();
    softSignUnitTemplate.setDownloadTicketId(ticketId);
    
    List<SoftSignUnit> softSignUnits;
    try
    {
      softSignUnits = softSignUnitManager.findByExample(softSignUnitTemplate, conn);
    }
    catch (Exception e)
    {
      // A failed lookup is reported with 404, the same code as an unknown ticket.
      throw new ErrorCodeException(
        "Could not look up the softkey download ticket '" + ticketId 
          + "' in the database: " + e.getMessage(),
        404, e);
    }

    // No match and more than one match are both treated as an unknown ticket, so an ID shared by
    // two units never opens a session.
    if (softSignUnits.size() != 1)
    {
      throw new ErrorCodeException(
        "The softkey download ticket '" + ticketId + "' is unknown.",
        404);
    }
    SoftSignUnit softSignUnit = softSignUnits.get(0);
    
    Date softSignUnitCreationTime = softSignUnit.getCreationTime();
    // Without a creation time the age cannot be computed, so this is a server error (500), not a
    // client error.
    if (null == softSignUnitCreationTime)
      throw new ErrorCodeException(
        "The creation time of the softkey download ticket '" + ticketId 
          + "' is unknown.", 500);
    
    // Whole seconds, truncated: 119999 ms gives an age of 119.
    long ticketAgeSeconds = (System.currentTimeMillis() - softSignUnitCreationTime.getTime()) / 1000;
    Logger.logVerbose("The softkey download ticket is "
      + ticketAgeSeconds + " seconds old.");
    
    // The boundary is inclusive. With a lifetime of 300, an age of 300 passes and 301 fails. A
    // creation time in the future gives a negative age and passes.
    if (ticketAgeSeconds > ticketLifetimeSeconds)
    {
      throw new ErrorCodeException(
        "The presented softkey download ticket '" + ticketId + "' has expired already.",
        400);
    }
    
    SecSignIdBL secSignIdBL = new SecSignIdBL(AppContext.getCurrent(), null);
    SecSignID secSignID;
    try
    {
      secSignID = secSignIdBL.findById(softSignUnit.getSecSignIdId(), conn);
    }
    catch (Exception e)
    {
      throw new ErrorCodeException(
        "Could not look up the SecSign ID of the softSignUnit with ID '" 
      + softSignUnit.getId()
        + "' from the database to initialize the softkey download session: "
        + e.getMessage(), 500, e);
    }
    // The session carries the user name of the unit's SecSign ID, the unit ID, the ticket ID and
    // the unit's organisation.
    return new SoftkeyDownloadTicket(secSignID.getUserName(),
      softSignUnit.getId(), ticketId, softSignUnit.getOrgId());
  }  // openSession
}
