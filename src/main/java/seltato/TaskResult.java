package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

/**
 * The response to an initialisation script: the commands of the script, each marked done or
 * with the reason it failed.
 */
public class TaskResult extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private List<JobStatusRecord> entries;

    /**
     * Leaves entries null.
     */
    public TaskResult() {
    }

    /**
     * Entries stay null; a response made this way may carry no commands.
     */
    public TaskResult(int statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }

    /**
     * @return the commands of the script with their outcome, may be null
     */
    public List<JobStatusRecord> getEntries() {
        return entries;
    }

    public void setEntries(List<JobStatusRecord> entries) {
        // The list is kept as given, not copied; later changes by the caller show in the response.
        this.entries = entries;
    }
}
