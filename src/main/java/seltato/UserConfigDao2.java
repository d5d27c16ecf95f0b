/*
 * Builds default UserConfig objects for an organization and provides data access for UserConfig
 * records through the generic BusinessLogic base. createDefaultConfig is static and needs no DAO
 * instance. It fills a fresh object with fixed defaults and with two initial statuses read from
 * the application configuration. The instance side only adds the constructor and the object
 * factory.
 */
package seltato;

import welroren.user.bo.UserConfig;

@ServiceBinding(value=UserConfigService2.class)
public class UserConfigDao2 extends BusinessLogic<UserConfig> {

    /**
     * @return default {@link UserConfig} for given organizationId. new userConfig.
     */
    public static UserConfig createDefaultConfig(Long organizationId) {
        // Only builds the object in memory: nothing is written to the database here, so the caller
        // must persist it, and organizationId is stored as given, null included.
        UserConfig newColumn = new UserConfig();
        newColumn.setOrgId(organizationId);
        newColumn.setLockAfterInactive(-1);
        newColumn.setDelProfileAftrIna(-1);
        newColumn.setDelExtUserAftrIna(-1);
        newColumn.setInactiveByLogin(Boolean.FALSE);
        newColumn.setCheckNullLastLogin(Boolean.FALSE);
        newColumn.setInactiveByBBS(Boolean.FALSE);
        newColumn.setInactiveByNoDevice(Boolean.FALSE);
        // Both initial statuses come from the global AppContext configuration rather than from the
        // organization, so AppContext.getInstance() must be usable before this method is called,
        // and the defaults follow whatever that configuration holds.
        newColumn.setInitUserStatus(AppContext.getInstance().getConfiguration().getInitUserStatus());

        newColumn.setInitSecSignStatus(AppContext.getInstance().getConfiguration().getInitSecSignStatus());

        newColumn.setSendCreatAdminMail(Boolean.TRUE);
        newColumn.setSendCreatedMail(Boolean.TRUE);

        newColumn.setOneMobDevicePerUsr(Boolean.FALSE);
        newColumn.setBlockOnMobDevices(Boolean.FALSE);
        newColumn.setActivateRestoratn(Boolean.FALSE);

        // These ids and the numeric settings below are fixed literals; changing one changes the
        // default for every organization created through this method.
        newColumn.setRstrMailSendSettId(1L);
        newColumn.setRstrCodeTranChanId(1L);

        newColumn.setTrustDvcNeedForLgn(Boolean.FALSE);
        newColumn.setShowClearerErrors(Boolean.FALSE);
        newColumn.setAlwOnbrdWithtAuth(Boolean.FALSE);
        newColumn.setFakePwLoginActive(Boolean.TRUE);

        newColumn.setAuthSessionTimeout(300);
        newColumn.setAuthSessionDispose(1800);
        newColumn.setAuthSessThreaSleep(60);
        newColumn.setAuthSessCanclDelay(300);

        newColumn.setSecSignIdFreezeSec(300);
        newColumn.setSecSignIdDelTypeId(2L);

        // Every DelBlckSecS flag starts as FALSE, as do the contingent and profile-history
        // switches, while both absence options start as TRUE.
        newColumn.setDelBlckSecSMobDevs(Boolean.FALSE);
        newColumn.setDelBlckSecSFidoCrd(Boolean.FALSE);
        newColumn.setDelBlckSecSSmartCd(Boolean.FALSE);
        newColumn.setDelBlckSecSProfile(Boolean.FALSE);
        newColumn.setDelBlckSecSHistory(Boolean.FALSE);
        newColumn.setDelBlckSecSRemSigA(Boolean.FALSE);
        newColumn.setDelBlckSecSWrkflow(Boolean.FALSE);
        newColumn.setDelBlckSecSSoftkey(Boolean.FALSE);
        newColumn.setDelBlckSecSCerts(Boolean.FALSE);
        newColumn.setDelBlckSecSPlugReg(Boolean.FALSE);
        newColumn.setDelBlckSecSDisRest(Boolean.FALSE);
        newColumn.setDelBlckSecSRemUsGr(Boolean.FALSE);
        newColumn.setDelBlckSecSDelPass(Boolean.FALSE);
        newColumn.setDelBlckSecSResTOTP(Boolean.FALSE);
        newColumn.setEnableUserContngnt(Boolean.FALSE);
        newColumn.setEnblPrflChngHstry(Boolean.FALSE);
        newColumn.setAlwAbsenceDate(Boolean.TRUE);
        newColumn.setAlwAbsenceDelegate(Boolean.TRUE);

        return newColumn;
    } // createDefaultConfig()

    /******************************************************************************
     ***************               Constructors             ***********************
     ******************************************************************************/

    @ServiceBinding(value=UserConfigService2.class)
    public UserConfigDao2(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /******************************************************************************
     ***************           BusinessLogic functions       **********************
     ******************************************************************************/

    @Override
    protected UserConfig newBo() {
        // Returns a fresh UserConfig with none of the createDefaultConfig values applied.
        return new UserConfig();
    }

}
