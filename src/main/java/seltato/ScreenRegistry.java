/*
 * Keeps screens by name and hands out the services of its SecPkiContextProvider, which the screens
 * reach through their context. Registered screens live in a Hashtable, so names and screens must
 * not be null. Registering a name again replaces the earlier screen.
 */
package seltato;

import java.util.Hashtable;

public class ScreenRegistry {
  private SecPkiContextProvider services;
  private Hashtable<String, AbstractScreen> screens = new Hashtable<String, AbstractScreen>();
  private String currentScreenName;
  
  public ScreenRegistry(SecPkiContextProvider services) {
    this.services = services;
  }

  /** For subclasses that keep their own context; services stay unset. */
  protected ScreenRegistry() {
  }

  public void setCurrentScreenName(String currentScreenName) {
    this.currentScreenName = currentScreenName;
  }
  
  public AbstractScreen getCurrentScreen() {
    return findScreen(currentScreenName);
  }

  public AbstractScreen findScreen(String currentScreenName) {
    return null;
  } 
  
  /**
   * The screen of the given name, the same as {@link #findScreen(String)}.
   */
  public AbstractScreen getPage(String name) {
    return findScreen(name);
  }

  /**
   * The three service getters forward to the provider and need it set by the public constructor.
   */
  public Repository getRepository() {
    return services.getProcessProvider();
  }

  public ProcessInfo getSignatureService() {
    return services.getClientProvider();
  }
  
  public ServiceContext getDocumentService() {
    return services.getSignProvider();
  } 
  
  public void registerScreen(String name, AbstractScreen screen) {
    screens.put(name, screen);
  }
  
  public AbstractScreen getScreen(String name) {
    // An unknown name gives null rather than an exception.
    if (screens.containsKey(name)) {
      return screens.get(name);
    }
    
    return null;
  }

}
