/*
 * Base for screens that reach shared services through a ScreenRegistry context. The service
 * getters and showMessage all forward to that context, so it must be set first, or they fail with
 * a NullPointerException. Several getters return the same context under other names, and some of
 * them cast it to ApplicationContext. The static helpers look message texts up in MessageCatalog
 * by numeric id.
 */
package seltato;

public abstract class AbstractScreen {
  protected ScreenRegistry context;
  
  public void onInitialize() {
  }
  
  public void initialize(ScreenRegistry context) {
    // The context is stored before the hook runs, so an overriding onInitialize can already call
    // getRepository and the other service getters.
    setContext(context);
    onInitialize();
  }

  public void setContext(ScreenRegistry context) {
    this.context = context;
  }

  public ScreenRegistry getContext() {
    return context;
  }

  public Repository getRepository() {
    return context.getRepository();
  }

  public ProcessInfo getSignatureService() {
    return context.getSignatureService();
  }
  
  public ServiceContext getDocumentService() {
    return context.getDocumentService();
  }

  /**
   * Same as getContext().
   */
  public ScreenRegistry getApplicationContext() {
    return context;
  }

  /**
   * The screens of the administration client show its client, resources and buttons.
   */
  public ApplicationContext getClientContext() {
    // Throws ClassCastException when the context is a plain ScreenRegistry rather than an
    // ApplicationContext; getUiConfig, getUi and getTheme go through this cast too.
    return (ApplicationContext) context;
  }

  /**
   * The settings of the screens' look: the context of the administration client.
   */
  public ApplicationContext getUiConfig() {
    return getClientContext();
  }

  public ScreenRegistry getAppContext() {
    return context;
  }

  public ApplicationContext getUi() {
    return getClientContext();
  }

  public ApplicationContext getTheme() {
    return getUi();
  }
  
  public void showMessage(String message) {
    getRepository().display(createView(message));
  }  

  public void showDialog(String id) {
    showMessage(id);
  }
  
  public abstract ScreenView createView(String message);
  
  public static String getMessageText(int id) {
    return MessageCatalog.getText(id);
  }

  public static String localize(int id) {
    return getMessageText(id);
  }

  public static String formatMessage(int id, String parameter) {
    return MessageCatalog.formatText(id, parameter);
  }
}
