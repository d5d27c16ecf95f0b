package seltato;

import java.util.List;

/**
 * Controller of the server administration screens: it sends the initialisation scripts of the
 * server. The subclass creates the screens.
 */
public abstract class MainApp extends AbstractScreen {

  /**
   * Lets the server carry out the commands of an initialisation script.
   *
   * @param entries the commands, one job each
   * @return the commands with their outcome; a status other than 0 when the script was not run
   */
  public TaskResult runInitScript(List<JobStatusRecord> entries) {
    InitScriptRequest request = new InitScriptRequest();
    // All entries go in one request, so the server receives the whole script at once. The outcome
    // comes back as one TaskResult.
    request.setJobs(entries);
    return getClientContext().send(request, TaskResult.class);
  }
}
