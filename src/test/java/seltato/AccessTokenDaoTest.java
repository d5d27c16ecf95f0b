/*
 * Exercises the access token DAO against the test database and the token's own validation. The
 * first test inserts an expired and a valid token for a subject unique to the run. It then lists
 * the expired tokens, finds one token by example and loads the other by id, all on one connection.
 * The finally block rolls that connection back and closes it, so the inserted rows are not kept.
 * The second test checks that validate names the first required attribute it finds missing.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.bo.BoErrorType;
import welroren.mobile.bo.AccessToken;

class AccessTokenDaoTest {

    @Test
    void storedTokenIsFoundByExampleAndLoadedById() throws Exception {
        AppContext context = TestDatabase.context();
        AccessTokenDao dao = new AccessTokenDao(context, null);
        long now = System.currentTimeMillis();
        // The millisecond suffix keeps rows from other runs out of the by-example lookup, which
        // matches on the subject.
        String subject = "sub-" + now;
        Connection connection = context.openConnection();
        try {
            // One token ended a minute ago and one runs for another hour, so only the first falls
            // under validUntil < now.
            AccessToken expired = token(1L, subject, new Date(now - 60_000L));
            AccessToken valid = token(2L, subject, new Date(now + 3_600_000L));
            dao.insert(expired, connection);
            dao.insert(valid, connection);
            // The insert writes the generated id back into the object; the assertions below
            // compare by that id.
            assertNotNull(expired.getId());

            // listTokens asks for validUntil < now through setAttribute(name, operator, value)
            List<Long> expiredIds = BusinessLogic.extractIds(dao.listTokens(connection));
            assertTrue(expiredIds.contains(expired.getId()));
            assertFalse(expiredIds.contains(valid.getId()));
            // the example's set attributes are compared for equality
            assertEquals(valid.getId(), dao.findToken(2L, subject, connection).getId());

            AccessToken loaded = dao.findById(valid.getId(), connection);
            assertEquals(subject, loaded.getSubClaim());
            assertEquals(Long.valueOf(2L), loaded.getSecSignIdId());
            assertEquals(Long.valueOf(7L), loaded.getPinId());
            assertEquals(valid.getValidUntil(), loaded.getValidUntil());
            assertArrayEquals(valid.getToken(), loaded.getToken());
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void missingRequiredAttributeIsRefusedByName() {
        AccessToken token = token(1L, "sub", new Date());
        token.setPinId(null);

        LookupException e = assertThrows(LookupException.class, token::validate);

        assertEquals("pinId", e.getAttributeName());
        assertEquals(BoErrorType.REQUIRED, e.getErrorType());
    }

    /**
     * Fills every attribute that the loaded copy is checked against; pinId is always 7, which the
     * second test clears to trigger the REQUIRED error.
     */
    private static AccessToken token(Long secSignIdId, String subject, Date validUntil) {
        AccessToken token = new AccessToken();
        token.setDateCreated(new Date());
        token.setSecSignIdId(secSignIdId);
        token.setPinId(7L);
        token.setSubClaim(subject);
        token.setValidUntil(validUntil);
        token.setToken("header.payload.signature".getBytes(StandardCharsets.US_ASCII));
        return token;
    }
}
