/*
 * Starts the test server and calls it through a SecPKI client built from the Base64 text of the
 * server's certificate, then checks the status code the server returns for each request made with
 * no user logged in. The first test expects 104 from both the sign unit list and the add request,
 * the second expects 15 from a SecSign ID validation.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The SecPKI requests of the admin client (its sign unit, card reader and user screens): data
 * processes that only a user with the right to them may start.
 */
class AdminClientRequestsTest {

    @Test
    void aClientWithoutAUserIsRefusedTheSoftSignUnitsAndCannotAddOne() throws Exception {
        TestServer.start();
        // Both processes are licensed, so the 104 expected below is returned with the processes
        // enabled.
        TestServer.licence("process.welroren.secappserver.pki.PKIUserSecAppServer.getSoftSignUnits",
            "process.welroren.secappserver.pki.PKIUserSecAppServer.addSoftSignUnit");
        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));

        SoftSignUnitsResponse units = client.getSoftSignUnits(new GetSoftSignUnitsRequest());
        assertEquals(104, units.getStatusCode(), units.getStatusMsg());

        AddSoftSignUnitRequest add = new AddSoftSignUnitRequest();
        // An empty unit is enough here, since the request is expected to be refused just like the
        // listing.
        add.setSoftSignUnit(new welroren.secpki.bo.SoftSignUnit());
        AddSoftSignUnitResponse added = client.addSoftSignUnit(add);
        assertEquals(104, added.getStatusCode(), added.getStatusMsg());
    }

    @Test
    void aRefusedSecSignIdValidationIsAnsweredWithAValidationResponse() throws Exception {
        TestServer.start();
        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));

        // Sent through the generic send with the response class given, so the reply is read as a
        // ValidationResponse.
        ValidationResponse refused = client.send(new ValidateSecSignIdRequest(), ValidationResponse.class);
        assertEquals(15, refused.getStatusCode(), refused.getStatusMsg());
    }
}
