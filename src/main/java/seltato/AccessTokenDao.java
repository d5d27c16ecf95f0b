/*
 * Loads access-token records through the inherited BusinessLogic queries and turns them into maps
 * for display. The all-token and per-user lookups both feed toTokenMap. toTokenMap resolves each
 * token's linked SecSignID and PIN account with new SecSignIdBL and PinAccountManager instances
 * that share this DAO's context, session and connection. getTokenDetails does the same for one
 * token and adds its sub claim, raw token text and parsed JSON payload. findToken returns a record
 * only when the example query matches exactly one row.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;

public class AccessTokenDao extends BusinessLogic<AccessToken>
{
    public AccessTokenDao(AppContext context, SecAppServerThread session) 
    {
        super(context, session);
    }

    @Override
    protected AccessToken newBo() 
    {
        return new AccessToken();
    }
    
    /**
     * Loads every stored token with no filter, so the resulting map has one entry per token row.
     */
    public Map<String, Object> getAllTokensMap(Connection connection) throws SQLException, StatusException
    {
        List<AccessToken> allTokens = loadAll(connection);
        
        return toTokenMap(connection, allTokens);
    }
    
    /**
     * Only the owner ID is set on the example, so findByExample matches all tokens of that
     * SecSignID regardless of sub claim.
     */
    public Map<String, Object> getTokenMap(Long secSignIdId, Connection connection) throws SQLException, StatusException
    {
        AccessToken token = new AccessToken();
        token.setSecSignIdId(secSignIdId);
        
        List<AccessToken> allTokens = findByExample(token, connection);
        
        return toTokenMap(connection, allTokens);
    }
    
    public List<AccessToken> listTokens(Connection connection) throws AnnotationFieldException, QbePatternConditionException, BoException, SQLException
    {
        AccessToken token = new AccessToken();
        // Adds a condition on validUntil against the current time, with condition code 8, which
        // findByExample applies to the query. No owner is set, so tokens of all users are
        // considered.
        token.setAttribute("validUntil", 8, new Date());
        
        return findByExample(token, connection);
    }
    
    public Map<String,Object> getTokenDetails(Long tokenId, Connection connection) throws SQLException, StatusException, ParseException
    {
        AccessToken token = findById(tokenId, connection);
        
        Map<String, Object> map = new HashMap<String, Object>();
        
        // When no token has this ID, the method returns an empty map rather than null.
        if(token != null)
        {
            SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);
            // The looked-up SecSignID and PIN account are used without null checks, so the token's
            // linked rows are expected to exist.
            SecSignID secSignId = secSignIdBL.findById(token.getSecSignIdId(), connection);
            
            PinAccountManager pinAccountManager = new PinAccountManager(context, session);
            Pin extAccount = pinAccountManager.findById(token.getPinId(), connection);
            
            map.put("id", token.getId());
            map.put("dateCreated", token.getDateCreated());
            map.put("secSignId", secSignId.getUserName());
            map.put("validUntil", token.getValidUntil());
            map.put("pinId", token.getPinId());
            map.put("pinAccount", extAccount.getExtAccountName());
            map.put("subClaim", token.getSubClaim());
            // The token bytes are decoded with the platform default charset, both here and for the
            // parser below.
            map.put("token", new String(token.getToken()));
            
            // Parses the token text as JSON and stores the resulting object under payload, next to
            // the raw text.
            JsonParser2 parser = new JsonParser2(new String(token.getToken()));
            Object payload = parser.parse();
            
            map.put("payload", payload);
        }
        
        return map;
    }
    
    /**
     * Looks up the token of one SecSignID with a given sub claim, matching both fields by example.
     */
    public AccessToken findToken(Long secSignIdId, String subClaim, Connection connection) throws SQLException
    {
        AccessToken token = new AccessToken();
        token.setSubClaim(subClaim);
        token.setSecSignIdId(secSignIdId);
        
        List<AccessToken> list = findByExample(token, connection);
        
        // Zero matches and more than one match both give null, so callers cannot tell an absent
        // token from an ambiguous one.
        if(list.size() == 1)
            return list.get(0);
        else
            return null;
    }
    
    /**
     * Maps each token's ID string to a six-entry map: id, creation date, user name, expiry, PIN ID
     * and PIN account name. A null list yields an empty map. Unlike getTokenDetails, it leaves out
     * the sub claim and token content.
     */
    private final Map<String, Object> toTokenMap(Connection connection, List<AccessToken> allTokens) throws SQLException, StatusException
    {
        Map<String, Object> map = new HashMap<String, Object>();
        
        if(allTokens != null)
        {
            for(AccessToken token : allTokens)
            {
                // Each token triggers its own SecSignID and PIN account lookups on the same
                // connection.
                SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);
                SecSignID secSignId = secSignIdBL.findById(token.getSecSignIdId(), connection);
                
                PinAccountManager pinAccountManager = new PinAccountManager(context, session);
                Pin extAccount = pinAccountManager.findById(token.getPinId(), connection);
                
                Map<String, Object> tokenMap = new HashMap<String, Object>();
                tokenMap.put("id", token.getId());
                tokenMap.put("dateCreated", token.getDateCreated());
                tokenMap.put("secSignId", secSignId.getUserName());
                tokenMap.put("validUntil", token.getValidUntil());
                tokenMap.put("pinId", token.getPinId());
                tokenMap.put("pinAccount", extAccount.getExtAccountName());
                
                // Keys are ID strings, so a repeated ID would overwrite the earlier entry.
                map.put(token.getId().toString(), tokenMap);
            }
        }
        
        return map;
    }
}
