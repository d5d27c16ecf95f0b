/*
 * Issues secret tickets that let a SecSign ID confirm an e-mail address through a mailed link, and
 * redeems them. createValidationTicket reuses or replaces any existing ticket for the same ID and
 * org, sends the confirmation mail, and records the ticket only after the mail was sent.
 * checkConfirmationTicket looks the secret up, checks it against the profile's current address and
 * the expiry, then has the account service mark the address confirmed. Two maps share the monitor
 * of ticketsBySecret and are kept in step. The thread's run loop purges expired tickets every five
 * minutes, so the thread must be started for expired tickets to leave memory.
 */
package seltato;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * EmailValidationTicketManager issues secret tickets that may be used to confirm an e-mail address of a SecSign ID.
 * A ticket is issued together with a confirmation e-mail.
 */
public class EmailValidationTicketManager extends Thread
{
  /**
   * Maps each secret to its ticket; this map's monitor also guards secretsByKey, so both maps are
   * always changed together under it.
   */
  private final Map<String, EmailAddressValidationTicket> ticketsBySecret = new HashMap<String, EmailAddressValidationTicket>();
  /**
   * Maps ticketKey(id, org) to the current secret, so a repeated request for the same ID and org
   * finds its live ticket; holds at most one secret per key.
   */
  private final Map<String, String> secretsByKey = new HashMap<String, String>();
  /**
   * Read once from the properties; sets each ticket's lifetime and is also written into the e-mail
   * as readable text.
   */
  private final int validityPeriodSeconds;
  
  
  private AccountService accountService;
  
  public EmailValidationTicketManager(AppContext appContext, AccountService accountService)
  {
    this.setName("EmailAddrVali-" + ObjectIds.shortId(this));
    this.accountService = accountService;
    
    this.validityPeriodSeconds = appContext.getProperties().getEmailConfirmationTimeoutSeconds();
  }
  
  /**
   * Creates a secret confirmation ticket which may be used to confirm email address validity via a link.
   * 
   * @param emailAddress The e-mail-address to validate.
   * @param sid The SecSign ID which should receive the e-mail-address validation e-mail.
   * @param dbCon The database connection.
   * @return Returns true if a e-mail could be sent or a valid ticket for the address already exists.
   * @throws StatusException
   */
  final boolean createValidationTicket(String emailAddress, SecSignID sid, Connection dbCon) throws StatusException
  {
    if (sid == null)
      throw new StatusException("Cannot create an email validation ticket because secsign id is null");
    
    Long orgId = sid.getOrgId();
    // Lowercased so the ticket key and the ID stored in the ticket do not depend on the case of
    // the user name.
    String secSignId = sid.getUserName().toLowerCase();
    
    // Search for an existing ticket...
    synchronized (ticketsBySecret)
    {
      // An existing ticket is handled three ways: expired, it is dropped and a new one issued;
      // still valid for the same address, no new mail is sent and true is returned; valid for
      // another address, it is dropped so its old link no longer works.
      if (this.secretsByKey.containsKey(ticketKey(secSignId, orgId)))
      {
        String secretPath = this.secretsByKey.get(ticketKey(secSignId, orgId));
        EmailAddressValidationTicket ticket = this.ticketsBySecret.get(secretPath);
        if (ticket.isExpired())
        {
          synchronized (ticketsBySecret)
          {
            this.ticketsBySecret.remove(secretPath);
            this.secretsByKey.remove(ticketKey(secSignId, orgId));
          }
        }
        else if (ticket.getEmailAddress().equals(emailAddress))
        {
          Logger.logInfo("There already exists a validating ticket to validate the e-mail address '" + emailAddress + "' of SecSign ID '" + secSignId + "'.");
          return true;
        }
        else
        {
          this.ticketsBySecret.remove(secretPath);
          this.secretsByKey.remove(ticketKey(secSignId, orgId));
        }
      }
    }
    
    Logger.logInfo("Creating a secret ticket to validate the e-mail address '" + emailAddress + "' of SecSign ID '" + secSignId + "'.");
    
    String validityPeriod;
    // Examples: 10800 s gives "3 hours", 5400 s gives "1 hour" because toHours truncates, 1800 s
    // gives "30 minutes".
    if (validityPeriodSeconds > 60 * 60)
    {
      String hoursString = Long.toString(TimeUnit.SECONDS.toHours(validityPeriodSeconds));
      validityPeriod = (validityPeriodSeconds > 60 * 60 * 2)? hoursString + " hours": hoursString + " hour";
    }
    else
      validityPeriod = TimeUnit.SECONDS.toMinutes(validityPeriodSeconds) + " minutes";

    // 33 bytes encode to exactly 44 Base64 characters with no padding; the text is then made
    // URL-safe so it can be the last path segment of the link.
    byte[] randomBytes = RandomBytes.generate(33);
    String secret = StringUtils.toUrlSafe(new String(
        Base64Codec.encode(randomBytes, false),
        StandardCharsets.UTF_8));
    
    // Builds /rest/v1/Ticket/EmailConfirmation/V/<secret> for the org; the secret segment is what
    // checkConfirmationTicket later receives.
    UrlBuilder confirmationLinkBuilder = UrlBuilder.forOrg(orgId);
    confirmationLinkBuilder.appendPath("/rest/v1/Ticket");
    confirmationLinkBuilder.appendPath("EmailConfirmation");
    confirmationLinkBuilder.appendPath("V");
    confirmationLinkBuilder.appendPath(secret);

    // Placeholders for the mail pattern; SECSIGNID and USER_NAME both carry the lowercased ID.
    Map<String, String> emailRelevantIdentifiers = new HashMap<String, String>();
    emailRelevantIdentifiers.put("EMAIL_ADDRESS", emailAddress);
    emailRelevantIdentifiers.put("SECSIGNID", secSignId);
    emailRelevantIdentifiers.put("USER_NAME", secSignId);
    emailRelevantIdentifiers.put("CONFIRMATION_LINK", confirmationLinkBuilder.build());
    emailRelevantIdentifiers.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR",  validityPeriod);

    Logger.logInfo("Sending an e-mail to '" + emailAddress + "' in order to have the address confirmed by SecSign ID '" + secSignId + "'.");
    boolean emailSent;
    try
    {
      int patternType = 1;
      // The mail goes to the given address rather than the profile's, since
      // addSecSignIdRecipientAt passes it explicitly.
      emailSent = EmailPatterns.createPattern(patternType, sid.getOrgId())
        .addSecSignIdRecipientAt(sid, emailAddress)
        .withPlaceholders(emailRelevantIdentifiers)
        .send(dbCon);
    }
    catch (Exception e)
    {
      // Any failure while building or sending is logged and rethrown as StatusException, and no
      // ticket is stored.
      String message = "Could not sent email with email address confirmation link: " + e.getMessage();
      Logger.logError(message);
      throw new StatusException(e.getMessage(), e);
    }
    
    // If e-email message was sent, add ticket and return success 
    if (emailSent)
    {
      // Stored only after a successful send; if send returns false nothing is recorded and a later
      // call starts over.
      EmailAddressValidationTicket ticket = new EmailAddressValidationTicket(secSignId, orgId, emailAddress, validityPeriodSeconds);
      synchronized (ticketsBySecret)
      {
        this.ticketsBySecret.put(secret, ticket);
        this.secretsByKey.put(ticketKey(secSignId, orgId), secret);
      }
      return true;
    }
    else
      return false;  
  }
  
  /**
   * Redeems a secret from the link. Returns silently when the ticket is already confirmed; throws
   * StatusException for an unknown secret, a missing profile, a changed address or an expired
   * ticket. The ID is looked up under the given orgId, not the ticket's.
   */
  final void checkConfirmationTicket(@NotNull String ticketSecret, @NotNull Long orgId, InetAddress clientIp4Address, String userAgent, InetAddress forwardedIp4Address, Connection dbCon)
          throws StatusException, CodedAuthException
  {
    Objects.requireNonNull(ticketSecret, "Cannot check email confirmation ticket. Email confirmation ticket is null.");
    Objects.requireNonNull(orgId, "Cannot check email confirmation ticket. OrgId is null.");
    EmailAddressValidationTicket ticket;
    synchronized (ticketsBySecret)
    {
      ticket = this.ticketsBySecret.get(ticketSecret);
    }
    // Secrets purged by the cleanup loop also end up here.
    if (ticket == null)
      throw new StatusException("There is no e-mail-address validation ticket with the secret " + ticketSecret);
    
    String secSignId = ticket.getSecSignId();
    // Confirmed tickets stay in the map until the cleanup loop removes them after expiry, so
    // opening the link again succeeds without redoing the confirmation.
    if (ticket.isConfirmed())
    {
      // Already confirmed, nothing to do
      return;
    }
    
    String emailAddress = null;
    SecSignID secSignID = null;
    IdProfile userProfile = null;
    try
    {
      // Get our SecSignID from the database
      secSignID = accountService.findSecSignId(secSignId, orgId, true, dbCon);
      
      // Get IdProfile
      userProfile = accountService.getIdProfile(secSignID, dbCon);
    }
    catch (CodedAuthException ce)
    {
      throw new StatusException("Cannot get SecSign ID or IdProfile from SecSign ID server database: " + ce.getMessage(), ce);
    }

    // Check that the ID profile exists 
    if (userProfile == null)
      throw new StatusException("No profile entry exists for the SecSign ID '" + secSignId + "'"
          + " whereas the received validation ticket tries to confirm the e-mail-address '" + ticket.getEmailAddress() + "'.");
    emailAddress = userProfile.getEmailAddress();
    // Compares with the profile's current address, so a ticket goes stale if the address was
    // changed after the mail was sent.
    if (!ticket.getEmailAddress().equals(emailAddress))
      throw new StatusException("The current e-mail address of the SecSign ID '" + secSignId + "' is '" + emailAddress + "'"
          + " whereas the received validation ticket tries to confirm the e-mail-address '" + ticket.getEmailAddress() + "'.");

    Logger.logTrace("Received a confirmation ticket for the e-mail address '" + emailAddress + "' of SecSign ID '" + secSignId + "'.");
    // Expiry is checked only after the address checks, so an address mismatch is reported first.
    if (ticket.isExpired())
      throw new StatusException("The confirmation ticket for the e-mail address '" + emailAddress + "' of SecSign ID '" + secSignId + "' has expired already.");

    // Confirms e-mail address and marks the request as valid.
    accountService.setEmailAddressConfirmed(secSignID, true, clientIp4Address, userAgent, forwardedIp4Address, dbCon);

    // Marked only after setEmailAddressConfirmed returns; if that throws, the ticket stays
    // unconfirmed and the link can be tried again.
    ticket.markConfirmed();
  }
  
  @Override
  public void run()
  {
    while (true)
    {
      try
      {
        // Sleeps 300000 ms, i.e. five minutes, between sweeps.
        Thread.sleep(5*60*1000);
      }
      catch (InterruptedException e)
      {
        // An interruption is only logged; the loop goes on and sweeps at once.
        Logger.logError("EmailAddressValidationTicketManager cleanup thread interrupted during sleep: " + e.getMessage());
      }
      
      int expiredTicketCount = 0;
      synchronized (this.ticketsBySecret)
      {
        Iterator<Map.Entry<String, EmailAddressValidationTicket>> ticketIt = ticketsBySecret.entrySet().iterator();
        while (ticketIt.hasNext())
        {
          Map.Entry<String, EmailAddressValidationTicket> entry = ticketIt.next();
          EmailAddressValidationTicket ticket = entry.getValue();
          if (ticket.isExpired())
          {
            ticketIt.remove();
            ++expiredTicketCount;
            // Removes the key entry too, so both maps stay in step after the purge.
            this.secretsByKey.remove(ticketKey(ticket.getSecSignId(), ticket.getOrgId()));
          }
        }
      }
      if (expiredTicketCount > 0)
        Logger.logVerbose("Removed " + expiredTicketCount + " expired e-mail address validation tickets from the map.");
    }
  }

  private static String ticketKey(String secSignId, Long orgId)
  {
    // Example: ID "user1" in org 42 gives the key "user1 42".
    return secSignId + " " + orgId;
  }
  
  /**
   * EmailAddressValidationTicket is an authorisation to confirm the email address.
   *
   */
  private class EmailAddressValidationTicket
  {
    private String secSignId;
    private String emailAddress;
    private Date expiresAt;
    private boolean confirmed;
    private Long orgId;
    
    public EmailAddressValidationTicket(
        @NotNull String secSignId,
        @NotNull Long orgId,
        @NotNull String emailAddress,
        int validityPeriodSeconds)
    {
      Objects.requireNonNull(secSignId, "secSignId in EmailAddressValidationTicket constructor is null.");
      Objects.requireNonNull(emailAddress, "emailAddress in EmailAddressValidationTicket constructor is null.");
      Objects.requireNonNull(orgId, "orgId in EmailAddressValidationTicket constructor is null.");
      this.secSignId = secSignId;
      this.emailAddress = emailAddress;
      this.orgId = orgId;
      // Expiry is fixed at construction; isExpired turns true only strictly after this instant.
      this.expiresAt = DateUtils.secondsFromNow(validityPeriodSeconds);
    }
    
    public boolean isExpired()
    {
      Date now = new Date();
      return now.after(this.expiresAt);
    }
    public String getSecSignId()
    {
      return this.secSignId;
    }
    public String getEmailAddress()
    {
      return this.emailAddress;
    }
    public void markConfirmed()
    {
      this.confirmed = true;
    }
    public boolean isConfirmed()
    {
      return this.confirmed;
    }
    public Long getOrgId()
    {
      return this.orgId;
    }
  }
}
