package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.user.bo.IdProfile;

public class IdentVerifyHstryDao extends BusinessLogic<IdentVerifyHstry> {


    public IdentVerifyHstryDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected IdentVerifyHstry newBo() {
        return new IdentVerifyHstry();
    }

    /**  
    * create identity verification history object according to configuration
    * <p>
    *  The {@link RemSigHstryConf} decides which user data is copied into the
    *  history object.
    * </p>
    * @param identHstryConfId Id of {@link RemSigHstryConf}
    * @param userIdId Id of {@link IdProfile}
    * @param c the connection to use
    * @throws StatusException if the history configuration or the id profile could not be read
    * @return {@link IdentVerifyHstry}
    */
    public  IdentVerifyHstry createVerifyHistory(Long identHstryConfId, Long userIdId, Connection c)
            throws StatusException, SQLException {

        // The history config decides below which user fields are copied into the history object.
        final RemSigHstryConfService remSigHstryConfService = new RemSigHstryConfService(context, session);
        final RemSigHstryConf identHstryConf = remSigHstryConfService.findHistoryConfig(identHstryConfId, c);
        // The history object is only built here; nothing in this method stores it.
        final IdentVerifyHstry identVerifyHstry = newBo();

        // The user name comes from the SecSignID record, not from the IdProfile. A missing record
        // just leaves the name unset.
        if (userIdId != null && identHstryConf.isStoreUserName()) {
            final SecSignIdBL identVerifyDao = new SecSignIdBL(context, session);
            final SecSignID identVerifyBo = identVerifyDao.findSecSignIdById(userIdId, c);
            if (identVerifyBo != null) {
                identVerifyHstry.setUserName(identVerifyBo.getUserName());
            }
        }
        // The config id is stored as orgId. userIdId is stored even when it is null.
        identVerifyHstry.setOrgId(identHstryConfId);
        identVerifyHstry.setUserIdId(userIdId);

        // depending on the configuration, identity information from the profile of userIdId
        // is transferred to the history bo
        IdProfile profile = null;
        // Without a userIdId no profile is read, and name, department and email stay unset.
        if (userIdId != null) {
            IdProfileDao profileDao = new IdProfileDao(context, session);
            try {
                profile = profileDao.findById(userIdId, c);
            } catch (SQLException e) {
                throw new StatusException("Error while fetching idprofile for userIdId " + userIdId + " Reason: "
                                + e.getLocalizedMessage(), e);
            }
        }

        // A missing profile is not an error. Each flag copies one field independently of the
        // others.
        if (profile != null) {
            if (identHstryConf.isStoreFirstName()) {
                identVerifyHstry.setFirstName(profile.getFirstName());
            }
            if (identHstryConf.isStoreLastName()) {
                identVerifyHstry.setLastName(profile.getLastName());
            }
            if (identHstryConf.isStoreDepartment()) {
                identVerifyHstry.setDepartment(profile.getDepartment());
            }
            if (identHstryConf.isStoreEmailAddress()) {
                identVerifyHstry.setEmailAddress(profile.getEmailAddress());
            }
        }
        return identVerifyHstry;
    }

}
