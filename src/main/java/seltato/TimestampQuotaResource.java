/*
 * Serves GET, PUT and DELETE for the timestamp quotas of the SecSign ID or PIN account named by
 * the first path parameter. Each handler branches on isRedirectEnabled(), checks a permission
 * through AccessChecker and resolves the name with the overridden findSecSignId. It then works
 * through a TimestampQuotaService on the given connection, and every query is filtered by the
 * resolved userIdId. GET stores its result in the inherited resultMap, which only executeGet sets
 * here and which getTemplateBuilder renders afterwards. Failures surface as ErrorCodeException
 * with status 400, 403, 404 or 500.
 */
package seltato;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.TimestampQuota;

/**
 *  The REST resource for the view to handle timestamp quotas
 */
public class TimestampQuotaResource
	extends RestRequestHandler
{
	/**
	 * The SecSign ID of the name, else the PIN account of the name in the session's organisation
	 * (time stamp users authenticate with PIN accounts), as a SecSignID carrying the account's
	 * user; null when neither exists.
	 */
	@Override
	protected SecSignID findSecSignId(String name, boolean filter, AppContext ds, Connection conn) throws ErrorCodeException
	{
		SecSignID found;
		try
		{
			// Any ErrorCodeException from the standard lookup is swallowed and treated as not
			// found, so the PIN account fallback below still runs.
			found = super.findSecSignId(name, filter, ds, conn);
		}
		catch (ErrorCodeException e)
		{
			found = null;
		}
		// A SecSign ID takes precedence over a PIN account with the same name.
		if (null != found)
			return found;
		try
		{
			// The search covers only the session's organisation, so a PIN account with this name
			// in another organisation is not found and null is returned.
			Pin account = new PinAccountManager(ds, getAuthContext()).findPinAccount(conn, getSessionOrgId(), name);
			if (null == account)
				return null;
			// The holder is a new SecSignID with only userIdId set. The callers in this class read
			// nothing else from it, because every quota query filters by userIdId alone.
			SecSignID holder = new SecSignID();
			holder.setUserIdId(account.getUserIdId());
			return holder;
		}
		catch (Exception e)
		{
			// A failure in the fallback becomes a 500 here, but each caller in this class catches
			// it and reports a 404 instead.
			throw new ErrorCodeException("Could not look up the PIN account '" + name + "': " + e.getMessage(), 500, e);
		}
	}

	@Override
	protected void executeGet( AppContext appContext, Connection connection )
	throws ErrorCodeException
	{
		// Requests for which isRedirectEnabled() is false are logged as calls without parameters
		// and rejected as a wrong parameter count.
		if ( isRedirectEnabled() )
		{
			final int paramCount = getParamCount();
			
			// At most one parameter, the SecSign ID or PIN account name; GET accepts no quota ID.
			if ( paramCount > 1 )
				throw wrongParameterCountError();
			
			final String secSignIdID = getParam(0);
			
			// callers may read their own SecSign ID's quotas
			boolean canGetUserDetails = AccessChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.getUserDetails", (ProviderSupplier) appContext, connection )
			|| secSignIdID.equalsIgnoreCase(AccessChecker.getSecSignIdName());
			
			// Callers who hold neither the broad getUserDetails permission nor a matching own name
			// can still pass with the narrower getUserDetailsTimestampQuotas permission.
			if (!canGetUserDetails && !AccessChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", (ProviderSupplier) appContext, connection ))
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to " +
					"get the timestamp quotas.", 403);
			
			// The map is kept in the inherited field so that getTemplateBuilder can render it.
			resultMap = loadQuotas(secSignIdID, connection);
		}
		else
		{
			Logger.logError("Called GET /rest/v1/TimestampQuota without parameters");
			throw wrongParameterCountError();
		}
	}
	
	
	@Override
	protected void executePut( AppContext appContext, Connection connection )
	throws ErrorCodeException
	{
		final HttpRequest3 request = getRequest();
		
		if ( isRedirectEnabled() )
		{
			// This shared check only limits the count to one or two, and each action below then
			// requires its exact number: one for putquota, two for extendquota.
			if ( getParamCount() != 1 && getParamCount() != 2 )
				throw wrongParameterCountError();
			
			final String secSignIdID = getParam(0);
			
			if ( ! AccessChecker.hasPermission( "welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota", (ProviderSupplier) appContext, connection ) )
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to " +
					"alter timestamp quotas.", 403);
			
			final SecSignID secSignId;
			
			try
			{
				// The filter flag is false here, and the name may resolve to a PIN account through
				// the override above.
				secSignId = findSecSignId(secSignIdID, false, appContext, connection);
			}
			catch (Exception e)
			{
				throw new ErrorCodeException("Could not look up the SecSign ID '" + secSignIdID +
					"' to put a new timestamp quota.", 404, e);
			}
			
			if (null == secSignId)
				throw new ErrorCodeException("No SecSign ID '" + secSignIdID +
					"' found to put a new timestamp quota.", 404);
			
			// The action comes from a request parameter rather than the path, and it is matched
			// ignoring case.
			final String action = request.getParameter("action");
			
			if (null == action)
				throw new ErrorCodeException("Missing the parameter 'action' to put or update " +
					"a new timestamp quota.", 400);
			
			final TimestampQuotaService quotaService = new TimestampQuotaService( AppContext.getInstance(), null );
			
			if ( "putquota".equalsIgnoreCase(action) )
			{
				// new quota
				if ( getParamCount() != 1 )
					throw wrongParameterCountError();
				
				final String numTimestamps = request.getParameter("numtimestamps");
				
				if (null == numTimestamps)
					throw new ErrorCodeException("Missing the parameter 'numTimestamps' to put " +
						"a new timestamp quota.", 400);
				
				// set the valid range to start now and end in two years 
				final GregorianCalendar cal = new GregorianCalendar();
				final Date validFrom = cal.getTime();
				cal.add( Calendar.YEAR, 2 );
				final Date validUntil = cal.getTime();
				
				// A new quota starts full, with remaining equal to the total, both parsed from
				// numtimestamps. For example, numtimestamps=500 gives 500 of 500 timestamps, valid
				// from now for two years.
				final TimestampQuota quota = new TimestampQuota();
				quota.setUserIdId( secSignId.getUserIdId() );
				quota.setValidFrom( validFrom );
				quota.setValidUntil( validUntil );
				quota.setNumTimestamps( Long.valueOf(numTimestamps) );
				quota.setRemainingTimestamps( Long.valueOf(numTimestamps) );
				
				try
				{
					quotaService.insert( quota, connection );
				}
				catch (Exception e)
				{
					throw new ErrorCodeException("Could not insert a new timestamp quota for the timestamp " +
						"user '" + secSignIdID + "' into the database: " + e.getMessage(),
						500, e);
				}
			}
			else if ( "extendquota".equalsIgnoreCase(action) )
			{
				// add additional validity to existing quota
				
				if ( getParamCount() != 2 )
					throw wrongParameterCountError();
				
				// The second path parameter is the ID of the quota to extend.
				final String quotaId = getParam(1);
				
				Logger.logInfo("Extending the timestamp quota '" + quotaId + "' of the timestamp " +
					"user '" + secSignIdID + "'.");
				
				try
				{
					// read the quota to check that it exists and also get its current validity date
					final TimestampQuota selectQuota = new TimestampQuota();
					selectQuota.setUserIdId( secSignId.getUserIdId() );
					selectQuota.setQuotaId( Long.valueOf(quotaId) );
					
					// The lookup filters by both user and quota ID, so a quota ID that belongs to
					// another user finds nothing and fails the count check.
					final List<TimestampQuota> dbQuotaList = quotaService.findByExample( selectQuota, connection );
					
					final int itemCount = dbQuotaList.size();
					
					// A StatusException thrown in this block is caught below and rewrapped as a
					// 500 carrying its message.
					if ( 1 != itemCount )
					{
						throw new StatusException("Found " + itemCount + " timestamp quotas with '" + quotaId +
							"' of the timestamp user '" + secSignIdID + "' to extend instead of 1.");
					}
					
					final TimestampQuota whereQuota = new TimestampQuota();
					whereQuota.setUserIdId( secSignId.getUserIdId() );
					whereQuota.setQuotaId( Long.valueOf(quotaId) );
					
					// add two years valid until
					final GregorianCalendar cal = new GregorianCalendar();
					// The two years are added to the stored end, not to now. A quota that ends in
					// three months will then end in two years and three months, and one that ended
					// more than two years ago still ends in the past.
					cal.setTime( dbQuotaList.get(0).getValidUntil() );
					cal.add( Calendar.YEAR, 2 );
					final Date validUntil = cal.getTime();
					
					// Only validUntil is set on the update object, and the row is chosen by
					// whereQuota's user and quota ID.
					final TimestampQuota updateQuota = new TimestampQuota();
					updateQuota.setValidUntil( validUntil );
					
					final long update = quotaService.update( updateQuota, whereQuota, connection );
					
					// Exactly one row must change; zero rows or several rows are reported as a
					// failure.
					if ( 1L != update )
					{
						throw new StatusException("The update to extend the timestamp quota with '" +
							quotaId + "' of the timestamp user '" + secSignIdID + "' has updated " +
							update + " instead of 1.");
					}
					
					Logger.logInfo("Extended the timestamp quota '" + quotaId + "' of the timestamp " +
						"user '" + secSignIdID + "' until " + validUntil + ".");
				}
				catch (Exception e)
				{
					throw new ErrorCodeException("Could not extend the timestamp quota '" + quotaId +
						"' of the timestamp user '" + secSignIdID + "' in the database: " + e.getMessage(),
						500, e);
				}
			}
			else
			{
				// Any action other than putquota or extendquota is treated as a client error.
				throw new ErrorCodeException("Invalid value '" + action + "' of the parameter 'action' " +
					"to put or update a new timestamp quota.", 400);
			}
		}
		else
		{
			Logger.logError("Called PUT /rest/v1/TimestampQuota without parameters");
			throw wrongParameterCountError();
		}
	}
	
	
	@Override
	protected void executeDelete( AppContext appContext, Connection connection )
	throws ErrorCodeException
	{
		if ( isRedirectEnabled() )
		{
			// Exactly two parameters are required: the name, then one or more quota IDs.
			if (getParamCount() != 2)
				throw wrongParameterCountError();
			
			final String secSignIdID = getParam(0);
			
			if ( ! AccessChecker.hasPermission( "welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota", (ProviderSupplier) appContext, connection ) )
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to " +
					"delete timestamp quotas.", 403);
			
			// IDs are separated by commas, so "12,15" yields two deletions. String.split drops
			// trailing empty strings, so "12," yields one deletion. "12,,15" yields an empty ID
			// whose parse fails and ends in a 500.
			final String[] quotaIds = getParam(1).split(",");
			
			final SecSignID secSignId;
			
			try
			{
				secSignId = findSecSignId(secSignIdID, false, appContext, connection);
			}
			catch (Exception e)
			{
				throw new ErrorCodeException("Could not look up the SecSign ID '" + secSignIdID +
					"' to delete its timestamp quotas.", 404, e);
			}
			
			if (null == secSignId)
				throw new ErrorCodeException("No SecSign ID '" + secSignIdID +
					"' found to delete its timestamp quotas.", 404);
			
			final TimestampQuotaService quotaService = new TimestampQuotaService( AppContext.getInstance(), null );
			
			// Each ID is deleted by its own call filtered by the user. The loop stops at the first
			// failure, after the deletes for earlier IDs have already been issued.
			for (String quotaId : quotaIds)
			{
				Logger.logInfo("Deleting the timestamp quota '" + quotaId + "' of the timestamp " +
					"user '" + secSignIdID + "'.");
				
				final long deleted;
				try
				{
					final TimestampQuota whereQuota = new TimestampQuota();
					whereQuota.setUserIdId( secSignId.getUserIdId() );
					whereQuota.setQuotaId( Long.valueOf(quotaId) );
					deleted = quotaService.delete( whereQuota, connection );
				}
				catch (Exception e)
				{
					throw new ErrorCodeException("Could not delete the timestamp quota '" + quotaId +
						"' of the timestamp user '" + secSignIdID + "' from the database: " +
						e.getMessage(), 500, e);
				}
				
				// Zero rows, for example for an ID of another user or one already deleted, ends
				// the request with a 500.
				if (1L != deleted)
				{
					throw new ErrorCodeException("The deletion of the timestamp quota '" + quotaId +
						"' of the timestamp user '" + secSignIdID + "' would have removed " + deleted +
						" rows instead of 1 from the database.", 500);
				}
			}
		}
		else
		{
			Logger.logError("Called DELETE /rest/v1/TimestampQuota without parameters");
			throw wrongParameterCountError();
		}
	}

	
	/**
	 * Resolves the name, reads all of its quotas and returns them keyed by the quota ID as a
	 * string, each value being the map built by toDataMap. A user with no quotas yields an empty
	 * map.
	 */
	private final Map<String, Object> loadQuotas( final String secSignIdID, final Connection connection )
	throws ErrorCodeException
	{
		final SecSignID secSignId;
		
		try
		{
			// The request's context is not passed to this method, so the lookup uses
			// AppContext.getInstance().
			secSignId = findSecSignId(secSignIdID, false, AppContext.getInstance(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Could not look up the SecSign ID '" + secSignIdID +
				"' to display the timestamp quotas.", 404, e);
		}
		
		if (null == secSignId)
			throw new ErrorCodeException("No SecSign ID '" + secSignIdID +
				"' found to display the timestamp quotas.", 404);
		
		final TimestampQuotaService quotaService = new TimestampQuotaService( AppContext.getInstance(), null );
		
		List<TimestampQuota> quotaList;
		
		try
		{
			// read the quotas from the database
			final TimestampQuota selectQuotas = new TimestampQuota();
			selectQuotas.setUserIdId( secSignId.getUserIdId() );
			selectQuotas.setOrderBy( "validUntil DESC" );
			
			quotaList = quotaService.findByExample( selectQuotas, connection );
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Could not query the timestamp quotas of the timestamp user '" +
					secSignIdID + "' from the database: " + e.getMessage(),
					500, e);
		}

		// A HashMap keeps no insertion order, so the query's validUntil DESC order does not carry
		// over into the map's iteration order.
		final Map<String, Object> quotaListMap = new HashMap<>();
		
		for (TimestampQuota quota : quotaList)
		{
			quotaListMap.put( String.valueOf(quota.getQuotaId()), toDataMap(quota) );
		}
		
		return quotaListMap;
	}
	

	/**
	 *  Returns the URL to redirect the call to the portal page.
	 */
	@Override
	public String getRedirectUrl( final AppContext appContext, final Connection con )
	{
		// Points at the SecSign ID resource for the first parameter; for example, parameter abc
		// gives restPath + "/abc". Otherwise the superclass decides the URL.
		if ( isRedirectEnabled() )
		{
			final String secSignIdID = getParam(0);
			return SecSignIdRestResource.restPath + "/" + secSignIdID;
		}
		
		return super.getRedirectUrl( appContext, con );
	}

	
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}


	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Stays null unless isRedirectEnabled() holds; otherwise the quotas that executeGet left
		// in resultMap are rendered under the name timestampquota.
		StringBuilder tpl = null;

		if ( isRedirectEnabled() )
		{
			tpl = renderMap( resultMap, "timestampquota", true );
		}
		
		return tpl;
	}

}
