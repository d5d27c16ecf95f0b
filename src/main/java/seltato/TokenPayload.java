package seltato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The claims of a JSON web token, in the order they were set: the registered claims (iss, sub,
 * aud, exp, nbf, iat, jti; times in seconds since the epoch) and any other claim.
 */
public class TokenPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps the claims in the order they were first set, so toJson writes them in
     * that order. Replacing a value keeps its place.
     */
    private final LinkedHashMap<String, Object> claims = new LinkedHashMap<>();

    /** Sets the claim, replacing an earlier value; a null value removes it. */
    public void setClaim(String name, Object value) {
        if (value == null) {
            claims.remove(name);
        } else {
            claims.put(name, value);
        }
    }

    /**
     * Adds a value to the claim: the first value is stored as it is, further values make the claim
     * a list of all of them.
     */
    @SuppressWarnings("unchecked")
    public void addClaim(String name, Object value) {
        Object present = claims.get(name);
        // The first value is stored as it is. A null value leaves the claim unchanged, where
        // setClaim would remove it.
        if (present == null || value == null) {
            setClaim(name, value == null ? present : value);
            return;
        }
        // A new list is built each time, so a collection stored or passed earlier is not changed.
        // For example "a" and then ["b","c"] gives ["a","b","c"].
        List<Object> values = new ArrayList<>();
        if (present instanceof Collection) {
            values.addAll((Collection<Object>) present);
        } else {
            values.add(present);
        }
        if (value instanceof Collection) {
            values.addAll((Collection<Object>) value);
        } else {
            values.add(value);
        }
        claims.put(name, values);
    }

    /** The value of the claim, or null. */
    public Object getClaim(String name) {
        return claims.get(name);
    }

    /** All claims; changes to the map change the payload. */
    public Map<String, Object> getClaims() {
        return claims;
    }

    public void setIssuer(String issuer) {
        setClaim("iss", issuer);
    }

    public void setSubject(String subject) {
        setClaim("sub", subject);
    }

    public void setAudience(String audience) {
        setClaim("aud", audience);
    }

    public void setJti(String jwtId) {
        setClaim("jti", jwtId);
    }

    /**
     * The same claim as setJti; setExpiration likewise writes the "exp" claim of setExpiry.
     */
    public void setJwtId(String jwtId) {
        setJti(jwtId);
    }

    public void setIssuedAt(Long seconds) {
        setClaim("iat", seconds);
    }

    public void setNotBefore(Long seconds) {
        setClaim("nbf", seconds);
    }

    public void setExpiry(Long seconds) {
        setClaim("exp", seconds);
    }

    public void setExpiration(Long seconds) {
        setExpiry(seconds);
    }

    /** A copy with its own claim map (the values are shared). */
    public TokenPayload copy() {
        TokenPayload copy = new TokenPayload();
        copy.claims.putAll(claims);
        return copy;
    }

    /** The claims as a JSON object. */
    public String toJson() {
        return JsonFormatter.toJson(claims);
    }

    @Override
    public String toString() {
        return "TokenPayload" + claims;
    }
}
