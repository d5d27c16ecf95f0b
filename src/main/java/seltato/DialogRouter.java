/*
 * Maps a dialog ID to a view: three IDs go to abstract methods that subclasses implement,
 * "ManageCard" is delegated to the "searchcard" screen, and unknown IDs are logged and yield null.
 */
package seltato;

/**
 * Base class for routers that support serveral different dialogs.
 * 
 *
 */
public abstract class DialogRouter extends AbstractScreen {

  @Override
  public ScreenView createView(final String id) {
    // Needed because switching on a null String throws a NullPointerException.
    if (null == id) {
      return null;
    }
    switch (id) {
      case "SelectUtilites": return showSelectUtilities(id);
      case "Utilities":      return showUtilities(id);
      case "CertViewer":     return showCertViewer(id);
      case "ManageCard":     return getContext().getScreen("searchcard").createView(id);
      default: Logger.logInfo("Dialog-ID '" + id + "' not defined in " + this);
               return null;
    }
  }

  public abstract ScreenView showSelectUtilities(String id);
  public abstract ScreenView showUtilities(String id);
  public abstract ScreenView showCertViewer(String id);
}
