/*
 * Screen registry that hands out screens by key, creating only the welcome screen on demand, and
 * exposes the session context and configuration lookups.
 */
package seltato;

public class ProcessManager extends BasePage {
  
  private SessionContext context;
  
  public ProcessManager() {
  }
  
  public SessionContext getContext() {
    return context;
  }
  
  public String getConfigValue(String key) {
    // Any casing of properties returns null; other keys are read from the sign provider's general
    // options, which must be SignOnOptions.
    if (key.equalsIgnoreCase("properties")) {
      return null;
    } else
      return ((SignOnOptions) getContext().getSignProvider().getGeneralOptions()).getProperties().getProperty(key);
  }

  @Override
  public AbstractScreen findScreen(String key) {
    AbstractScreen result = null;
    if (null != key) {
      result = getScreen(key);
      
      if (null == result) {
        if (key.equals("welcome")) {
          result = new WelcomePage();
          result.initialize(this);
        }
        else
          Logger.logInfo("ProcessMgr '" + key + "' not defined in " + this);
      }
    }
    if (null != result)
      registerScreen(key, result);
    return result;
  }

}
