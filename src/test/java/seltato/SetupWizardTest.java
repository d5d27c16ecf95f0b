/*
 * Fetches the setup wizard page and its script from the web port of the started server, and checks
 * that the page lists database drivers with their enabled state and loads the installer script.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SetupWizardTest {

    /**
     * Sends a GET to the web server on localhost and returns the body as a string.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        HttpClient client = TestServer.client();
        URI uri = URI.create("http://localhost:" + TestServer.port("secwebserver.port") + "/" + path);
        return client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void wizardPageListsTheDriversOfTheServerAndLoadsItsScript() throws Exception {
        TestServer.start();

        // The empty path requests the root page, where the wizard is served.
        HttpResponse<String> page = get("");
        assertEquals(200, page.statusCode());
        // the driver of the database the server runs on is on the class path, so it is enabled
        assertTrue(page.body().contains("data-enabled=\"true\">org.mariadb.jdbc.Driver"), page.body());
        // The driver table for postgresql is embedded with its list of jars.
        assertTrue(page.body().contains("\"postgresql\": {\"jars\":["), page.body());
        assertTrue(page.body().contains("<script src=\"js/secsignid_installer.js\">"), page.body());

        // The script the page refers to must itself be served.
        HttpResponse<String> script = get("js/secsignid_installer.js");
        assertEquals(200, script.statusCode());
        assertTrue(script.body().contains("jdbcDriverInfo"));
    }
}
