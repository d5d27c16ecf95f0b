package seltato;

import java.io.Serializable;

/**
 * A command of an initialisation script of the server and its outcome: whether it was done, its
 * status text and, on failure, the item it failed at.
 */
public class JobStatusRecord implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String jobName;
  /**
   * A Boolean, so it can be null; toString treats null like FALSE.
   */
  private Boolean done;
  private String status;
  /**
   * Has no getter; it shows up only in toString, after "at".
   */
  private String errorMessage;

  /**
   * @return the command line of the job
   */
  public String getJobName()
  {
    return jobName;
  }

  public void setJobName(String jobName)
  {
    this.jobName = jobName;
  }

  /**
   * @return TRUE when the command was carried out, FALSE when it failed or has not run yet
   */
  public Boolean isDone()
  {
    return done;
  }

  public void setDone(Boolean done)
  {
    this.done = done;
  }

  /**
   * @return "OK" or the reason why the command failed
   */
  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public void setErrorMessage(String errorMessage)
  {
    this.errorMessage = errorMessage;
  }

  @Override
  public String toString()
  {
    // Gives e.g. "name: done (OK)"; the status and the error message are left out when null.
    return jobName + ": " + (Boolean.TRUE.equals(done) ? "done" : "not done") + (status == null ? "" : " (" + status + ")")
      + (errorMessage == null ? "" : " at " + errorMessage);
  }
}
