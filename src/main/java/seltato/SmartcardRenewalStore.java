package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.ca.certmanage.bo.Smartcard;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Singleton that looks up and revokes smartcard renewal tickets stored in the database.<br>
 * The database is the source of truth.<br>
 */
public class SmartcardRenewalStore
{
	/**
	 * Assigned only by init. getInstance throws NullPointerException until init has run.
	 */
	private static SmartcardRenewalStore instance;
	
	/**
	 * Amount of seconds from the creation time of a smartcard renewal ticket until it becomes invalid.
	 */
	private int validitySeconds;
	
	/**
	 * Static initializer. <br>
	 * Can only be called once.<p>
	 * 
	 * @param validitySeconds - Amount of seconds from the creation time of a smartcard renewal ticket until it becomes invalid.
	 * @throws StatusException if an instance already exists.
	 */
	public static void
	init(int validitySeconds) throws StatusException
	{
		// A second call throws instead of replacing the instance, so validitySeconds cannot change
		// once set.
		if (instance != null)
		{
			throw new StatusException("There can only be one instance of SmartcardRenewalStore.");
		}
		instance = new SmartcardRenewalStore(validitySeconds);
	}
	
	/**
	 * Singleton object.
	 * @return Singleton instance.
	 */
    public static SmartcardRenewalStore
    getInstance()
    {
        return Objects.requireNonNull(instance, "There is no SmartcardRenewalStore yet.");
    }
    
    /**
     * Private constructor.
     * 
     * @param validitySeconds - Amount of seconds from the creation time of a smartcard renewal ticket until it becomes invalid.
     */
    private SmartcardRenewalStore(int validitySeconds)
	{
		super();
		this.validitySeconds = validitySeconds;
	}
    
	/**
	 * Generate a new random ticket value for a smartcard renewal invitation.
	 * 
	 * @return the new ticket value.
	 */
	public static String
	generateTicket()
	{
		byte[] randomBytes;
		
		// Sixteen random bytes are Base64-encoded. The Base64 alphabet is ASCII, so decoding the
		// result as UTF-8 yields the same characters.
		randomBytes = RandomBytes.generate(16);
		byte[] base64Binary = Base64Codec.encode(randomBytes, false);
		
		return new String(base64Binary, StandardCharsets.UTF_8);
	}
	
    /**
     * Lookup whether the presented ticket value identifies a running smartcard renewal and fetch it from the database.<br>
     *
     * @param ticketValue The ticket value that was passed with the http request.
     * @param dbAppSesConnectionxxxx The database con to perform database lookup queries.
     * @return If found & valid, returns the associated 'db-stored renewal ticket' object, which contains additional information.
     * @throws ErrorCodeException
     * <ul>
     * <li>404 if the presented ticket value could not be found</li>
     * <li>400 if the presented ticket value has expired or the owner has not logged in via LDAP</li>
     * <li>500 if there was a database error or the owner has not exactly one ID profile.</li>
     * </ul> 
     */
    public RenewalTicket
    lookupTicket(String ticketValue, Connection dbAppSesConnectionxxxx) throws ErrorCodeException
    {
		SmartcardRenewalInvitation invitationDao;
		List<Smartcard> renewalSmartcards;
		Smartcard cardSpecimen;
    	
		// Only the renewal ticket is set on the example card, so cards are matched by ticket value
		// alone, regardless of org.
		invitationDao = new SmartcardRenewalInvitation(AppContext.getInstance(), null);
		cardSpecimen = new Smartcard();
		cardSpecimen.setRenewalTicket(ticketValue);
    	
    	try
    	{
    		renewalSmartcards = invitationDao.findByExample(cardSpecimen, dbAppSesConnectionxxxx);
    	}
     	catch (Exception e)
    	{
    		// Any exception from the lookup is wrapped with code 404, and the original is kept as
    		// the cause.
    		throw new ErrorCodeException(
    				"Could not look up the smartcard renewal ticket '" + ticketValue + "' in the database: " + e.getMessage(),
    				404, e);
		}
    	
    	// Zero matches and several matches are both reported as unknown. A ticket value found on
    	// more than one card is rejected rather than resolved to one of them.
    	if( renewalSmartcards.size()!=1 )
		{
			throw new ErrorCodeException(
				"The smartcard renewal ticket '" + ticketValue + "' is unknown.",
				404);
		}
    	//
    	// Found one matching smartcard invitation.
    	//
    	
    	Smartcard renewalCard = renewalSmartcards.get(0);
    	
    	java.util.Date ticketCreationTime;
    	ticketCreationTime = renewalCard.getRenewalTicketCreated();
    	
    	// Without a creation time the age cannot be computed, so this is reported as a data error
    	// with 500.
    	if (null == ticketCreationTime)
		{
			throw new ErrorCodeException(
				"The creation time of the smartcard renewal ticket '" + ticketValue + "' is unknown.",
				500);
    	}
    	
    	// Check for expired renewal ticket.
    	
		long ageMillis = System.currentTimeMillis() - ticketCreationTime.getTime();
		// The age is truncated to whole seconds and compared with >, so a ticket is still accepted
		// at exactly validitySeconds. With 600: 600999 ms gives 600, accepted, and 601000 ms gives
		// 601, rejected. A creation time in the future gives a negative age, which passes.
		long ageSeconds = ageMillis / 1000L;
		
		Logger.logVerbose("The smartcard renewal ticket is " + ageSeconds + " seconds old.");

		if (ageSeconds > this.validitySeconds)
		{
			throw new ErrorCodeException(
				"The presented smartcard renewal ticket '" + ticketValue + "' has expired already.",
				400);
		}
    	
    	// Now gather additional information to determine ExtLdap provider for this smartcard  
		
    	SecSignID secSignID;
		SecSignIdBL secSignIdDao = new SecSignIdBL(AppContext.getInstance(), null);
		
	    try
	    {
	    	// The user name of this SecSign ID becomes the owner of the returned ticket.
	    	secSignID = secSignIdDao.findSecSignIdById(renewalCard.getUserIdId(), dbAppSesConnectionxxxx);
		}
	    catch (Exception e)
	    {
			throw new ErrorCodeException(
				"Could not look up the SecSign ID of the smartcard with ID '" + renewalCard.getId() + "' from the database to initialize the"
				+ " smartcard renewal session: " + e.getMessage(),
				500, e);
		}
		
	    
	    // Find LDAP id

	    List<IdProfile> allIdProfiles;
	    IdProfileDao idProfDao = new IdProfileDao(AppContext.getInstance(), null);
	    Long extLdapDirId; // null means no LDAP
	    
	    
	    try
	    {
	    	// ID profiles are matched by the card's userIdId only.
	    	IdProfile profileSpecimen = new IdProfile();
	    	profileSpecimen.setUserIdId(renewalCard.getUserIdId());
	    	allIdProfiles = idProfDao.findByExample(profileSpecimen, dbAppSesConnectionxxxx);
		}
	    catch (Exception e)
	    {
			throw new ErrorCodeException(
					"Could not look up the ID profile of the smartcard owner's userIdId " + renewalCard.getUserIdId()
			+ " from the database to initialize the smartcard renewal session.",
	 				500, e);
		}
	    

	    int idProfilesCount = allIdProfiles.size();
	    
	    
	    // Exactly one profile is required. With none or several there is no single LDAP directory
	    // to take, so this is reported with 500.
	    if (1 != idProfilesCount)
	    {
	 			throw new ErrorCodeException(
	 				"There are " + idProfilesCount + " ID profiles instead of 1 for the userIdId " + renewalCard.getUserIdId()
	 				+ " in the database. Hence, cannot look-up the user's e-mail address to initialize"
	 				+ " the smartcard renewal session.",
	 				500);
	    }
	    
	    extLdapDirId = allIdProfiles.get(0).getExtLdapDirId();
	    
	    // A null directory id means the owner never logged in via LDAP. This is reported with 400,
	    // not as a server error.
	    if (null == extLdapDirId)
	    {
	 			throw new ErrorCodeException(
	 				"The smartcard owner has not logged in via LDAP. Hence, for the smarcard renewal of the smartcard owner '"
	 				+ secSignID.getUserName() + "' it is unknown at which LDAP server the smartcard owner should be looked up.",
	 				400);
	    }
	    
	    // The constructor rejects any null with NullPointerException. A card without serial number
	    // or org id therefore fails here, not with an ErrorCodeException.
	    RenewalTicket ticket = new RenewalTicket(
			secSignID.getUserName(),
			renewalCard.getId(),
			renewalCard.getSerialNum(),
			ticketValue,
			extLdapDirId,
			renewalCard.getOrgId()
		);

		return ticket;
    }
    

	/**
	 * Revoke an existing smartcard renewal ticket.
	 * 
	 * <p> This revokes the ticket, not a smartcard certificate.
	 * 
	 * @param ticketValue - {@link RenewalTicket#ticket}
	 * @param actualOrgId - {@link RenewalTicket#orgId}
	 * @param connection - A database connection handed by the caller to perform database queries.
	 * 
	 * @throws ErrorCodeException
     * <ul>
     * <li>404 if the presented ticket value was not found exactly once</li>
     * <li>500 if the database could not be updated</li>
     * </ul> 
	 */
	public static void
	revokeTicket(
		String ticketValue,
		Long actualOrgId,
		Connection connection)
		throws ErrorCodeException
	{
		// Matches on both ticket value and org id, so a ticket belonging to another org changes no
		// row and ends in 404.
		long updateCount;
		SmartcardRenewalInvitation smartcardRenewDao = new SmartcardRenewalInvitation(AppContext.getInstance(), null);
		Smartcard cardSpecimen = new Smartcard();
		cardSpecimen.setRenewalTicket(ticketValue);
		cardSpecimen.setOrgId(actualOrgId);
		Smartcard updateData = new Smartcard();
		
    	// Marks renewalTicket to be set to null, which is what revokes the ticket. No other column
    	// is given a value.
    	updateData.setNullFields(new String[]
    	{
    		"renewalTicket"
    	});


		try
		{
			updateCount = smartcardRenewDao.update(updateData, cardSpecimen, connection);
    	}
    	catch (Exception e)
    	{
    		throw new ErrorCodeException(
    				"Could not revoke the smartcard renewal ticket " + ticketValue + " in the database: " + e.getMessage(),
    				500, e);
		}

		
		// Exactly one row must change. Zero means no card with this ticket in this org. With more
		// than one, the update has already run on this connection when the exception is thrown.
		if (1L != updateCount)
		{
			throw new ErrorCodeException(
				"The smartcard renewal ticket to revoke '" + ticketValue + "' was found " + updateCount + " times in the database."
				+ " Maybe the existing smartcard does not belong to org " + actualOrgId + ".",
				404);
		}

		Logger.logVerbose("Smartcard renewal ticket revoked.");
	}

}
