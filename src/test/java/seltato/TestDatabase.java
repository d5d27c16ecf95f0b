package seltato;

/**
 * The context of the database tests: the test server's, started once; its start creates the tables
 * of all business objects in the empty test database.
 */
final class TestDatabase {

    private TestDatabase() {
    }

    /**
     * The same context as TestServer.start(): one server and one set of tables per test run.
     */
    static AppContext context() throws Exception {
        return TestServer.start();
    }
}
