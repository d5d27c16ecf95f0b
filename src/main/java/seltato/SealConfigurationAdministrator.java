package seltato;

public class SealConfigurationAdministrator
  extends DefaultUserGroup
{
  /**
   * Package-private, so only seltato code can create it; grants create, read, update and delete on
   * seal configurations.
   */
  SealConfigurationAdministrator()
  {
    super("Seal Configuration Administrator", "69000109", "69000110", new String[] { "welroren.secsignid.rest.v1.SealConfig.getSealConfigList", "welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", "welroren.secsignid.rest.v1.SealConfig.updateSealConfig", "welroren.secsignid.rest.v1.SealConfig.createSealConfig", "welroren.secsignid.rest.v1.SealConfig.deleteSealConfig" });
  }
}
