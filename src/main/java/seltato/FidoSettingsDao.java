/*
 * Reads and stores the FIDO settings row for each organization id. getSettings falls back to
 * built-in defaults when the org has no row, without writing them. save inserts when no row exists
 * and otherwise replaces the rows that match the org id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

public class FidoSettingsDao extends BusinessLogic<FidoSettings> {

    public FidoSettingsDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected FidoSettings newBo() {
        return new FidoSettings();
    }

    public FidoSettings getSettings(Long secSignOrgId, Connection connection) throws StatusException, SQLException  {

        if (secSignOrgId == null) {
            throw new StatusException("Cannot get fido settings for an orgid because orgid is null!");
        }

        FidoSettings fidoSettings = new FidoSettings();
        fidoSettings.setSecSignOrgId(secSignOrgId);

        List<FidoSettings> byExample = findByExample(fidoSettings, connection);

        // Exactly one row is expected. None gives the in-memory defaults, and more than one raises
        // a StatusException naming the count.
        if (byExample.isEmpty()) {
            return defaultSettings(secSignOrgId);
        }
        else if (byExample.size() > 1){
            throw new StatusException("Found " + byExample.size() + " entries in FidoSettings for orgid '" + secSignOrgId + "'. Must be exactly 1!");
        }
        else {
            return byExample.get(0);
        }
    }

    public void save(FidoSettings fidoSettings, Connection connection) throws  StatusException, SQLException, LookupException, BoException  {
        if (fidoSettings.getSecSignOrgId() == null) {
            throw new StatusException("Cannot update fido settings for an orgid because orgid is null!");
        }

        FidoSettings pattern = new FidoSettings();
        pattern.setSecSignOrgId(fidoSettings.getSecSignOrgId());

        // The pattern holds only the org id. It decides between insert and replace, and it is also
        // passed to replaceBo to select the rows to overwrite.
        List<FidoSettings> byExample = findByExample(pattern, connection);

        if (byExample.isEmpty()) {
            upsertBo(fidoSettings, connection);
        }
        else {
            replaceBo(fidoSettings, pattern, connection);
        }

    }

    /**
     * Builds the defaults returned for orgs without a stored row. They carry the requested org id,
     * so passing them to save keys the row to that org. The three cleanup times are 600, 600 and
     * 0, and attestation uses the DIRECT conveyance value.
     */
    private static FidoSettings defaultSettings(Long secSignOrgId) {

        FidoSettings result = new FidoSettings();

        result.setSecSignOrgId(secSignOrgId);





        result.setDeleteNonCompletedRegistrationsTime( 600L );
        result.setDeleteOldLoggedChallengesTime( 600L );
        result.setDeleteRevertedLoggedChallengesTime( 0L );


        result.setUserVerification(false);
        result.setAttestation(AttestationConveyance.DIRECT.getValue());
        result.setRequireResidentKey(true);


        result.setMultipleRegistration(true);
        result.setCheckMetadata(true);
        result.setCheckCrl(true);
        result.setCheckOcsp(true);
        result.setFailIfUnknownAaguid(false);
        result.setFailIfRootCaMetadataNotFound(false);


        return result;


    }

}
