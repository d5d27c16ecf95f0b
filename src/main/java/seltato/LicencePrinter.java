package seltato;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the licence state of the running signer application (registered in
 * {@link SessionRegistry}): whether the user accepted the licence, whether a licence text is
 * present and the signing date of the licence file. The lines go to the log, or to the standard
 * output; an interactive printer also shows them in a dialog.
 */
public class LicencePrinter {
  /**
   * Interactive is the default, so a dialog appears unless it is switched off.
   */
  private boolean interactive = true;
  private boolean logOnly;

  /**
   * @param interactive true to show the licence state in a dialog as well
   */
  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  /**
   * @param logOnly true to write the licence state to the log instead of the standard output
   */
  public void setLogOnly(boolean logOnly) {
    this.logOnly = logOnly;
  }

  /**
   * Prints the licence state.
   *
   * @throws ParseException if the licence file is present but no valid licence
   */
  public void print() throws ParseException {
    List<String> lines = new ArrayList<>();
    BaseApplication app = SessionRegistry.getApplication();
    // A null application also fails this test and gets the "no SecSigner" line.
    if (!(app instanceof SecSignerApp)) {
      lines.add("No SecSigner is running.");
    } else {
      SecSignerApp signer = (SecSignerApp) app;
      ButtonSizes settings = signer.getSettings();
      lines.add("Licence accepted: " + settings.isLicenceAccepted());
      lines.add("Licence text present: " + (null != signer.getLicenceData()));
      String path = settings.getLicenceFilePath();
      File file = null == path ? null : new File(path);
      // A missing path, a missing file and a directory are all reported as "none".
      if (null == file || !file.isFile()) {
        lines.add("Licence file: none");
      } else {
        try {
          // Only read errors become a line. A ParseException thrown here leaves print() before any
          // line is written.
          LicenceFile licence = new LicenceFile(FileUtil.readFile(file));
          lines.add("Licence file: " + file.getAbsolutePath() + ", signed at " + licence.getLicenceDate());
        } catch (IOException ex) {
          lines.add("Licence file: " + file.getAbsolutePath() + " cannot be read: " + ex.getMessage());
        }
      }
    }

    // The lines are collected first, so the console or log and the dialog show the same text.
    StringBuilder text = new StringBuilder();
    for (String line : lines) {
      if (this.logOnly) {
        Logger.logInfo(line);
      } else {
        System.out.println(line);
      }
      text.append(line).append('\n');
    }
    // With no application there is no window to show a dialog in, even when interactive.
    if (this.interactive && null != app) {
      app.getDialogFactory().createMessageDialog(app.getParentWindow(), SecSignerApp.getProductTitle(), text.toString())
          .setVisible(true);
    }
  }
}
