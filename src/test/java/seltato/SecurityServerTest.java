/*
 * Checks the start of the server: the context it returns, its settings and its database, and that
 * a settings file that does not exist is refused with an IOException naming the file.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starting the server must register the same context as the AppContext singleton.
 */
class SecurityServerTest {

    @Test
    void startCreatesTheContextAndOpensTheDatabaseOfTheSettings() throws Exception {
        AppContext context = TestServer.start();

        assertSame(context, AppContext.getInstance());
        assertEquals("SecPKI test server", context.getServerName());
        // The list of database IDs is expected to hold exactly the one database of the test
        // settings.
        assertEquals(List.of("secpkidb"), context.getDatabaseIds());
        assertTrue(context.checkDatabaseReady());
    }

    @Test
    void missingSettingsFileIsRefused() {
        // The file name must appear in the message, so the error points to the path that was
        // given.
        IOException e = assertThrows(IOException.class, () -> SecurityServer.start(new File("no-such-settings.properties")));

        assertTrue(e.getMessage().contains("no-such-settings.properties"));
    }
}
