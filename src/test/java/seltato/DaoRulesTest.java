/*
 * Tests two data access paths on a connection that is rolled back afterwards: contact requests
 * reached through the request-scoped registry, and hash rows given ids by assignMissingIds. Each
 * test opens a connection from the started test server, and finally rolls it back and closes it,
 * so the inserted rows never persist.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;
import welroren.secpki.bo.SigRelatedHash;
import welroren.secpki.bo.SignedDocHash;

/** The rules of the data access objects that the jobs reach with the connection of their request. */
class DaoRulesTest {

    @Test
    void aContactRequestIsFoundFromEitherSideAndListedAsAcceptedForBoth() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            // as a request of the server hands its connection to the request-scoped services
            SecPkiSessionRegistry.getInstance().initRequestScope();
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
            ContactRequestDao2 requests = SecPkiSessionRegistry.getInstance().resolve(ContactRequestDao2.class);
            ContactRequest request = new ContactRequest();
            request.setRequesterUserIdId(5001L);
            request.setRecipientUserIdId(5002L);
            request.setRequesterOrgId(1L);
            request.setRecipientOrgId(1L);
            // With CNT_REQ_STATUS_2 the test expects the request to count as accepted for both
            // users.
            request.setContactReqStatus(CntReqStatusType.CNT_REQ_STATUS_2);
            request.setHideFromRequester(Boolean.FALSE);
            requests.save(request);

            // The lookup must not depend on which user is the requester: the one row is found with
            // the ids in either order.
            assertEquals(1, requests.findRequestsBetweenUsers(5001L, 5002L).size());
            assertEquals(1, requests.findRequestsBetweenUsers(5002L, 5001L).size());
            // Each side sees exactly this one accepted request, the recipient as well as the
            // requester.
            assertEquals(1, requests.getAllAcceptedRequests(5001L).size());
            assertEquals(1, requests.getAllAcceptedRequests(5002L).size());
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void signedAndRelatedHashIdsAreAssignedOnlyToRowsWithoutOne() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            SignedDocHashDao hashes = new SignedDocHashDao(context, null);
            SignedDocHash hash = new SignedDocHash();
            // findByExample below matches the row by the fields set here, a 32-byte hash and
            // algorithm 1.
            hash.setSigHash(new BinaryData(new byte[32]));
            hash.setAlgorithmRef(1);
            hashes.insertBo(hash, connection);

            // After assignMissingIds the example search must still find exactly one row, so the
            // step neither duplicates nor loses it.
            hashes.assignMissingIds(connection);
            assertEquals(1, hashes.findByExample(hash, connection).size());

            SigRelatedHashDao related = new SigRelatedHashDao(context, null);
            SigRelatedHash relatedHash = new SigRelatedHash();
            relatedHash.setRelatedHash(new BinaryData(new byte[32]));
            // The related hash refers to the signed hash by its id, so the signed row has to be
            // inserted first.
            relatedHash.setSignedDocHashId(hash.getId());
            related.insertBo(relatedHash, connection);
            related.assignMissingIds(connection);
            assertEquals(1, related.findByExample(relatedHash, connection).size());
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }
}
