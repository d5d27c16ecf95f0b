package seltato;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.secpki.bo.IssuedTimestamp;
import welroren.secpki.bo.TimestampQuota;

/**
 * Forwards one time stamp request (RFC 3161, a POST of application/timestamp-query) of a user with
 * a valid time stamp quota to the time stamp server of the settings
 * (secappserver.oversig.timestampserver.url). The user logs in with HTTP basic authentication of a
 * PIN account ("name" or "name@org short name"; without an org, the org of the host name). The
 * issued time stamp is recorded for the user and counted against the quota, and the answer goes
 * back as application/timestamp-reply.
 */
class TimestampRequestServlet
{
    private static final String REPLY_TYPE = "application/timestamp-reply";

    /** Connect and read timeout for the time stamp server. */
    private static final int TIMEOUT_MILLIS = 30000;

    /** A quota that expires within these days is reminded of once. */
    private static final int QUOTA_WARNING_DAYS = 30;

    /** The quotas whose owners have been reminded since the server started. */
    private static final Set<Long> warnedQuotas = ConcurrentHashMap.newKeySet();

    private OutputStream output;

    /**
     * Reads the request from the stream and writes the answer.
     *
     * @param client address of the requester
     * @param allowedAddresses addresses of the clients whose requests are accepted; empty accepts
     *            every client
     * @param appOrgId org of the host name the request was sent to, null for none
     * @param connection connection of the request's transaction
     */
    public TimestampRequestServlet(BufferedInputStream input, OutputStream output, InetAddress client,
            HashSet<InetAddress> allowedAddresses, Long appOrgId, AppContext context, Connection connection)
            throws IOException, SQLException, ParseException
    {
        this.output = output;

        HttpRequest3 request = new HttpRequest3(input);

        // Checked before the body is read, so a refused client's body is never consumed. An empty
        // set lets every address through.
        if (!allowedAddresses.isEmpty() && !allowedAddresses.contains(client))
        {
            Logger.logWarning("Time stamp request from " + client.getHostAddress() + " refused since the address is not among the allowed clients.");
            send(403, null, new byte[0], null);
            return;
        }
        // Only POST carries a time stamp query (RFC 3161 section 3.4). The body is read only after
        // this check.
        if (!request.isPost())
        {
            send(405, null, new byte[0], null);
            return;
        }
        request.readBody(input);

        // Authentication comes before parsing, so unauthenticated callers get a 401 and never a
        // time stamp reply.
        Long userIdId = authenticate(request, appOrgId, context, connection);
        if (null == userIdId)
        {
            // The realm is the server name. The header makes HTTP clients retry with basic
            // authentication.
            send(401, null, new byte[0], new HttpHeaderField("WWW-Authenticate", "Basic realm=\"" + context.getServerOptions().getServerName() + "\""));
            return;
        }

        TimeStampRequest timestampRequest;
        try
        {
            timestampRequest = TimeStampRequest.parse(request.getBody());
        }
        catch (ParseException e)
        {
            Logger.logWarning("Malformed time stamp request of the user " + userIdId + ": " + e.getMessage());
            // From here on, refusals go back as a time stamp reply over HTTP 200 and not as an
            // HTTP error code.
            sendReply(new TimeStampResponse2(e.getMessage(), false, false, true, false, false, false, false, false));
            return;
        }

        TimestampQuotaService quotaService = new TimestampQuotaService(context, null);
        // The quota is checked before the time stamp server is contacted, so a user without quota
        // causes no outgoing request.
        TimestampQuota quota = quotaService.findValidQuota(userIdId, connection);
        if (null == quota)
        {
            sendReply(new TimeStampResponse2("The authenticated timestamp user " + userIdId + " does not have any valid quota.",
                    false, true, false, false, false, false, false, false));
            return;
        }

        String url = context.getServerOptions().getOversigTimeStampServerUrl();
        if (StringUtils.isBlank(url))
        {
            Logger.logError("No time stamp server is set (secappserver.oversig.timestampserver.url).");
            sendReply(new TimeStampResponse2("No time stamp server is set.", false, false, false, true, false, false, false, false));
            return;
        }

        TimeStampToken token;
        try
        {
            Timestamper timestamper = new Timestamper(url, context.getTlsSessionCache(), TIMEOUT_MILLIS, TIMEOUT_MILLIS,
                    AppContext.getSecureRandom(), -1, null, null, context.getServerOptions());
            // The original body is forwarded, not a re-encoding. The parsed request keeps only
            // hash, algorithm and nonce, so re-encoding would drop the policy and extensions. Only
            // a StatusException becomes a reply; other exceptions propagate.
            token = timestamper.sendRequest(request.getBody(), timestampRequest.getHash(), timestampRequest.getNonce());
        }
        catch (StatusException e)
        {
            Logger.logException(e, "Could not forward the time stamp request of the user " + userIdId + " to " + url);
            sendReply(new TimeStampResponse2(e.getMessage(), false, false, false, false, false, false, true, false));
            return;
        }
        TimeStampResponse2 reply = new TimeStampResponse2(token);

        // record the issued time stamp and count it against the quota
        IssuedTimestamp issued = new IssuedTimestamp();
        issued.setAuthUserIdId(userIdId);
        issued.setGenTime(reply.getGenTime());
        issued.setTimestamp(token.getEncoded());
        // The record and the quota update use the same connection, that is, the request's
        // transaction.
        new IssuedTimestampService(context, null).insert(issued, connection);

        long remaining = quota.getRemainingQuota().longValue();
        TimestampQuota used = new TimestampQuota();
        used.setRemainingQuota(Long.valueOf(remaining - 1));
        TimestampQuota where = new TimestampQuota();
        where.setUserIdId(userIdId);
        where.setQuotaId(quota.getQuotaId());
        // a concurrent request of the user has changed the quota since it was read
        where.setRemainingQuota(Long.valueOf(remaining));
        // The row is matched on the remaining count read earlier. Only one of two concurrent
        // requests that read the same count can update it.
        long updated = quotaService.update(used, where, connection);
        if (1 != updated)
        {
            // Throwing here means no reply is written for this request.
            throw new StatusException("The update of the timestamp quota '" + quota.getQuotaId() + "' of the user " + userIdId + " has updated " + updated + " rows instead of 1.");
        }
        // Keeps the in-memory quota in step with the row for the reminder below.
        quota.setRemainingQuota(Long.valueOf(remaining - 1));

        // Integer division truncates: 29 days and 23 hours give 29. An expired quota gives 0 or
        // less and so also counts as expiring.
        long daysToExpiry = (quota.getValidUntil().getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
        // add is atomic and returns false once the id is present, so each quota is reminded of
        // once per server run, even across threads. The id is added before the reminder is sent,
        // so a failed reminder is not retried.
        if (daysToExpiry < QUOTA_WARNING_DAYS && null != quota.getQuotaId() && warnedQuotas.add(quota.getQuotaId()))
        {
            try
            {
                quotaService.warnExpiringQuota(quota, appOrgId, connection);
            }
            catch (StatusException e)
            {
                Logger.logException(e, "Could not remind the user " + userIdId + " of the expiring timestamp quota '" + quota.getQuotaId() + "'");
            }
        }

        sendReply(reply);
    }

    /**
     * Checks the HTTP basic authentication of the request against the PIN accounts.
     *
     * @return the user id of the authenticated user, null if the request has no or wrong
     *         credentials
     */
    private static Long authenticate(HttpRequest3 request, Long appOrgId, AppContext context, Connection connection)
            throws SQLException
    {
        String httpUser = request.getHttpUser();
        if (null == httpUser)
        {
            Logger.logWarning("Time stamp request without HTTP basic authentication.");
            return null;
        }
        String username = httpUser;
        String orgShortName = null;
        // Split at the first '@': the user name cannot hold '@', but the org short name may.
        int at = httpUser.indexOf('@');
        if (at >= 0)
        {
            username = httpUser.substring(0, at);
            orgShortName = httpUser.substring(at + 1);
        }
        PinTanFlagsResponse result = new PinAccountManager(context, null).authenticatePinForOrg(connection, username,
                request.getHttpPassword(), orgShortName, appOrgId, 1);
        // A null flag counts as a failure.
        if (!Boolean.TRUE.equals(result.getFlag()))
        {
            Logger.logWarning("HTTP basic authentication of the time stamp user '" + httpUser + "' failed: " + result.getStatusMsg());
            return null;
        }
        return result.getTimestamp();
    }

    private void sendReply(TimeStampResponse2 reply) throws IOException
    {
        send(200, REPLY_TYPE, reply.getEncoded(), null);
    }

    private void send(int status, String mimeType, byte[] body, HttpHeaderField extraHeader) throws IOException
    {
        ResponseHeaderBuilder header = new ResponseHeaderBuilder().setStatus(status).setMimeType(mimeType).setContentLength(body.length);
        if (null != extraHeader)
        {
            header.setExtraHeaders(() -> Collections.singletonList(extraHeader));
        }
        // Header bytes as ISO-8859-1. The Content-Length was set from the same body that is
        // written next.
        output.write(header.build().getBytes(StandardCharsets.ISO_8859_1));
        output.write(body);
        output.flush();
    }
}
