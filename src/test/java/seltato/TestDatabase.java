package seltato;

import java.io.File;

/**
 * The context of the database tests, made from the test settings as the server's start makes it,
 * with the tables of all business objects created once as the database setup creates them.
 */
final class TestDatabase {

    private static boolean tablesCreated;

    private TestDatabase() {
    }

    static synchronized AppContext context() throws Exception {
        AppContext context = AppContext.getCurrent();
        if (context == null || !context.isDatabaseEnabled()) {
            File settings = new File(TestDatabase.class.getResource("/security-test.properties").getFile());
            context = AppContext.create(new ServerOptions(DatabaseConfigLoader.load(settings.getPath())));
            context.openDatabases();
        }
        if (!tablesCreated) {
            context.getConnectionContext(ServerOptions.getDefaultDbName()).createTables();
            tablesCreated = true;
        }
        return context;
    }
}
