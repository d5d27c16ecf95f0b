package seltato;

import java.io.Serializable;

/**
 * A database the server status check found at fault: its connection id and what was found.
 */
public class PersonRecord implements Serializable {

    private static final long serialVersionUID = 100017L;

    /**
     * Both fields are final and set only in the constructor, so a record never changes.
     */
    private final String databaseId;
    private final String message;

    /**
     * @param databaseId the id of the database connection in the settings
     * @param message    what the check found
     */
    public PersonRecord(String databaseId, String message) {
        this.databaseId = databaseId;
        this.message = message;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives "id: message"; a null part shows as "null".
        return databaseId + ": " + message;
    }
}
