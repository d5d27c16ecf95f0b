package seltato;

/**
 * Names of the processes used on success, failure and cancellation of a signature process.
 */
public
class SigProcessNames
{

  // ///////////////////////////////////////////////////////////////////////


  public static
  SigProcessNames of(String sigProcessName)
  {
    // The same name is used for success, failure and cancellation.
    return new SigProcessNames(sigProcessName);
  }


  public static
  SigProcessNames ofProcess(String userName)
  {
    // The failure and cancel names come from CrlUrl.append with the given name and the suffixes
    // FailSigProcess and CancelSigProcess.
    return new SigProcessNames(
      userName,
      CrlUrl.append(userName, "FailSigProcess"),
      CrlUrl.append(userName, "CancelSigProcess"));
  }


  // ///////////////////////////////////////////////////////////////////////


  /** process used on failure. */
  private final String failProcess;

  /** process used on cancellation. */
  private final String cancelProcess;

  /** process used on success. */
  private final String name;

  
  // ///////////////////////////////////////////////////////////////////////
  
  
  private 
  SigProcessNames(String procName)
  {
    this(procName, procName, procName);
  } // end private SigProcessNames(String)
  

  public 
  SigProcessNames(String success, String failure, String cancel)
  {
    // The parameters run success, failure, cancel, unlike the field order, so swapping arguments
    // silently swaps the fail and cancel processes.
    name = success;
    cancelProcess = cancel;
    failProcess = failure;
  } // end public SigProcessNames(3x String)
  
  
  // ///////////////////////////////////////////////////////////////////////
  
  public String getName()
  // ..................................................................
  {
    return name;
  } // end public String getName()

  
  
  public String getCancelProcess()
  // ..................................................................
  {
    return cancelProcess;
  } // end public String getCancelProcess()


  public String getFailProcess() {
    return failProcess;
  }

} // end public class SigProcessNames
