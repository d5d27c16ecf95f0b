/*
 * Creates and hands out sign units through a PdfSignUnitProvider held in the inherited listener
 * field. initialize sets the message language and checks the running JVM version against the
 * configured minimum. It then reads the PIN clearance limits and the decrypt-PIN option, logs the
 * resulting policy and builds the signUnits array. getListener makes the provider on demand, so
 * soft-key units work without initialize. Soft sign units come from the database through
 * selectSoftSignUnit and activateSoftSignUnit, or from an uploaded keystore through
 * uploadSoftSignUnit, and both paths end in createSignUnit, which is synchronized on this manager
 * like initialize and getListener.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import welroren.common.GeneralOptions;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Manager for software sign units.
 */
public class SoftSignManager extends SignUnitManager {

    /**
     * These are read from the options in initialize, and a value of 0 or less turns that limit
     * off. Example: a count of 500 and 30 minutes log that the PIN is asked again after 500
     * signatures, but not later than after 30 minutes.
     */
    private int clearanceMinutes, clearanceSigCount;

    private boolean decryptPinEnabled;
    private AppContext appContext;
    private GeneralOptions options;

    public SoftSignManager(AppContext appContext) {
        super();
        this.appContext = appContext;
        this.options = appContext.getOptions();
    }

    public synchronized void initialize(Connection con)
			throws SignException
    {
        MessageCatalog.setLanguage(options.getLanguage());

    	String javaVersionRequired = options.getJvmVersion();
        String javaVersionActual = System.getProperty("java.version");

        // The check runs before the provider is made, so a JVM that is too old leaves listener and
        // signUnits untouched.
        if(!StringUtils.isVersionAtLeast(javaVersionActual, javaVersionRequired)) {
            throw new SignException(false, "The Java virtual machine you are using is out of date." +
                                    " Version=" + javaVersionActual + ", required is " + javaVersionRequired);
        }

        // Assigned unconditionally, replacing any provider that getListener made earlier.
        listener = new PdfSignUnitProvider(appContext);

        clearanceMinutes = options.getSecSignerApiClearanceMinutes();
        clearanceSigCount = options.getSecSignerApiClearanceSigCount();

        // The count limit is capped at seven digits: 9999999 passes and 10000000 throws.
        if (clearanceSigCount > 0) {
            if (clearanceSigCount >= 10000000)
                throw new SignException(false, "If the number of signatures shall be limited, " +
                        "then the limit must not be bigger than 9999999, because it has to be displayed " +
                        "at the card reader.");
            String info = "The PIN has to be entered again after " + clearanceSigCount + " signatures (per card reader).";
            if (clearanceMinutes > 0)
                info += " But not later than after " + clearanceMinutes + " minutes.";
            Logger.logInfo(info);
        }
        else if (clearanceMinutes > 0)
            Logger.logInfo("The PIN has to be entered again after " + clearanceMinutes + " minutes.");

        decryptPinEnabled = options.isSecSignerApiEnableDecrypt();
        if (decryptPinEnabled)
            Logger.logInfo("Will ask for the decryption PIN too if there is one on an inserted smart card.");
        else
            Logger.logInfo("Will not ask for the decryption PIN. If there is one on an inserted smart card then the card can only be used for signature, not for decryption.");

        // The returned array becomes signUnits, which getSignUnits and findSignUnitById read. The
        // clearance values and decryptPinEnabled set above are passed in here.
        signUnits = ((PdfSignUnitProvider)listener).createSignUnits(
                options, null,
                null,
                false,
                true,
                clearanceMinutes,
                clearanceSigCount,
                decryptPinEnabled,
                false,
                false,
                true,
                true,
                true,
                null,
                null,
				null,
				this,
                null,
                null,
                con);
    }

    /**
     * The provider that creates the sign units; made on first use when {@link #initialize} has
     * not run, so soft keys from the database or an upload sign without card readers being set up.
     */
    @Override
    public synchronized ServiceContext2 getListener() {
        if (null == listener) {
            listener = new PdfSignUnitProvider(appContext);
        }
        return listener;
    }

    @Override
    public SignUnit2[] getSignUnits() {
        return super.getSignUnits();
    }
    
    /**
     * Find the sign unit with the given ID.
     * @param signUnitId ID of the searched sign unit
     * @return Found sign unit, or null if not found.
     */
    public SignUnit2 findSignUnitById(int signUnitId) {
        // A linear search over getSignUnits: the first unit with the ID wins, and no match gives
        // null.
        for (SignUnit2 unit : getSignUnits()) {
            if (unit.getSignUnitId() == signUnitId) {
                return unit;
            }
        }
        return null;
    }

    public synchronized SignUnit2 createSignUnit(SoftSignUnit unit, boolean checkCert, Connection con)
		throws SignException
    {
        // The provider builds the unit with fixed flags. With checkCert, the results of
        // collectSignatureResults are scanned and any entry with status 1 aborts; a null result
        // counts as no entries.
        SignUnit2 signUnit = ((PdfSignUnitProvider)getListener()).createSoftCertSignUnit(unit, false, true, true, con);
        if (checkCert) {
            CertificateInfo[] certs = signUnit.collectSignatureResults(false, con);
            int numberOfCerts = certs == null ? 0 : certs.length;
            for (int i = 0; i < numberOfCerts; i++) {
                if (certs[i].getStatus() == 1) {
                    throw new SignException(false, "Certificate cannot be validated.");
                }
            }
        }
        // Only a unit without a certificate gets one, taken from the created sign unit's signing
        // certificate bytes; an existing certificate is kept.
        if (null == unit.getCertificate()) {
            Logger.logVerbose("Store certificate corresponding to software key " + unit.getKeyName() + " in data base.");
            unit.setCertificate(signUnit.getSigningCertBytes());
        }

        // getSigningCert must be non-null here, or this line throws a NullPointerException.
        unit.setQcLimit(signUnit.getSigningCert().hasQcLimit());

        return signUnit;
    }

    public SignUnit2 activateSoftSignUnit(SoftSignUnit signUnit, Connection con) throws SignException {

        // The database ID is kept as the technical ID, and the unit gets a random runtime ID from
        // AppContext. Units activated from the same row therefore get distinct IDs unless the
        // random values collide.
        Long technicalSignUnitId = signUnit.getId();
        signUnit.setId(AppContext.getRandom().nextLong());
        signUnit.setTechnicalSignUnitId(technicalSignUnitId);
        // Chain validation on activation follows the options.
        boolean checkCert = appContext.getOptions().isSecSignerApiValidateCertChain();

        try {
            return appContext.getSoftSignManager().createSignUnit(signUnit, checkCert, con);
        }
        catch (SignException e) {
            Logger.logException(e);
            Logger.logError("Could not initialise soft cert signature sign unit " + technicalSignUnitId + ": " + e);

            Logger.logWarning("Updating sign unit's status to be 'not active'");
            // On failure, the database row is set inactive. It is found by the technical ID, since
            // getId now holds the random one, and replaceBo writes only the active flag from
            // values.
            SoftSignUnit patternSoftSignUnit = new SoftSignUnit();
            patternSoftSignUnit.setId(technicalSignUnitId);
            SoftSignUnit values = new SoftSignUnit();
            values.setActive(false);

            SoftSignUnitManager softSignManager = new SoftSignUnitManager(appContext, null);
            try {
               softSignManager.replaceBo(values, patternSoftSignUnit, con);
            }
            catch(Exception e2) {
                Logger.logException(e2);
                Logger.logWarning("Cannot update faulty SoftSignUnit " + signUnit.getId() + ": " + e);
            }
            throw e;
        }
    }
    
    public SignUnit2 uploadSoftSignUnit(byte[] p12, String passwordP12, Connection con)
        throws SignException
    {
        SoftSignUnit signUnit = new SoftSignUnit();
        // The ID and the unit ID both become getMaxWaitTime() + 1. Nothing in this method stores
        // the unit in the database.
        signUnit.setId(getMaxWaitTime() + 1L);
        signUnit.setUnitId(signUnit.getId());
        signUnit.setKeyStore(p12);
        signUnit.setActive(true);
        signUnit.setCreationDate(new Date());
        signUnit.setDescription("temporary soft sign unit uploaded by user");
        signUnit.setPassword(passwordP12, false);

        // Uploaded keys skip certificate validation because checkCert is false.
        return createSignUnit(signUnit, false, con);
    }
    
    public SignUnit2 selectSoftSignUnit(Long userId, Long genericUserGroupId, Long orgId,
                                        Boolean withSeal, Long signUnitIdFromRequest, Connection con)
        throws SignException
    {
        final SignUnit2 signUnit;
        // In single-unit mode no soft unit is looked up, and null is returned.
        if(isSingleUnit()) {
            signUnit = null;
        }
        else {
            // sealMsg feeds only the warning that is logged when no unit is found.
            String sealMsg = (withSeal == null)
                             ? "Don't care if the sign unit contains a seal."
                             : "The sign unit must " + (withSeal ? "" : "not ") + "contain a seal.";
            final List<SoftSignUnit> suggestions;
            String errReason = null;
            if (signUnitIdFromRequest != null) {
                if(Boolean.TRUE.equals(withSeal)) {
                    // A sign unit ID from the request is only allowed for a seal signature.
                    try {
                        suggestions = Collections.singletonList(SecPkiSessionRegistry.getInstance().getSoftSignUnitDao().findByIdInOrg(signUnitIdFromRequest, orgId));
                    } catch (SQLException | StatusException | ErrorCodeException e) {
                        throw new SignException(false, "Could not read the SoftSignUnit with ID " + signUnitIdFromRequest + " from the database: " + e.getMessage(), e);
                    }
                }
                else {
                    // A request ID with withSeal false or null is rejected.
                    String msg = "The sign unit ID " + signUnitIdFromRequest + " is not allowed to be used for this signature request.";
                    throw new SignException(false, msg);
                }
            }
            else {
                try {
                    // Without a request ID, the DAO is asked for the units usable by the user and
                    // group in the org, given withSeal as well.
                    suggestions = SecPkiSessionRegistry.getInstance().getSoftSignUnitDao()
                                                       .findUsableByUser(userId, genericUserGroupId, orgId, withSeal);
                } catch (Exception e) {
                    throw new SignException(false, "Could not read the matching SofSignUnits for userId " + userId + " and user group ID " + genericUserGroupId + " from the database: " + e.getMessage(), e);
                }
            }

            // Only the first suggestion is activated. Activation errors propagate as
            // SignException, while an empty list leads to a warning and null.
            SoftSignUnit suggestion = CollectionUtils.first(suggestions);

            if (null != suggestion) {
                Logger.logTrace("The soft sign unit with ID " + suggestion.getId() + " will be activated to fulfil this request. Smart card sign units (if available) may be used too.");
                signUnit = activateSoftSignUnit(suggestion, con);
            }
            else {
                Logger.logWarning("No soft sign unit can be used by the required userId " + userId + " of this signature request with the condition: " + sealMsg);
                signUnit = null;
            }
        }

        return signUnit;
    }
}
