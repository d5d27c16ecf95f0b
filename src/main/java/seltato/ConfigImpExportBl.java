/*
 * Business logic for ConfigImpExport objects: it passes context and session to the base class and
 * supplies new empty instances through newBo.
 */
package seltato;

import welroren.bo.ConfigImpExport;

public class ConfigImpExportBl extends BusinessLogic<ConfigImpExport> {
  public ConfigImpExportBl(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected ConfigImpExport newBo() {
    return new ConfigImpExport();
  }
}
